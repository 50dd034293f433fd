/*
 * Tests call appWithWorkManager before creating PelveVik, run every database call through offMain,
 * and poll with await for results the SDK produces on its own threads. advertisement builds scan
 * records that deliver hands to the scan callback, which exists only after the SDK has started
 * scanning.
 */
package net.pelvevik.android.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the example share: the app's context with a test WorkManager, work off the main thread,
 * where Room and the SDK's executors run, and the device's side of BLE scanning.
 */
public final class TestSupport {

    public static final UUID BEACON_UUID = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    /**
     * One thread for all offMain work, so those calls run in submission order and never on the
     * main looper, where Room rejects queries.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    private TestSupport() {
    }

    public static Context appWithWorkManager() {
        Context context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor makes workers run on the calling thread, so test drivers finish the
        // work before returning.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return context;
    }

    public static <T> T offMain(Callable<T> work) throws Exception {
        // get blocks; an exception thrown by the work comes back as the cause of an
        // ExecutionException.
        return BACKGROUND.submit(work).get();
    }

    /**
     * Waits up to five seconds for the condition, checked off the main thread.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 100 tries 50 ms apart; the last check below fails the test if the condition never held.
        for (int tries = 0; tries < 100 && !offMain(condition); tries++) {
            Thread.sleep(50);
        }
        assertTrue(offMain(condition));
    }

    /**
     * An iBeacon advertisement (major 1), with the Battery Service's data when a level is given.
     */
    public static byte[] advertisement(int minor, Integer batteryLevel) {
        // 36 bytes: 30 for the beacon part, 5 for the battery part, the remainder left zero.
        ByteBuffer record = ByteBuffer.allocate(36).put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(BEACON_UUID.getMostSignificantBits()).putLong(BEACON_UUID.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) minor).put((byte) -59);
        if (batteryLevel != null) {
            record.put(new byte[] {4, 0x16, 0x0F, 0x18, batteryLevel.byteValue()});
        }
        return record.array();
    }

    /**
     * Delivers an advertisement to the scan callback that the SDK registered.
     */
    public static void deliver(byte[] record, int rssi, long timestampNanos) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter();
        // Takes the first registered callback, so the SDK must be scanning, else next throws; the
        // device address is fixed.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                        ScanRecord.parseFromBytes(record), rssi, timestampNanos));
    }
}
