/*
 * Covers the SDK facade and Core under Robolectric: starting and stopping modules and work, saving
 * configuration and handing it to modules, keeping and sending positions, stored ids, the clock
 * and event dispatch. RecordingModule records every call it receives; start builds a fresh
 * PelveVik for a test and tearDown stops it, so nothing carries into the next test.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.pelvevik.android.core.database.PositionDao;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Transferable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static net.pelvevik.android.core.TestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private Context context;
    private PelveVik pelveVik;

    @Before
    public void setUp() {
        context = TestSupport.appWithWorkManager();
    }

    /**
     * Waits for the stop to finish so PelveVik.getInstance is null again before the next test.
     */
    @After
    public void tearDown() throws Exception {
        if (pelveVik != null) {
            pelveVik.stop().get();
        }
    }

    /**
     * Blocks on start's future, so modules have been started and work scheduled when it returns.
     */
    private PelveVik start(Module... modules) throws Exception {
        pelveVik = new PelveVik(context, "key", "user", "password", modules);
        pelveVik.start().get();
        return pelveVik;
    }

    private List<WorkInfo> scheduledWork() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosByTag("").get();
    }

    @Test
    public void startsAndStopsTheModulesAndTheirWork() throws Exception {
        // A non-null string from start marks that module's start as failed; the SDK logs it under
        // the tag PelveVik and still starts the other module.
        RecordingModule failing = new RecordingModule("broken");
        RecordingModule module = new RecordingModule(null);
        start(failing, module);

        assertSame(pelveVik, PelveVik.getInstance());
        // After start, PrefStore holds a user id.
        assertNotNull(new PrefStore().getUserId(context));
        assertTrue(module.calls.contains("start"));
        assertTrue(ShadowLog.getLogsForTag("PelveVik").get(0).msg.contains("broken"));
        assertEquals(3, scheduledWork().size());

        pelveVik.stop().get();
        assertNull(PelveVik.getInstance());
        assertTrue(module.calls.contains("stop"));
        for (WorkInfo work : scheduledWork()) {
            assertEquals(WorkInfo.State.CANCELLED, work.getState());
        }
    }

    @Test
    public void savedConfigurationReplacesTheOldAndReachesModulesOnTheNextStart() throws Exception {
        RecordingModule module = new RecordingModule(null);
        Core core = start(module).getCore();
        Beacon old = new Beacon("old", "hall", "0;0;hall", 8, "key");
        Beacon current = new Beacon("current", "hall", "1;1;hall", 8, "key");
        Beacons beacons = new Beacons(Collections.singletonList(current));
        offMain(() -> {
            // Saved one after the other, so only the second list should survive.
            core.save(new Beacons(Collections.singletonList(old)));
            core.save(beacons);
            core.save(new Settings("key", Arrays.asList("uuid-1", "uuid-2"), 1000L, 500L, true, false, null));
            return null;
        });
        // transferConfig passes the very object on to the module; its last recorded call is that
        // Beacons.
        core.transferConfig(beacons);
        assertSame(beacons, module.calls.get(module.calls.size() - 1));
        pelveVik.stop().get();

        // On the next start the saved configuration reaches the module before start: Beacons at
        // index 0, Settings at index 2, then start at index 3; index 1 is not checked.
        RecordingModule restarted = new RecordingModule(null);
        start(restarted);
        assertEquals(Collections.singletonList(current), ((Beacons) restarted.calls.get(0)).getBeaconList());
        assertEquals(Arrays.asList("uuid-1", "uuid-2"), ((Settings) restarted.calls.get(2)).getBeaconUUIDs());
        assertEquals("start", restarted.calls.get(3));
    }

    @Test
    public void keepsTheLatestPositionAndTheUnsentOnes() throws Exception {
        Core core = start().getCore();
        Position position = new Position(1000, 1.5, 2.5, "hall", 3, 0);
        // The latest position is the same object, not a copy.
        core.processPosition(position);
        assertSame(position, core.getLatestPosition());

        PositionDao positions = core.getAppDatabaseWrapper().positionDao();
        offMain(() -> {
            positions.insert(position);
            return null;
        });
        // the cloud's media type is hidden, so its client can't be made: the positions stay
        ExecutionException stopped = assertThrows(ExecutionException.class, () -> offMain(() -> {
            core.sendPositions();
            return null;
        }));
        // offMain wraps the thrown error, so the LinkageError is the cause; the one stored
        // position stays in the batch.
        assertTrue(stopped.getCause() instanceof LinkageError);
        assertEquals(1, offMain(positions::getBatch).size());
    }

    @Test
    public void sendStoredDeletesOnlyWhatTheClientAnswersAsSent() {
        List<Position> stored = new ArrayList<>(Arrays.asList(new Position(1, 0, 0, "hall", 0, 1),
                new Position(2, 0, 0, "hall", 0, 2)));
        // Reader, sender and deleter as lambdas: the sender answers that only sequence number 2
        // was sent, so only that row is deleted and the row with sequence number 1 stays.
        Core.sendStored(() -> new ArrayList<>(stored), rows -> Collections.singletonList(2), stored::removeAll);
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).getSequenceNumber());
    }

    @Test
    public void clearedIdsAreNotReadFromTheCache() {
        // A fresh PrefStore reads what was stored, so the values live in the context's storage
        // rather than in the instance.
        PrefStore store = new PrefStore();
        store.setUserId(context, "user");
        assertEquals("user", store.getUserId(context));
        store.clearUserId(context);
        assertNull(store.getUserId(context));

        store.setDeviceId(context, "device");
        store.clearDeviceId(context);
        assertNull(store.getCachedDeviceId(context));
    }

    @Test
    public void clockConvertsTimestampsAndFollowsTheServer() {
        TimeHandler clock = new TimeHandler();
        long twoSecondsAgo = SystemClock.elapsedRealtimeNanos() - 2_000_000_000L;
        // getObservationTime maps an elapsed-realtime nanosecond stamp to wall-clock milliseconds:
        // two seconds ago gives now minus 2000, within 50.
        assertEquals(System.currentTimeMillis() - 2000, clock.getObservationTime(twoSecondsAgo), 50);

        // With 1000 as the second argument, the expected current time is 500 ms past the literal
        // below.
        clock.processAPITime("Thu, 01 Jan 2099 00:00:00 GMT", 1000);
        long serverTime = 4070908800000L + 500;
        assertEquals(serverTime, clock.getCurrentTime(), 50);
        // A null or unparsable header is ignored and the clock keeps the server time.
        clock.processAPITime(null, 1000);
        clock.processAPITime("not a date", 1000);
        assertEquals(serverTime, clock.getCurrentTime(), 50);
    }

    @Test
    public void eventsRunOnlyTheRelevantTasks() {
        EventManager events = new EventManager();
        List<EventType> ran = new ArrayList<>();
        // The first task runs only on POLL and records the type; the second runs on every type and
        // records null.
        events.addTask(new EventTask("", Collections.singletonList(EventType.POLL), ran::add));
        events.addTask(new EventTask("", EventType.all(), type -> ran.add(null)));
        // STEP runs only the second task; POLL runs both in the order added, giving null, POLL,
        // null.
        events.eventTrigger(EventType.STEP);
        events.eventTrigger(EventType.POLL);
        assertEquals(Arrays.asList(null, EventType.POLL, null), ran);
    }

    /**
     * Module that records each call, and the data handed to transferConfig, in calls; start
     * returns the error given to the constructor.
     */
    static final class RecordingModule implements Module {
        /**
         * Synchronized so the test can read calls added from other threads.
         */
        final List<Object> calls = Collections.synchronizedList(new ArrayList<>());
        private final String error;

        RecordingModule(String error) {
            this.error = error;
        }

        @Override
        public String start(Context context, TimeHandler timeHandler, Core core) {
            calls.add("start");
            return error;
        }

        @Override
        public void stop() {
            calls.add("stop");
        }

        @Override
        public String getName() {
            return "recording";
        }

        @Override
        public MonitoringInfo getMonitoringInfo() {
            return new MonitoringInfo();
        }

        @Override
        public void flushData() {
            calls.add("flush");
        }

        @Override
        public void transferConfig(Transferable data, boolean forceRestart) {
            calls.add(data);
        }

        @Override
        public void heartbeat() {
            calls.add("heartbeat");
        }
    }
}
