/*
 * Toggles the module's BLE scanner once the current phase has lasted its on or off time. It acts
 * only when run, whatever the event type, so phases end only as precisely as events arrive.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

/**
 * Drives the scanner's Bluetooth on/off cycle from the settings' cycle times; without them scanning stays on.
 */
final class BeaconTask
		implements EventFunction {

	/**
	 * Start of the current phase on the elapsed-realtime clock, reset at each switch.
	 */
	private long switchTime = SystemClock.elapsedRealtime();
	final IPSModule module;

	BeaconTask(IPSModule module) {
		this.module = module;
	}

	@Override
	public synchronized void run(EventType eventType) {
		BeaconScanner scanner = module.scanner;
		if (scanner == null || scanner.cycleOnTime == null || scanner.cycleOffTime == null) {
			return;
		}

		long now = SystemClock.elapsedRealtime();
		long phaseTime = scanner.scanning ? scanner.cycleOnTime : scanner.cycleOffTime;
		if (now - switchTime >= phaseTime) {
			if (scanner.scanning) {
				scanner.stopScanning();
			} else {
				scanner.startScanning();
			}
			switchTime = now;
		}
	}
}
