/*
 * Keeps registered event tasks and, on each trigger, runs every task that reports the event type
 * as relevant, in the order the tasks were added, on the thread that fired the event.
 */
package net.pelvevik.android.core.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {

    // tasks are added from any thread while events fire; their names are not unique
    private final List<EventTask> tasks = new CopyOnWriteArrayList<>();

    public void addTask(EventTask task) {
        tasks.add(task);
    }

    public void eventTrigger(EventType eventType) {
        // Iterating a copy-on-write list walks a snapshot taken when the loop starts, so a task
        // added meanwhile runs only from the next event on.
        for (EventTask task : tasks) {
            if (task.isRelevantEvent(eventType)) {
                task.eventFunction(eventType);
            }
        }
    }
}
