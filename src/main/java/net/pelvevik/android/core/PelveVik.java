/*
 * Wraps a Core built from the application context and keeps a static reference to the last started
 * instance, which the WorkManager workers read to reach Core. start sets that reference before
 * queuing the start task. stop clears it only while it still points at this instance, so stopping
 * an older SDK never unsets a newer one.
 */
package net.pelvevik.android.core;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.Future;

import net.pelvevik.android.core.modules.Module;

/**
 * The SDK's entry: the app creates it with its context, credentials and modules, then starts it.
 */
public final class PelveVik {

    /**
     * volatile, because the workers read it on their own threads.
     */
    private static volatile PelveVik instance;

    private final Core core;

    public PelveVik(Context context, String apiKey, String userName, String password, Module... modules) {
        // Arrays.asList gives a fixed-size list, so Core's module list can't grow or shrink.
        core = new Core(context.getApplicationContext(), apiKey, userName, password, Arrays.asList(modules));
    }

    /**
     * The started SDK, or null when none is.
     */
    public static PelveVik getInstance() {
        return instance;
    }

    public Core getCore() {
        return core;
    }

    /**
     * Starts the SDK off the main thread; the answer is done once every module has been started.
     */
    public Future<?> start() {
        instance = this;
        return core.start();
    }

    public Future<?> stop() {
        if (instance == this) {
            instance = null;
        }
        return core.stop();
    }
}
