/*
 * Routes Bluetooth observations and steps into the position estimator, stores them and every
 * produced position in the database, and hands positions to the core. Database inserts run in
 * submission order on one single-thread executor, and position estimation plus dispatch run on
 * another. Each input is compared with the previous timestamp of its kind and kept from the
 * estimator if it is too far behind; estimates are throttled to one per second. Surfaces add a
 * floor and, when enabled, latitude and longitude to each position.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

public final class IpsDataHandler {
	private final ExecutorService positionExecutor = Executors.newSingleThreadExecutor();
	private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
	private final PositionEstimator estimator;

	private final Core core;
	private final AppDatabaseWrapper database;
	private final TimeHandler timeHandler;

	/**
	 * Surface id to surface, rebuilt whole by setSurfaces.
	 */
	private Map<String, Surface> surfaceMap = new HashMap<>();

	/**
	 * Both default to on and are switched by applySettings.
	 */
	private boolean sendRawData = true;
	private boolean sendPositionData = true;

	/**
	 * Timestamps of the previous observation and step, used to detect inputs that arrive too far
	 * out of order.
	 */
	private long lastObservationTime;
	private long lastStepTime;
	/**
	 * SystemClock.elapsedRealtime of the last scheduled estimate; 0 lets the first update through.
	 */
	private long lastPositionTime = 0;

	private int logCount;

	public IpsDataHandler(Core core, PositionEstimator estimator, TimeHandler timeHandler, Surfaces surfaces) {
		this.core = core;
		this.database = core.getAppDatabaseWrapper();
		this.estimator = estimator;
		this.timeHandler = timeHandler;
		setSurfaces(surfaces);
	}

	public void handleObservation(BluetoothObservation observation) {
		if (this.sendRawData) {
			// Raw storage happens before the order check, so late observations are stored even
			// though the estimator skips them.
			this.dbExecutor.submit(() -> database.bluetoothObservationDao().insert(observation));
		}

		// Late by more than 10 timestamp units: with a previous 1000 and a new 985 the gap is 15
		// and the observation is only logged; a new 995 (gap 5) or any newer one goes on to the
		// estimator.
		if (this.lastObservationTime - observation.getObservationTimestamp() > 10) {
			String msg = decode("")
					+ (this.lastObservationTime - observation.getObservationTimestamp())
					+ AppConstants.decode("");
			Log.w(decode(""), msg);
			this.logMessage(msg);
		} else {
			// The estimator reports whether the observed id is a known beacon; unknown ids never
			// trigger an estimate.
			boolean updated = this.estimator.handleObservation(observation);

			if (updated && this.shouldSendPosition()) {
				// The time is set before submitting, so updates within the next 1000 ms do not
				// queue more estimates.
				this.lastPositionTime = SystemClock.elapsedRealtime();
				this.positionExecutor.submit(() -> dispatchPosition(this.estimator.estimatePosition()));
			}
		}

		// Updated even for a skipped observation, so a late one becomes the baseline for the next
		// check.
		this.lastObservationTime = observation.getObservationTimestamp();
	}

	public void handleStep(Step step) {
		if (this.sendRawData) {
			this.dbExecutor.submit(() -> database.stepDao().insert(step));
		}

		if (this.lastStepTime - step.getObservationTimestamp() > 10) {
			String msg = AppConstants.decode("")
					+ (this.lastStepTime - step.getObservationTimestamp())
					+ decode("");
			Log.w(AppConstants.decode(""), msg);
			this.logMessage(msg);
		} else {
			// Unlike observations, every accepted step may trigger an estimate, subject only to
			// the one-second throttle.
			this.estimator.addStep(step);
			if (this.shouldSendPosition()) {
				this.lastPositionTime = SystemClock.elapsedRealtime();
				this.positionExecutor.submit(() -> dispatchPosition(this.estimator.estimatePosition()));
			}
		}

		this.lastStepTime = step.getObservationTimestamp();
	}

	public void logMessage(String message) {
		// The count is copied now so each queued line keeps the number it had at call time; the
		// timestamp, by contrast, is read when the insert runs.
		int count = logCount;
		this.dbExecutor.submit(() -> database.logLineDao().insert(
				new LogLine(message, timeHandler.getCurrentTime(), count)));
		this.incrementLogCount();
	}

	private void dispatchPosition(Position position) {
		// Runs on the position executor; a position whose surface id is not in the map is passed
		// on unchanged.
		Surface surface = this.surfaceMap.get(position.getSurfaceId());

		if (surface != null) {
			// A null floor on the surface keeps whatever floor the estimate carried.
			if (surface.getFloor() != null) {
				position.setFloor(surface.getFloor());
			}
			if (surface.isGeoConversion()) {
				double[] latLng = this.computeLatLng(position, surface);
				position.setLat(latLng[0]);
				position.setLng(latLng[1]);
			}
		}

		// Storage can be turned off, but the core always receives the position.
		if (sendPositionData) {
			this.dbExecutor.submit(() -> database.positionDao().insert(position));
		}

		core.processPosition(position);
	}

	public void setSurfaces(Surfaces surfaceData) {
		// A null argument keeps the current map; for duplicate surface ids the last one wins.
		if (surfaceData != null) {
			this.surfaceMap = new HashMap<>();
			for (Surface surface : surfaceData.getSurfaceList()) {
				this.surfaceMap.put(surface.getSurfaceId(), surface);
			}
		}
	}

	public void shutdown() {
		// Already queued inserts and estimates still run; new submissions are rejected.
		this.positionExecutor.shutdown();
		this.dbExecutor.shutdown();
	}

	private void incrementLogCount() {
		// Wraps to 0 instead of overflowing into negative numbers.
		if (this.logCount == Integer.MAX_VALUE) {
			this.logCount = 0;
		} else {
			this.logCount++;
		}
	}

	public void applySettings(Settings settings) {
		// A missing setting counts as true, so only an explicit false turns sending off.
		this.sendRawData = settings.getSendRawData() == null || settings.getSendRawData();
		this.sendPositionData = settings.getSendPositionData() == null || settings.getSendPositionData();
	}

	private boolean shouldSendPosition() {
		long now = SystemClock.elapsedRealtime();
		// 1000 ms of elapsed realtime, which keeps counting during deep sleep and ignores
		// wall-clock changes.
		return now - lastPositionTime >= 1000;
	}

	private double[] computeLatLng(Position position, Surface surface) {
		// Position x and y are divided by the surface's per-axis scale and offset by its origin: y
		// 50 with scale 100000 and origin 59.9 gives 59.9005; a zero scale yields an infinite or
		// NaN coordinate.
		double lat = position.getY() / surface.getLatScale() + surface.getOriginLat();
		double lng = position.getX() / surface.getLngScale() + surface.getOriginLng();

		return new double[] {lat, lng};
	}

	// reverses the string obfuscation by XOR with two alternating keys
	public static String decode(Object encoded) {
		// Same pairing as AppConstants.decode, but with 0x5e for the last character and every
		// second one before it, and 0x5f for the rest.
		String input = (String) encoded;
		int length = input.length();
		char[] chars = new char[length];
		int index = length - 1;
		while (index >= 0) {
			char current = input.charAt(index);
			int next = index - 1;
			chars[index] = (char) (current ^ 0x5e);
			if (next < 0) {
				break;
			}
			index = next - 1;
			chars[next] = (char) (input.charAt(next) ^ 0x5f);
		}
		return new String(chars);
	}
}
