/*
 * Runs the SDK end to end on Robolectric. It enables the shadow Bluetooth adapter, starts PelveVik
 * with one IPSModule, and saves and hands over three beacons and one surface. It then feeds scan
 * results in, waits for a position, and prints the module's monitoring info and the stored rows,
 * before sending positions and stopping the SDK. Every call that touches Core's database goes
 * through offMain, since the database refuses the main thread. Start, send and stop failures are
 * caught and printed, so the run goes on to the end.
 */
package net.pelvevik.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.ips.IPSModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static net.pelvevik.android.core.TestSupport.BEACON_UUID;
import static net.pelvevik.android.core.TestSupport.advertisement;
import static net.pelvevik.android.core.TestSupport.await;
import static net.pelvevik.android.core.TestSupport.deliver;
import static net.pelvevik.android.core.TestSupport.offMain;
import static org.robolectric.Shadows.shadowOf;

/**
 * An app's part in using the SDK, with Robolectric as the Android host and this class as the device:
 * mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Passed to PelveVik and to every Beacon and Surface, so the stored configuration carries the
     * same key the SDK was made with.
     */
    private static final String API_KEY = "example-api-key";

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so Core's logged module start errors
        // show in the run.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // an app's start-up initialises WorkManager; its own initialiser reads resources of its AAR, which
        // Robolectric can't see here, so the test helper initialises it in their place
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build());
        // getBluetoothLeScanner answers null while the adapter is off, and BeaconScanner then
        // skips startScan, so the adapter is enabled before the SDK starts.
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();

        IPSModule ips = new IPSModule();
        // The module goes to the SDK, which configures and starts it, and is also kept here so its
        // monitoring info can be read later.
        PelveVik sdk = new PelveVik(context, API_KEY, "example-user", "example-password", ips);
        try {
            // get blocks until Core's single executor has run the start task; whatever that task
            // throws arrives wrapped in ExecutionException and is printed instead of ending the
            // run.
            sdk.start().get();
            System.out.println("SDK started");
        } catch (ExecutionException stopped) {
            System.out.println("SDK start stopped at the step sensors, whose service name is hidden: " + stopped.getCause());
        }
        Core core = sdk.getCore();

        // what the cloud would serve, handed in as the poll workers do; the place is the native stand-in's "x;y;surface"
        Beacons beacons = new Beacons(Arrays.asList(beacon(1, "0;0;hall"), beacon(2, "10;0;hall"), beacon(3, "0;10;hall")));
        // The surface id matches the "hall" that each Beacon is given, and the other arguments are
        // passed as they stand.
        Surfaces surfaces = new Surfaces(Collections.singletonList(
                new Surface("hall", "Main hall", 59.9139, 10.7522, API_KEY, 1, true)));
        // save writes the rows that Core.start reloads on a later start, and transferConfig hands
        // the same objects to the module now; both run off the main thread.
        offMain(() -> {
            core.save(beacons);
            core.transferConfig(beacons);
            core.save(surfaces);
            core.transferConfig(surfaces);
            return null;
        });

        // True once some scan callback has been registered with the shadow scanner, as
        // BeaconScanner.startScanning does.
        System.out.println("Scanning: " + !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Each result is stamped with the current elapsed-realtime nanoseconds, which
        // TimeHandler.getObservationTime turns into an observation time of about now.
        deliver(advertisement(1, 76), -55, SystemClock.elapsedRealtimeNanos());
        deliver(advertisement(2, null), -70, SystemClock.elapsedRealtimeNanos());
        deliver(advertisement(3, null), -75, SystemClock.elapsedRealtimeNanos());
        deliver(new byte[] {2, 1, 6, 5, 9, 'd', 'e', 'm', 'o'}, -40, SystemClock.elapsedRealtimeNanos());
        // a second later the next advertisement brings a position from all that was heard
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliver(advertisement(1, null), -56, SystemClock.elapsedRealtimeNanos());

        // Waits until a module has called Core.processPosition; getLatestPosition answers null
        // until then.
        await(() -> core.getLatestPosition() != null);
        Position position = core.getLatestPosition();
        System.out.printf("Latest position: x=%.2f y=%.2f surface=%s floor=%s lat=%.6f lng=%.6f%n", position.getX(),
                position.getY(), position.getSurfaceId(), position.getFloor(), position.getLat(), position.getLng());

        // Read through the reference kept when the SDK was made, as Core exposes no list of its
        // modules.
        MonitoringInfo info = ips.getMonitoringInfo();
        System.out.println("Battery levels (their separators are hidden): " + info.getBeaconBatteryLevels());
        System.out.println("Beacons last seen (their separators are hidden): " + info.getBeaconsLastSeen());
        System.out.println("Latest Bluetooth time: " + info.getLatestBt());

        AppDatabaseWrapper database = core.getAppDatabaseWrapper();
        await(() -> !database.positionDao().getBatch().isEmpty());
        // Each listing is one batch, so it shows at most 500 rows, as the DAOs' queries allow.
        for (BluetoothObservation observation : offMain(database.bluetoothObservationDao()::getBatch)) {
            System.out.println("Stored observation: " + observation.getObservedId() + " rssi "
                    + observation.getRssi() + " at " + observation.getObservationTimestamp());
        }
        for (Position stored : offMain(database.positionDao()::getBatch)) {
            System.out.println("Stored position: " + stored);
        }
        for (LogLine logLine : offMain(database.logLineDao()::getBatch)) {
            System.out.println("Stored log line (its text is hidden): \"" + logLine.getLog() + "\" at " + logLine.getTimestamp());
        }

        // sendPositions reaches both Room and the cloud client, so it runs off the main thread; a
        // failure arrives wrapped and is printed.
        try {
            offMain(() -> {
                core.sendPositions();
                return null;
            });
        } catch (ExecutionException stopped) {
            System.out.println("Sending positions stopped: the cloud client's media type is hidden: " + stopped.getCause());
        }
        try {
            // stop cancels scheduled work and stops each module, queued on the same executor after
            // anything start left pending.
            sdk.stop().get();
        } catch (ExecutionException stopped) {
            System.out.println("SDK stop stopped at the step sensors: " + stopped.getCause());
        }
    }

    /**
     * The rfid is built as uuid:major:minor with major 1, the form BeaconDataParser.getBeaconId
     * produces; for example, beacon(2, ...) gets BEACON_UUID + ":1:2".
     */
    private static Beacon beacon(int minor, String place) {
        return new Beacon(BEACON_UUID + ":1:" + minor, "hall", place, place.length(), API_KEY);
    }
}
