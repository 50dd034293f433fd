/*
 * Registers three periodic WorkManager jobs, each repeating every 15 minutes: settings polling,
 * optional beacon polling and data sending, each tagged so it can be cancelled by tag. The stored
 * Context is handed to WorkManager.getInstance on every call. Each enqueue adds a new, non-unique
 * request, so calling schedule twice registers the jobs twice.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.modules.MonitoringInfo;

@SuppressWarnings("PMD.DataClass")
final class WorkScheduler {

    private final Context context;

    public WorkScheduler(final Context context) {
        this.context = context;
    }

    /**
     * Settings polling and data sending are scheduled on every call; beacon polling only when
     * pollForBeacons is true.
     */
    public void schedule(final boolean pollForBeacons) {
        enqueueSettingsPollWork();
        if (pollForBeacons) {
            enqueueBeaconPollWork();
        }
        enqueueSendDataWork();
    }

    private void enqueueSettingsPollWork() {
        WorkManager.getInstance(context)
                .enqueue(new PeriodicWorkRequest.Builder(SettingsPollWorker.class, 15, TimeUnit.MINUTES)
                        .addTag(MonitoringInfo.decode(""))
                        .build());
    }

    public void enqueueBeaconPollWork() {
        // 15 minutes is the smallest periodic interval WorkManager allows; a shorter value would
        // be raised to it.
        WorkManager.getInstance(context)
                .enqueue(new PeriodicWorkRequest.Builder(BeaconsPollWorker.class, 15, TimeUnit.MINUTES)
                        .addTag(MonitoringInfo.decode(""))
                        .build());
    }

    public void enqueueSendDataWork() {
        WorkManager.getInstance(context)
                .enqueue(new PeriodicWorkRequest.Builder(SendDataWorker.class, 15, TimeUnit.MINUTES)
                        .addTag(MonitoringInfo.decode(""))
                        .build());
    }

    public void cancelAllWork() {
        // Cancels every WorkManager job carrying any of the decoded tags, whichever code enqueued
        // it.
        WorkManager.getInstance(context).cancelAllWorkByTag(MonitoringInfo.decode(""));
        WorkManager.getInstance(context).cancelAllWorkByTag(MonitoringInfo.decode(""));
        WorkManager.getInstance(context).cancelAllWorkByTag(MonitoringInfo.decode(""));
    }
}
