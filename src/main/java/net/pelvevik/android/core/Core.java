/*
 * Holds the SDK's shared parts and runs start and stop as tasks on one background thread. start
 * makes sure a user id exists, hands the stored beacons, surfaces and settings to every module,
 * schedules work and then starts the modules; stop cancels the work and stops them. Modules report
 * positions through processPosition, and the workers call heartbeat, flushData and the send
 * methods. sendStored is the shared loop that sends database rows in batches and deletes the ones
 * the cloud acknowledged. The cloud client is built lazily under the object's lock, so all callers
 * share one.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.pelvevik.android.core.database.AppDatabase;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.database.PositionDao;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.core.modules.Transferable;

/**
 * Owns the SDK's parts, starts and stops its modules, stores what they produce and sends it to the cloud.
 */
public final class Core {

    private static final String TAG = "PelveVik";

    private final Context context;
    private final String apiKey;
    private final String userName;
    private final String password;
    /**
     * Kept in the order the app gave them, which is the order in which modules are configured,
     * started, stopped, polled and flushed.
     */
    private final List<Module> modules;
    private final PrefStore prefStore = new PrefStore();
    private final TimeHandler timeHandler = new TimeHandler();
    private final EventManager eventManager = new EventManager();
    private final AppDatabaseWrapper database;
    private final WorkScheduler workScheduler;
    // Room refuses the main thread
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until getApi first runs, and read or written only inside the synchronized getApi.
     */
    private CloudApiClient api;
    /**
     * volatile, so a position set on one thread is seen by getLatestPosition on another without
     * locking.
     */
    private volatile Position latestPosition;

    Core(Context context, String apiKey, String userName, String password, List<Module> modules) {
        this.context = context;
        this.apiKey = apiKey;
        this.userName = userName;
        this.password = password;
        this.modules = modules;
        this.database = new AppDatabaseWrapper(Room.databaseBuilder(context, AppDatabase.class, "pelvevik.db").build());
        this.workScheduler = new WorkScheduler(context);
    }

    Future<?> start() {
        return executor.submit(() -> {
            // A random id is made only when none is stored yet.
            if (prefStore.getUserId(context) == null) {
                prefStore.setUserId(context, UUID.randomUUID().toString());
            }
            // Configuration saved by earlier runs reaches the modules before they start; empty
            // tables hand over empty lists.
            transferConfig(new Beacons(database.beaconDao().getAll()));
            transferConfig(new Surfaces(database.surfaceDao().getAll()));
            Settings settings = database.settingsDao().get();
            // get answers null on an empty table, and null is never handed to the modules.
            if (settings != null) {
                transferConfig(settings);
            }
            // Scheduled before the modules start; a worker that runs meanwhile still finds the
            // instance, since PelveVik.start sets it before this task is queued.
            workScheduler.schedule(true);
            for (Module module : modules) {
                // One module's error doesn't stop the others: it is logged, the loop goes on and
                // the Future completes normally.
                String error = module.start(context, timeHandler, this);
                if (error != null) {
                    Log.e(TAG, module.getName() + " did not start: " + error);
                }
            }
        });
    }

    Future<?> stop() {
        return executor.submit(() -> {
            workScheduler.cancelAllWork();
            for (Module module : modules) {
                module.stop();
            }
        });
    }

    /**
     * The cloud client, made when it is first needed.
     */
    public synchronized CloudApiClient getApi() {
        // Built on first use and synchronized, so two callers racing here still share one client.
        if (api == null) {
            api = new CloudApiClient(context, apiKey, userName, password, timeHandler, prefStore);
        }
        return api;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public AppDatabaseWrapper getAppDatabaseWrapper() {
        return database;
    }

    /**
     * Replaces the whole beacon table, and like every database call it must be made off the main
     * thread.
     */
    public void save(Beacons beacons) {
        database.beaconDao().replaceAll(beacons.getBeaconList());
    }

    public void save(Surfaces surfaces) {
        database.surfaceDao().replaceAll(surfaces.getSurfaceList());
    }

    public void save(Settings settings) {
        database.settingsDao().replace(settings);
    }

    /**
     * Every module gets the same object with forceRestart true; nothing is copied, so the modules
     * share it.
     */
    public void transferConfig(Transferable data) {
        for (Module module : modules) {
            module.transferConfig(data, true);
        }
    }

    void heartbeat() {
        for (Module module : modules) {
            module.heartbeat();
        }
    }

    void flushData() {
        for (Module module : modules) {
            module.flushData();
        }
    }

    public void processPosition(Position position) {
        latestPosition = position;
    }

    /**
     * The latest position that a module estimated, or null before any.
     */
    public Position getLatestPosition() {
        return latestPosition;
    }

    /**
     * Positions go out in batches of up to 500 through the client's sendPositions, and each
     * acknowledged row is deleted.
     */
    public void sendPositions() {
        PositionDao positionDao = database.positionDao();
        sendStored(positionDao::getBatch, getApi()::sendPositions, positionDao::delete);
    }

    public void sendBeaconBatteryLevels(List<BeaconBatteryLevel> batteryLevels) {
        getApi().sendBeaconBatteryLevel(batteryLevels);
    }

    public void sendBeaconLastSeen(List<BeaconLastSeen> lastSeen) {
        getApi().sendLastSeen(lastSeen);
    }

    /**
     * Sends stored rows, a batch at a time, and deletes those whose sequence numbers the client answers as
     * sent; what the cloud did not take stays for the next time.
     */
    static <T extends Sequenced> void sendStored(Supplier<List<T>> batch, Function<List<T>, List<Integer>> send,
                                                 Consumer<List<T>> delete) {
        List<T> rows = batch.get();
        // The loop ends when a fresh batch comes back empty, that is once the deletes have emptied
        // the table.
        while (!rows.isEmpty()) {
            // The answer lists the sequence numbers that were taken; if send throws, this batch
            // stays stored and the exception reaches the caller.
            List<Integer> sequenceNumbers = send.apply(rows);
            List<T> sent = new ArrayList<>();
            for (T row : rows) {
                // Rows are matched by sequence number only, so rows sharing a number go together;
                // for example, rows 4, 5 and 6 answered with [4, 6] delete 4 and 6 and keep 5.
                if (sequenceNumbers.contains(row.getSequenceNumber())) {
                    sent.add(row);
                }
            }
            // Stops when nothing in the batch was acknowledged, since reading again would bring
            // the same rows and loop forever.
            if (sent.isEmpty()) {
                return;
            }
            delete.accept(sent);
            rows = batch.get();
        }
    }
}
