/*
 * On every event, whatever its type, asks the module's step tracker to restart its sensors if they
 * went stale, doing nothing before a tracker exists.
 */
package net.pelvevik.android.ips;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

final class MonitorTask
		implements EventFunction {

	final IPSModule module;

	MonitorTask(IPSModule module) {
		this.module = module;
	}

	@Override
	public void run(EventType eventType) {
		StepSensorTracker stepTracker = module.stepTracker;
		if (stepTracker != null) {
			stepTracker.restartIfStale();
		}
	}
}
