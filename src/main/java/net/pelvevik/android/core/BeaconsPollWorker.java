/*
 * Runs as a WorkManager job that fetches the beacon list through the core API, wraps it in
 * Beacons, saves it, passes it to transferConfig and then fires a POLL event. A missing PelveVik
 * instance or a null list ends the run with failure. An empty list still takes the success path.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;

@SuppressWarnings("PMD.DataClass")
public final class BeaconsPollWorker extends Worker {

    public BeaconsPollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            return Result.failure();
        }

        List<Beacon> beaconList = pelveVik.getCore().getApi().getBeacons();
        if (beaconList != null) {
            Beacons beacons = new Beacons(beaconList);
            // Saving comes before transferConfig and the POLL trigger, so event handlers run only
            // after save has been called for the new list.
            pelveVik.getCore().save(beacons);
            pelveVik.getCore().transferConfig(beacons);
            pelveVik.getCore().getEventManager().eventTrigger(EventType.POLL);
        } else {
            return Result.failure();
        }

        return Result.success();
    }
}
