/*
 * Contract between Core and the app's modules. Core starts each module with the shared context,
 * clock and itself, then passes configuration through transferConfig, calls heartbeat from the
 * settings poll and flushData from the send worker, and stops the module when the SDK stops. A
 * module reports its state through getMonitoringInfo.
 */
package net.pelvevik.android.core.modules;

import android.content.Context;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;

/**
 * A part of the SDK that the app hands to PelveVik, started and fed by Core.
 */
public interface Module {

    /**
     * Starts the module; answers null, or the error that kept it from starting.
     */
    String start(Context context, TimeHandler timeHandler, Core core);

    void stop();

    String getName();

    MonitoringInfo getMonitoringInfo();

    /**
     * Sends what the module keeps in memory through Core.
     */
    void flushData();

    /**
     * Core passes true on every call, both at start and when new configuration arrives.
     */
    void transferConfig(Transferable data, boolean forceRestart);

    /**
     * Called on every settings poll.
     */
    void heartbeat();
}
