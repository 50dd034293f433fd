/*
 * WorkManager job that uploads what the SDK has stored, reaching Core through the started PelveVik
 * instance and failing when none is started. It sends Bluetooth observations, steps and log lines
 * with Core.sendStored, then positions through Core, and last asks every module to flush what it
 * holds in memory.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.database.BluetoothObservationDao;
import net.pelvevik.android.core.database.LogLineDao;
import net.pelvevik.android.core.database.StepDao;

public final class SendDataWorker extends Worker {

    public SendDataWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            // Without a started SDK there is no Core to send from, so the run is reported as
            // failed.
            return Result.failure();
        }

        Core core = pelveVik.getCore();
        CloudApiClient api = core.getApi();
        AppDatabaseWrapper database = core.getAppDatabaseWrapper();
        BluetoothObservationDao observationDao = database.bluetoothObservationDao();
        StepDao stepDao = database.stepDao();
        LogLineDao logLineDao = database.logLineDao();
        // Each table is drained batch by batch before the next one starts; an exception from the
        // client ends the run there, and the later tables stay stored.
        Core.sendStored(observationDao::getBatch, api::sendBluetoothObservations, observationDao::delete);
        Core.sendStored(stepDao::getBatch, api::sendSteps, stepDao::delete);
        Core.sendStored(logLineDao::getBatch, api::sendLogLines, logLineDao::delete);
        core.sendPositions();
        // Runs last, after every stored table has been sent.
        core.flushData();

        return Result.success();
    }
}
