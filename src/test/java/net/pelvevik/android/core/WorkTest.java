/*
 * Runs against a started PelveVik with one RecordingModule: the DAOs store and return rows until
 * deleted, WorkManager runs the three scheduled works, and the workers fail once the SDK has
 * stopped. All database calls go through offMain, and setUp and tearDown start and stop the SDK
 * around each test.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.database.BluetoothObservationDao;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Step;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static net.pelvevik.android.core.TestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkTest {

    private Context context;
    private PelveVik pelveVik;
    /**
     * Reused from CoreTest so the scheduled-work test can check it got no heartbeat or flush
     * calls.
     */
    private final CoreTest.RecordingModule module = new CoreTest.RecordingModule(null);

    @Before
    public void setUp() throws Exception {
        context = TestSupport.appWithWorkManager();
        pelveVik = new PelveVik(context, "key", "user", "password", module);
        pelveVik.start().get();
    }

    @After
    public void tearDown() throws Exception {
        pelveVik.stop().get();
    }

    @Test
    public void storedRowsComeBackUntilDeleted() throws Exception {
        AppDatabaseWrapper database = pelveVik.getCore().getAppDatabaseWrapper();
        BluetoothObservationDao observations = database.bluetoothObservationDao();
        BluetoothObservation observation = new BluetoothObservation("beacon", 1000, 1005, -70, 0);
        // One insert on each DAO, with the batch sizes collected in the same background call.
        List<Integer> counts = offMain(() -> {
            observations.insert(observation);
            // sequence numbers restart: the same one at another time is another row
            observations.insert(new BluetoothObservation("beacon", 2000, 2005, -71, 0));
            database.stepDao().insert(new Step(1000, 1005, 0.5, 0));
            database.logLineDao().insert(new LogLine("started", 1000, 0));
            database.positionDao().insert(new Position(1000, 1, 2, "hall", 3, 0));
            return Arrays.asList(observations.getBatch().size(), database.stepDao().getBatch().size(),
                    database.logLineDao().getBatch().size(), database.positionDao().getBatch().size());
        });
        // Two observations, one each of step, log line and position.
        assertEquals(Arrays.asList(2, 1, 1, 1), counts);

        BluetoothObservation stored = offMain(() -> observations.getBatch().get(0));
        // Compared by toString since the stored row is a new object.
        assertEquals(observation.toString(), stored.toString());
        assertEquals(-70, stored.getRssi());
        offMain(() -> {
            observations.delete(Arrays.asList(stored));
            return null;
        });
        // With the first row deleted, the batch starts with the observation stamped 2000.
        assertEquals(2000, offMain(observations::getBatch).get(0).getObservationTimestamp());
    }

    @Test
    public void workManagerRunsTheScheduledWorkWhichTheHiddenCloudStops() throws Exception {
        BluetoothObservationDao observations = pelveVik.getCore().getAppDatabaseWrapper().bluetoothObservationDao();
        offMain(() -> {
            observations.insert(new BluetoothObservation("beacon", 1000, 1005, -70, 0));
            return null;
        });
        List<WorkInfo> scheduled = WorkManager.getInstance(context).getWorkInfosByTag("").get();
        assertEquals(3, scheduled.size());

        // The test driver marks each periodic work's delay as met, which runs it at once on the
        // synchronous executor.
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // Cleared first so only the logs of these three runs are counted.
        ShadowLog.clear();
        for (WorkInfo work : scheduled) {
            // Run off the main thread since each worker then runs on this calling thread.
            offMain(() -> {
                driver.setPeriodDelayMet(work.getId());
                return null;
            });
        }
        // WorkManager logs one FAILURE result per worker; all three fail.
        long failures = ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("Worker result FAILURE")).count();
        assertEquals(3, failures);
        // The observation is still stored, and the module got neither heartbeat nor flush.
        assertEquals(1, offMain(observations::getBatch).size());
        assertFalse(module.calls.contains("heartbeat") || module.calls.contains("flush"));
    }

    @Test
    public void workersFailWhenTheSdkIsNotStarted() throws Exception {
        // Stopped before the workers are built, so each doWork finds the SDK not running.
        pelveVik.stop().get();
        for (Class<? extends Worker> worker : Arrays.asList(
                SettingsPollWorker.class, BeaconsPollWorker.class, SendDataWorker.class)) {
            // Builds each worker directly and calls doWork on this thread, outside WorkManager.
            ListenableWorker.Result result = TestWorkerBuilder.from(context, worker, Executors.newSingleThreadExecutor())
                    .build().doWork();
            assertTrue(result instanceof ListenableWorker.Result.Failure);
        }
    }
}
