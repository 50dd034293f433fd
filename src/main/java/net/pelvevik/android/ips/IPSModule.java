/*
 * Wires the indoor positioning pipeline together and drives its lifecycle for the core. start
 * tears down any previous run, builds the native-backed estimator, a fresh data handler and beacon
 * tracker, then the beacon scanner and step sensor tracker that feed the data handler, and
 * registers three event tasks. Beacons, settings and surfaces received through transferConfig are
 * cached in fields, pushed to live components at once, and reapplied on the next start. Monitoring
 * and flush calls read the beacon tracker, which stop leaves in place.
 */
package net.pelvevik.android.ips;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.core.modules.Transferable;

public final class IPSModule implements net.pelvevik.android.core.modules.Module {

	/**
	 * Set by start and read by the event tasks; null until the first start.
	 */
	Core core;

	/**
	 * PositionSendTask submits its position sends to this single worker.
	 */
	final ExecutorService executor = Executors.newSingleThreadExecutor();

	IpsDataHandler dataHandler;
	BeaconScanner scanner;
	StepSensorTracker stepTracker;

	private PositionEstimator positionEstimator;
	private BeaconTracker beaconTracker;

	/**
	 * Last data received through transferConfig, kept so start can apply it to newly built
	 * components.
	 */
	private Beacons beacons;
	private Settings settings;
	private Surfaces surfaces;

	@Override
	public String start(Context context, TimeHandler timeHandler, Core core) {
		this.core = core;
		// Stopping first releases the previous scanner, step tracker and native estimator before
		// their replacements are built, so repeated starts do not leave two running.
		this.stop();

		try {
			this.positionEstimator = new PositionEstimator(timeHandler);
		} catch (NativeInitException exception) {
			Log.e(AppConstants.decode(""),
					IpsDataHandler.decode(""));
			// A non-null return reports failure; on this path no scanner, sensor tracker or tasks
			// are created and the earlier data handler is left as it was.
			return AppConstants.decode("");
		}

		if (dataHandler != null) {
			// The previous handler is shut down only here, not in stop; shutdown lets its already
			// queued tasks finish but refuses new ones.
			dataHandler.shutdown();
		}
		// The handler holds the new estimator, so it is rebuilt on every start rather than reused.
		dataHandler = new IpsDataHandler(core, positionEstimator, timeHandler, surfaces);
		beaconTracker = new BeaconTracker(timeHandler);

		if (beacons != null) {
			positionEstimator.setBeacons(beacons);
		}

		dataHandler.logMessage(IpsDataHandler.decode(""));
		// The scanner is built after the data handler and beacon tracker because it is handed
		// both.
		scanner = new BeaconScanner(
				context, timeHandler,
				beaconTracker, core.getEventManager(),
				dataHandler);

		if (settings != null) {
			// Cached settings are applied before scanning starts, so the first scan already uses
			// them.
			scanner.applySettings(settings);
		}

		scanner.startScanning();

		stepTracker = new StepSensorTracker(
				(SensorManager) context.getSystemService(AppConstants.decode("")),
				timeHandler, core.getEventManager(),
				dataHandler);
		stepTracker.start();

		addEventTasks();
		// null signals a successful start.
		return null;
	}

	@Override
	public void stop() {
		// Logs through the handler before parts are torn down; on the first start there is no
		// handler yet, so nothing is logged.
		if (dataHandler != null) {
			dataHandler.logMessage(IpsDataHandler.decode(""));
		}

		if (scanner != null) {
			scanner.stopScanning();
			scanner = null;
		}

		if (stepTracker != null) {
			stepTracker.stop();
			stepTracker = null;
		}

		// Destroying releases the estimator's native state; the field is nulled so a second stop
		// does not destroy it again.
		if (positionEstimator != null) {
			positionEstimator.destroy();
			positionEstimator = null;
		}
	}

	@Override
	public String getName() {
		return IpsDataHandler.decode("");
	}

	@Override
	public MonitoringInfo getMonitoringInfo() {
		MonitoringInfo monitoringInfo = new MonitoringInfo();

		// Before the first start the returned info is left empty.
		if (beaconTracker != null) {
			monitoringInfo.setBeaconBatteryLevels(beaconTracker.getBeaconBatteryLevels());
			monitoringInfo.setBeaconsLastSeen(beaconTracker.getBeaconLastSeen());
			monitoringInfo.setLatestBt(beaconTracker.getCurrentTime());
		}

		return monitoringInfo;
	}

	@Override
	public void flushData() {
		// Nothing is sent until start has set the core and built a tracker.
		if (core != null && beaconTracker != null) {
			core.sendBeaconBatteryLevels(beaconTracker.getBeaconBatteryLevels());
			core.sendBeaconLastSeen(beaconTracker.getBeaconLastSeen());
		}
	}

	@Override
	public void transferConfig(Transferable data, boolean forceRestart) {
		// handle received update data
		if (data instanceof Beacons) {
			// store beacons
			beacons = (Beacons) data;

			// pass beacons to estimator
			if (positionEstimator != null) {
				positionEstimator.setBeacons(beacons);
			}
		} else if (data instanceof Settings) {
			// update module state
			settings = (Settings) data;

			if (scanner != null) {
				// update scan settings
				scanner.applySettings(settings);

				// forceRestart only has an effect for Settings and only while a scanner exists.
				if (forceRestart) {
					scanner.stopScanning();
					scanner.startScanning();
				}
			}

			// update scan data settings
			if (dataHandler != null) {
				dataHandler.applySettings(settings);
			}
		} else if (data instanceof Surfaces) {
			// update module state
			surfaces = (Surfaces) data;

			if (dataHandler != null) {
				dataHandler.setSurfaces(surfaces);
			}
		}
	}

	@Override
	public void heartbeat() {
		// Each heartbeat restarts the scan, whatever its current state.
		if (this.scanner != null) {
			this.scanner.stopScanning();
			this.scanner.startScanning();
		}
	}

	private void addEventTasks() {
		// All three tasks listen to every event type; each decides for itself when to act, as
		// PositionSendTask does with its one-minute gate.
		core.getEventManager().addTask(
				new EventTask(AppConstants.decode(""),
						EventType.all(), createBeaconTask()));
		core.getEventManager().addTask(
				new EventTask(IpsDataHandler.decode(""),
						EventType.all(), createMonitorTask()));
		core.getEventManager().addTask(
				new EventTask(AppConstants.decode(""),
						EventType.all(), createPositionTask()));
	}

	private EventFunction createPositionTask() {
		return new PositionSendTask(this);
	}

	private EventFunction createMonitorTask() {
		return new MonitorTask(this);
	}

	private EventFunction createBeaconTask() {
		return new BeaconTask(this);
	}
}
