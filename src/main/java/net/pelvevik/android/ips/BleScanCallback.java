/*
 * Forwards BLE scan results to the scanner and, when the scan cannot be registered, starts a
 * recovery by flagging a reset and turning Bluetooth off; the state receiver finishes it by
 * turning Bluetooth back on once the adapter reports off.
 */
package net.pelvevik.android.ips;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

final class BleScanCallback
	extends ScanCallback {
	final BeaconScanner scanner;

	BleScanCallback(BeaconScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onScanFailed(int errorCode) {
		Log.e(AppConstants.decode(""),
				IpsDataHandler.decode("") + errorCode);

		// Other failure codes are only logged.
		if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
			scanner.resetPending = true;
			scanner.bluetoothAdapter.disable();
		}
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		// Results without a scan record never reach the scanner.
		if (result != null && result.getScanRecord() != null) {
			scanner.handleScanResult(result);
		}
	}

	@Override
	public void onBatchScanResults(List<ScanResult> scanResults) {
		for (ScanResult result : scanResults) {
			scanner.handleScanResult(result);
		}
	}
}
