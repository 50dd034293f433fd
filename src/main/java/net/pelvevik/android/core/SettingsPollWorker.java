/*
 * WorkManager job that fetches settings and surfaces through the cloud client. Only when both
 * arrive does it store them, hand them to every module, call each module's heartbeat and fire the
 * POLL event to the registered tasks.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

public final class SettingsPollWorker extends Worker {

    public SettingsPollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            return Result.failure();
        }

        Core core = pelveVik.getCore();
        Settings settings = core.getApi().getSettings();
        List<Surface> surfaceList = core.getApi().getSurfaces();
        // If either answer is null, nothing is saved or handed over and the run fails, so the
        // modules keep their last configuration.
        if (settings != null && surfaceList != null) {
            Surfaces surfaces = new Surfaces(surfaceList);
            // Saved before being handed over, so Core.start on a later launch reloads this same
            // configuration.
            core.save(settings);
            core.save(surfaces);
            core.transferConfig(settings);
            core.transferConfig(surfaces);
            core.heartbeat();
            core.getEventManager().eventTrigger(EventType.POLL);
        } else {
            return Result.failure();
        }

        return Result.success();
    }
}
