/*
 * Drives IPSModule through the SDK with Robolectric's Bluetooth and sensor shadows: scan results
 * go in through TestSupport.deliver and come out as monitoring info, stored rows and estimated
 * positions. setUp starts PelveVik with this module, which leaves the scanner running, then gives
 * it two beacons on one surface; every database read goes through offMain, and results the module
 * produces on its own threads are polled with await. Tests also reach package-private parts:
 * dataHandler, scanner, executor and lastSensorTime.
 */
package net.pelvevik.android.ips;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TestSupport;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static net.pelvevik.android.core.TestSupport.BEACON_UUID;
import static net.pelvevik.android.core.TestSupport.advertisement;
import static net.pelvevik.android.core.TestSupport.await;
import static net.pelvevik.android.core.TestSupport.deliver;
import static net.pelvevik.android.core.TestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IPSModuleTest {

    /**
     * Ids in the form uuid:major:minor, matching advertisement's major 1 with minors 2 and 3.
     */
    private static final String HALL_BEACON = BEACON_UUID + ":1:2";
    private static final String DOOR_BEACON = BEACON_UUID + ":1:3";

    /**
     * One module per test, since JUnit builds a new test instance for each test method.
     */
    private final IPSModule module = new IPSModule();
    private Context context;
    private BluetoothAdapter adapter;
    private PelveVik pelveVik;
    private Core core;
    private AppDatabaseWrapper database;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.appWithWorkManager();
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        pelveVik = new PelveVik(context, "key", "user", "password", module);
        // the sensor service's name is hidden: the module stops at the step sensors, after the scanner has started
        ExecutionException stopped = assertThrows(ExecutionException.class, () -> pelveVik.start().get());
        assertTrue(stopped.getCause() instanceof NullPointerException);
        core = pelveVik.getCore();
        database = core.getAppDatabaseWrapper();
        // The test expects a lone hall beacon's position at its location's first two values, x 2.5
        // and y 4.0.
        core.transferConfig(new Beacons(Arrays.asList(
                new Beacon(HALL_BEACON, "hall", "2.5;4.0;hall", 12, "key"),
                new Beacon(DOOR_BEACON, "hall", "20;0;hall", 12, "key"))));
        // The surface whose origin 59.9, 10.7 and floor 2 the position test checks against.
        core.transferConfig(new Surfaces(Collections.singletonList(
                new Surface("hall", "Hall", 59.9, 10.7, "key", 2, true))));
        // positions are estimated at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void tearDown() {
        // stopping stops at the step sensors too
        ExecutionException stopped = assertThrows(ExecutionException.class, () -> pelveVik.stop().get());
        assertTrue(stopped.getCause() instanceof NullPointerException);
    }

    @Test
    public void beaconAdvertisementReachesTrackerStoreAndPosition() throws Exception {
        long now = SystemClock.elapsedRealtimeNanos();
        // Minor 2 is the hall beacon, battery level 87, RSSI -60, stamped now.
        deliver(advertisement(2, 87), -60, now);

        MonitoringInfo info = module.getMonitoringInfo();
        long observationTime = info.getLatestBt();
        // The module reports times in wall-clock milliseconds.
        assertEquals(System.currentTimeMillis(), observationTime, 100);
        // Entries print as the beacon id followed by its value.
        assertTrue(info.getBeaconBatteryLevels().get(0).toString().startsWith(HALL_BEACON + 87));
        assertEquals(HALL_BEACON + observationTime, info.getBeaconsLastSeen().get(0).toString());

        // Positions come from the module's own threads, so the test polls.
        await(() -> core.getLatestPosition() != null);
        Position position = core.getLatestPosition();
        Surface hall = new Surface("hall", "Hall", 59.9, 10.7, "key", 2, true);
        // With only the hall beacon seen, the estimate lands on its location.
        assertEquals(2.5, position.getX(), 1e-9);
        assertEquals(4.0, position.getY(), 1e-9);
        assertEquals("hall", position.getSurfaceId());
        assertEquals(Integer.valueOf(2), position.getFloor());
        // Lat and lng offset the surface origin by y and x divided by the surface's getLatScale
        // and getLngScale.
        assertEquals(59.9 + 4.0 / hall.getLatScale(), position.getLat(), 1e-12);
        assertEquals(10.7 + 2.5 / hall.getLngScale(), position.getLng(), 1e-12);
        await(() -> database.positionDao().getBatch().size() == 1);
        // One raw observation was stored.
        assertEquals(1, offMain(() -> database.bluetoothObservationDao().getBatch()).size());

        // the cloud's media type is hidden, so the client that would take the monitoring data can't be made
        assertThrows(LinkageError.class, module::flushData);
    }

    @Test
    public void advertisementsThatAreNoBeaconGiveNothing() throws Exception {
        // A record without beacon data gives no last-seen entry.
        byte[] named = {2, 1, 6, 5, 9, 'd', 'e', 'm', 'o'};
        deliver(named, -60, SystemClock.elapsedRealtimeNanos());
        assertTrue(module.getMonitoringInfo().getBeaconsLastSeen().isEmpty());
        // A beacon without the battery part is still stored as an observation but adds no battery
        // level.
        deliver(advertisement(3, null), -60, SystemClock.elapsedRealtimeNanos());
        await(() -> database.bluetoothObservationDao().getBatch().size() == 1);
        assertTrue(module.getMonitoringInfo().getBeaconBatteryLevels().isEmpty());

        byte[] overrun = advertisement(2, 87);
        overrun[3] = 40;
        // With the byte at index 3 raised to 40, the parser yields neither id nor battery level:
        // null and -1.
        assertNull(BeaconDataParser.getBeaconId(overrun));
        assertEquals(-1, BeaconDataParser.getBatteryLevel(overrun));
        // A record cut to 20 bytes has no id.
        assertNull(BeaconDataParser.getBeaconId(Arrays.copyOf(advertisement(2, null), 20)));
        // 101 is rejected as -1, while 0 is a valid level.
        assertEquals(-1, BeaconDataParser.getBatteryLevel(advertisement(2, 101)));
        assertEquals(0, BeaconDataParser.getBatteryLevel(advertisement(2, 0)));
    }

    @Test
    public void observationsAndStepsOlderThanTheLastAreLoggedNotEstimated() throws Exception {
        long now = SystemClock.elapsedRealtimeNanos();
        // The first observation gives the position with sequence number 0.
        deliver(advertisement(2, null), -60, now);
        await(() -> core.getLatestPosition() != null);
        // Idle past the once-a-second limit before the next observation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Stamped one second behind the clock; the test expects it logged as about 1000, within
        // 100, and the latest position still has sequence number 0.
        deliver(advertisement(3, null), -50, SystemClock.elapsedRealtimeNanos() - 1_000_000_000L);
        await(() -> database.logLineDao().getBatch().size() == 2);
        List<LogLine> logLines = offMain(() -> database.logLineDao().getBatch());
        assertEquals(1000, Long.parseLong(logLines.get(1).getLog()), 100);
        assertEquals(0, core.getLatestPosition().getSequenceNumber());

        // The second step starts at 4000, 1000 before the first, so it is logged as 1000 rather
        // than estimated.
        module.dataHandler.handleStep(new Step(5000, 5000, 0.0, 0));
        module.dataHandler.handleStep(new Step(4000, 5001, 0.0, 1));
        await(() -> database.logLineDao().getBatch().size() == 3);
        assertEquals("1000", offMain(() -> database.logLineDao().getBatch()).get(2).getLog());
    }

    @Test
    public void walkingSamplesGiveStepsWithAHeading() throws Exception {
        SensorManager sensorManager = context.getSystemService(SensorManager.class);
        // Adding both sensors lets the tracker find a game rotation vector and an accelerometer.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(rotation);
        shadowOf(sensorManager).addSensor(accelerometer);
        // A tracker built directly against the test's sensor manager, feeding the module's
        // dataHandler.
        StepSensorTracker tracker = new StepSensorTracker(sensorManager, new TimeHandler(), core.getEventManager(),
                module.dataHandler);
        tracker.start();
        // started eleven seconds ago
        tracker.lastSensorTime -= 11_000;
        // samples wait while the counter is busy; the sensor manager refills one event per sensor
        CountDownLatch busy = new CountDownLatch(1);
        tracker.executor.submit(() -> busy.await(5, TimeUnit.SECONDS));

        // turned a quarter round about the vertical axis, walking two steps a second for two seconds
        float half = (float) Math.sqrt(0.5);
        // Rotation vector x, y, z, w: z and w both √0.5 make a 90° turn about the vertical axis,
        // which getOrientation gives as azimuth -π/2.
        SensorEvent rotationEvent = SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0, 0, half, half}).build();
        shadowOf(sensorManager).sendSensorEventToListeners(rotationEvent);
        SensorEvent sampleEvent = SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[3]).build();
        long start = SystemClock.elapsedRealtimeNanos() - 2_000_000_000L;
        for (int sample = 0; sample < 200; sample++) {
            // Samples every 10 ms for 2 s; vertical acceleration is 3 sin(2π·2t), so it passes the
            // 1.5 threshold once per 500 ms cycle, four steps in all, each more than 250 ms after
            // the last.
            sampleEvent.timestamp = start + sample * 10_000_000L;
            sampleEvent.values[2] = (float) (SensorManager.GRAVITY_EARTH + 3 * Math.sin(2 * Math.PI * 2 * sample / 100.0));
            shadowOf(sensorManager).sendSensorEventToListeners(sampleEvent);
        }
        // then turned back
        rotationEvent.values[2] = 0;
        rotationEvent.values[3] = 1;
        shadowOf(sensorManager).sendSensorEventToListeners(rotationEvent);
        busy.countDown();

        await(() -> database.stepDao().getBatch().size() == 4);
        for (Step step : offMain(() -> database.stepDao().getBatch())) {
            assertEquals(-Math.PI / 2, step.getHeading(), 1e-3);
        }
        // the sensors deliver, so they are not restarted
        tracker.restartIfStale();
        module.dataHandler.logMessage("walked");
        await(() -> database.logLineDao().getBatch().stream().anyMatch(line -> "walked".equals(line.getLog())));
        // Exactly two log lines, one being walked, so the restart check added no line.
        assertEquals(2, offMain(() -> database.logLineDao().getBatch()).size());
        tracker.stop();
    }

    @Test
    public void settingsFilterTheScanAndStopStoringRawData() throws Exception {
        // Settings with one beacon UUID; the active scan then carries a filter whose manufacturer
        // id is checked below.
        core.transferConfig(new Settings("key", Collections.singletonList(BEACON_UUID.toString()), 1000L, 500L,
                false, true, null));
        List<ScanFilter> filters = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters();
        assertEquals(0x004C, filters.get(0).getManufacturerId());

        deliver(advertisement(2, null), -60, SystemClock.elapsedRealtimeNanos());
        // The position is still estimated and stored, but no raw observation is.
        await(() -> database.positionDao().getBatch().size() == 1);
        assertEquals(0, offMain(() -> database.bluetoothObservationDao().getBatch()).size());
    }

    @Test
    public void beaconTaskCyclesScanningWithTheSettings() {
        BeaconTask task = new BeaconTask(module);
        // No cycle times yet, so the task returns early and scanning stays on.
        task.run(EventType.STEP);
        assertTrue(module.scanner.scanning);

        // Cycle times from settings: the on phase ends after 1000 ms of clock and the off phase
        // after 500.
        core.transferConfig(new Settings("key", null, 1000L, 500L, null, null, null));
        // Robolectric's idleFor advances SystemClock, which the task reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        task.run(EventType.STEP);
        assertFalse(module.scanner.scanning);
        // Stopping unregisters the scan callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The event type makes no difference to the task.
        task.run(EventType.ACCELEROMETER);
        assertTrue(module.scanner.scanning);
    }
}
