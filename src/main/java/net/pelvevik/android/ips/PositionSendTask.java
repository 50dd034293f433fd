/*
 * Event task that, on any triggering event, asks the core to send stored positions at most once a
 * minute, doing the send on the module's executor rather than on the calling thread.
 */
package net.pelvevik.android.ips;

import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

final class PositionSendTask
		implements EventFunction {

	private long lastSendTime;
	final IPSModule module;

	PositionSendTask(IPSModule module) {
		this.module = module;
	}

	@Override
	public void run(EventType eventType) {
		long now = System.currentTimeMillis();

		// lastSendTime starts at 0, so the first event sends immediately; while core is null the
		// timer is not reset.
		if ((now - lastSendTime) > TimeUnit.MINUTES.toMillis(1) && module.core != null) {
			module.executor.execute(() -> module.core.sendPositions());
			lastSendTime = System.currentTimeMillis();
		}
	}
}
