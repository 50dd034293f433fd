/*
 * Runs a low-latency BLE scan, filtered to the configured beacon UUIDs, and turns each result into
 * data for the rest of the module. The raw record and its time go to BeaconTracker for every
 * result. Records with an iBeacon frame also become a BluetoothObservation with a rolling sequence
 * number for IpsDataHandler. applySettings only stores the UUIDs and cycle times, and the filters
 * are built when startScanning next runs, so a scan already running keeps its old filters. The
 * Bluetooth state receiver is registered on the first start only.
 */
package net.pelvevik.android.ips;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Settings;

/**
 * Scans for BLE beacons and hands what it hears to the beacon tracker and the data handler.
 */
final class BeaconScanner {

	private final Context context;
	private final TimeHandler timeHandler;
	private final BeaconTracker beaconTracker;
	private final IpsDataHandler dataHandler;
	/**
	 * One callback serves the scanner's whole life, so stopScan can name the scan that startScan
	 * began.
	 */
	private final BleScanCallback scanCallback = new BleScanCallback(this);
	private final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);

	final BluetoothAdapter bluetoothAdapter;
	boolean resetPending;
	// scanning is wanted, whether or not Bluetooth is on
	boolean scanning;
	Long cycleOnTime;
	Long cycleOffTime;

	/**
	 * Keeps repeated starts from registering the state receiver twice.
	 */
	private boolean receiverRegistered;
	/**
	 * Null until applySettings runs, and while it is null every advertisement gets through.
	 */
	private List<String> beaconUUIDs;
	private int sequenceNumber;

	BeaconScanner(Context context, TimeHandler timeHandler, BeaconTracker beaconTracker,
				  EventManager eventManager, IpsDataHandler dataHandler) {
		this.context = context;
		this.timeHandler = timeHandler;
		this.beaconTracker = beaconTracker;
		this.dataHandler = dataHandler;
		// The adapter is fetched once, while the LE scanner is asked for again on each start and
		// stop, since it is null while Bluetooth is off.
		this.bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	void startScanning() {
		if (!receiverRegistered) {
			context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			receiverRegistered = true;
		}
		scanning = true;

		BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
		// With Bluetooth off there is no LE scanner and nothing starts here, yet scanning stays
		// true.
		if (leScanner != null) {
			leScanner.startScan(createFilters(),
					new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
					scanCallback);
		}
	}

	void stopScanning() {
		scanning = false;

		BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
		if (leScanner != null) {
			leScanner.stopScan(scanCallback);
		}
	}

	void handleScanResult(ScanResult result) {
		// The result's elapsed-realtime nanoseconds become SDK clock milliseconds, so the tracker
		// and the observation share one time.
		long observationTime = timeHandler.getObservationTime(result.getTimestampNanos());
		byte[] data = result.getScanRecord().getBytes();
		// Every record reaches the tracker, beacon or not, and setCurrentTime follows with the
		// same time.
		beaconTracker.onBeaconData(data, observationTime);
		beaconTracker.setCurrentTime(observationTime);

		String beaconId = BeaconDataParser.getBeaconId(data);
		if (beaconId != null) {
			// Carries both the observation time and the SDK clock's time now.
			dataHandler.handleObservation(new BluetoothObservation(beaconId, observationTime,
					timeHandler.getCurrentTime(), result.getRssi(), sequenceNumber));
			// The number advances only when an observation is made, so consecutive observations
			// carry consecutive numbers.
			incrementSequenceNumber();
		}
	}

	void applySettings(Settings settings) {
		beaconUUIDs = settings.getBeaconUUIDs();
		cycleOnTime = settings.getBluetoothCycleOnTime();
		cycleOffTime = settings.getBluetoothCycleOffTime();
	}

	// one iBeacon filter a UUID; without UUIDs every advertisement is heard
	private List<ScanFilter> createFilters() {
		List<ScanFilter> filters = new ArrayList<>();
		if (beaconUUIDs != null) {
			// All 18 bytes of header and UUID must match; major and minor lie beyond these bytes,
			// so any values pass.
			byte[] mask = new byte[18];
			Arrays.fill(mask, (byte) 0xFF);
			for (String beaconUUID : beaconUUIDs) {
				// A UUID string that isn't valid makes fromString throw, and startScanning throws
				// with it.
				UUID uuid = UUID.fromString(beaconUUID);
				byte[] data = ByteBuffer.allocate(18).put(BeaconDataParser.IBEACON_HEADER)
						.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
				filters.add(new ScanFilter.Builder()
						.setManufacturerData(BeaconDataParser.APPLE_COMPANY_ID, data, mask).build());
			}
		}
		return filters;
	}

	private void incrementSequenceNumber() {
		// Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative number, so
		// sequence numbers stay non-negative.
		if (sequenceNumber == Integer.MAX_VALUE) {
			sequenceNumber = 0;
		} else {
			sequenceNumber++;
		}
	}
}
