/*
 * Reacts to Bluetooth adapter state broadcasts: when the adapter comes on while the scanner is
 * scanning, scanning is restarted, and when it goes off after a failed scan registration, the
 * adapter is switched back on.
 */
package net.pelvevik.android.ips;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver
	extends BroadcastReceiver {
	final BeaconScanner scanner;

	BluetoothStateReceiver(BeaconScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onReceive(Context androidContext, Intent intent) {
		String action = intent.getAction();
		if (action.equals(AppConstants.decode(""))) {
			// Integer.MIN_VALUE matches neither case, so an intent without the state extra is
			// ignored.
			switch (intent.getIntExtra(AppConstants.decode(""), Integer.MIN_VALUE)) {
				case BluetoothAdapter.STATE_ON:
					if (scanner.scanning) {
						scanner.stopScanning();
						scanner.startScanning();
					}
					break;
				case BluetoothAdapter.STATE_OFF:
					if (scanner.resetPending) {
						// The flag is cleared before enabling, so one registration failure leads
						// to one re-enable.
						scanner.resetPending = false;
						scanner.bluetoothAdapter.enable();
					}
					break;
			}
		}
	}
}
