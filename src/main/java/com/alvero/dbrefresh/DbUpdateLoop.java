/*
 * Runs database refreshes on a single-threaded executor, either on a fixed-delay timer or on
 * demand. Each run reads the default table flags, plus those the registered updatables ask for,
 * from the controller into the database. It then hands table loading and component refresh to the
 * event dispatch thread through UpdateListeners. A one-permit semaphore serializes runs with
 * outside callers of acquireUpdateSlot, and the activeUpdates counter lets requestUpdate skip
 * while a run is in progress. Three failed attempts, a finished or changed process, or fatal
 * errors stop the executor and disconnect the controller.
 */
package com.alvero.dbrefresh;

import com.alvero.api.ControllerUtil;
import com.alvero.controller.ProfilerController;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.StackTraceDialog;
import com.alvero.util.AttachMarker;
import com.alvero.util.Checks;
import com.alvero.util.EdtTask;
import com.alvero.util.Settings;
import com.alvero.util.WrappedException;
import com.alvero.util.concurrent.TaskExecutor;
import com.alvero.util.Logger2.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refreshes SnapshotDatabase from the controller, either on a timer or on user request. It stops the
 * controller connection when the process ends or updates keep failing.
 */
public final class DbUpdateLoop {
    // table flags requested on every update
    public static final int DEFAULT_FLAGS = 1046463;
    /**
     * Delay between timer runs in milliseconds, read from the yk.updateInterval setting, or 3000
     * when unset. It is also the first delay after a user-requested update.
     */
    private static final long updateIntervalMs = Settings.getLong("yk.updateInterval", 3000);

    private static final class UpdateAbortedException extends RuntimeException {
        public UpdateAbortedException(final Throwable cause) {
            super(cause);
        }
    }

    @NotNull private final SnapshotDatabase myDb;
    @NotNull private final ProfilerController controller;
    @NotNull private final JComponent component;
    /**
     * Counts runs that have entered runUpdate and not yet left it; it is changed only under the
     * object lock.
     */
    private volatile int activeUpdates = 0;
    /**
     * While true, timer ticks do nothing; user requests still run.
     */
    private volatile boolean pending;
    @NotNull private final TaskExecutor executor;
    @Nullable private Future<?> scheduledTask;
    /**
     * With one permit, only one holder at a time can proceed, whether that is runUpdate or code
     * using acquireUpdateSlot and releaseUpdateSlot.
     */
    @NotNull private final Semaphore updateSlots = new Semaphore(1);

    public DbUpdateLoop(@NotNull final SnapshotDatabase db, @NotNull final JComponent frame) {
        myDb = db;
        controller = myDb.getController();
        component = frame;
        // One worker thread, so submitted and scheduled tasks never run concurrently.
        executor = new TaskExecutor(1);
        executor.setErrorHandler(StackTraceDialog::reportError);
    }

    public synchronized boolean getPending() {
        return pending;
    }

    public synchronized void setPending(final boolean pending) {
        this.pending = pending;
    }

    public synchronized void startUpdateLoop() {
        Log.info("Start DB update loop");
        scheduleUpdates(0);
    }

    private synchronized void scheduleUpdates(final long initialDelay) {
        // Only one timer may be active, so callers must cancelScheduled first.
        if (scheduledTask != null) Checks.fail();
        scheduledTask = executor.scheduleWithFixedDelay(() -> {
            if (!getPending()) {
                final HashSet<UpdateReason> reasons = new HashSet<>();
                reasons.add(UpdateReason.INITIATED_BY_TIMER);
                runUpdate(reasons);
            }
        }, initialDelay, updateIntervalMs, TimeUnit.MILLISECONDS);
    }

    private synchronized void cancelScheduled() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

    public void stopUpdateLoop() {
        Log.info("Terminate DB update loop");
        executor.shutdownNow();
    }

    private void shutdown() {
        stopUpdateLoop();
        controller.disconnect();
    }

    public synchronized void requestUpdate() {
        // A run already in progress makes the request a no-op rather than queuing another.
        if (activeUpdates > 0) {
            Log.info("DB update request skipped; DB is being updated");
            return;
        }
        // The timer is cancelled and only rescheduled after the user update finishes, so the next
        // timer run comes a full interval after the user update.
        cancelScheduled();
        try {
            executor.submit(() -> {
                final HashSet<UpdateReason> reasons = new HashSet<>();
                reasons.add(UpdateReason.INITIATED_BY_USER);
                runUpdate(reasons);
                scheduleUpdates(updateIntervalMs);
            });
        }
        catch (RejectedExecutionException e) {
            // Reached when the executor no longer accepts tasks, such as after stopUpdateLoop.
            Log.warn("DB update request rejected", e);
        }
    }

    /**
     * One user update after those already queued; the timer keeps its schedule.
     */
    public void refresh() {
        executor.submit(() -> runUpdate(EnumSet.of(UpdateReason.INITIATED_BY_USER)));
    }

    public void acquireUpdateSlot() {
        try {
            // Blocks until no update holds the slot; on interrupt it logs and returns without
            // holding a permit.
            updateSlots.acquire();
        }
        catch (InterruptedException e) {
            Log.warn("Interrupted in acquire", e);
        }
    }

    public void releaseUpdateSlot() {
        updateSlots.release();
    }

    private void runUpdate(@NotNull final Set<? extends UpdateReason> requestReasons) {
        synchronized (this) {
            // Incremented before waiting for the slot, so requestUpdate already sees this run
            // while it is blocked.
            activeUpdates++;
        }
        try {
            updateSlots.acquire();
        }
        catch (InterruptedException e) {
            Log.warn("Interrupted in acquire", e);
            // Restores the interrupt flag and undoes the counter. Returning before the try keeps
            // the finally from releasing a permit that was never taken.
            Thread.currentThread().interrupt();
            synchronized (this) {
                activeUpdates--;
            }
            return;
        }

        try {
            // Up to three attempts: a success returns at once, and an error not matched below
            // falls through to the next attempt.
            for (int attempt = 0; attempt < 3; attempt++) {
                if (executor.isShutdown()) {
                    return;
                }

                if (isProcessFinished()) {
                    Log.info(controller + (ControllerUtil.isLocal(controller) ? ": local process was finished" : ": remote process was finished"));
                    shutdown();
                    return;
                }
                try {
                    controller.runInAgent(() -> {
                        doUpdate(requestReasons);
                    });
                    return;
                }
                catch (Throwable t) {
                    Log.error(controller.toString(), t);
                    // Walks the cause chain. A VM error or an aborted EDT step shuts down and
                    // rethrows wrapped, and a changed process shuts down quietly.
                    for (Throwable cause = t; cause != null; cause = cause.getCause()) {
                        if (cause instanceof VirtualMachineError) {
                            shutdown();
                            throw new WrappedException(cause);
                        }
                        if (cause instanceof UpdateAbortedException) {
                            shutdown();
                            throw new WrappedException(cause);
                        }
                        if (cause instanceof ProfilerController.ProcessChangedException) {
                            shutdown();
                            return;
                        }
                    }
                }
            }
            // all attempts failed
            shutdown();
        }
        finally {
            // Runs on every exit after the permit was acquired, including the early returns and
            // rethrows.
            releaseUpdateSlot();
            synchronized (this) {
                activeUpdates--;
            }
        }
    }

    private void doUpdate(@NotNull final Set<? extends UpdateReason> requestReasons) {
        // Counts are copied before new data is read and later passed to db.loadTables on the event
        // dispatch thread.
        final int[] tableCounts = new int[SnapshotDatabase.CATEGORY_COUNT];
        myDb.copyTableCounts(tableCounts);
        final ArrayList<Updatable> updatables = UpdateListeners.collectUpdatables(component);
        final int expansions = UpdateListeners.combineFlags(updatables, requestReasons);
        // Flags from every updatable in the component tree are ORed onto DEFAULT_FLAGS, so
        // updatables can add tables but never drop default ones.
        final int flags = DEFAULT_FLAGS | expansions;
        controller.readFieldsMasked(flags, myDb);
        controller.initialize();

        myDb.defineTables();
        SwingUtils.invokeLater(new EdtTask() {
            @Override
            public void run() {
                UpdateListeners.prepareProfiling(myDb, tableCounts, requestReasons, updatables);
            }

            @Override
            public void onError(@NotNull final Throwable e) {
                // A failure in the EDT step stops the loop, disconnects the controller and throws
                // UpdateAbortedException.
                shutdown();
                throw new UpdateAbortedException(e);
            }
        });
    }

    /**
     * Check if the profiled Java process has terminated.
     *
     * @return Whether the profiled Java process has terminated.
     */
    private boolean isProcessFinished() {
        // A changed session counts as finished. A remote controller or a null marker list counts
        // as alive; otherwise the process is finished only if no marker carries the controller's
        // pid.
        if (controller.sessionChanged) {
            return true;
        }

        if (!ControllerUtil.isLocal(controller)) {
            // remote process, assume it's alive
            return false;
        }

        final AttachMarker[] processes = AttachMarker.readMarkers(1);
        if (processes == null) {
            return false;
        }

        for (final AttachMarker attachMarker : processes) {
            if (attachMarker.pid == controller.getPid()) {
                return false;
            }
        }

        return true;
    }
}
