/*
 * Sets the empty-table message of a live tree table from the profiler agent's state. With a
 * connected controller whose cached status shows no profiling mode, it asks the user to start CPU
 * profiling; any other mode gets the message about waiting for agent data. Without a controller or
 * a connection, the text is left as it was.
 */
package com.alvero.liveview;

import com.alvero.ak.table.TreeTable;
import com.alvero.controller.ProfilerController;
import com.alvero.snapshot2.ProfilingMode;
import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;

public class LiveViewMessages {
    @NotNull
    public static final String MSG_CPU_STARTED = "Results will appear automatically when CPU profiling is started";
    @NotNull
    public static final String MSG_AGENT_DATA = "Results will appear automatically when data is loaded from profiler agent";

    public static void applyHint(@NotNull SnapshotDatabase myDb, @NotNull TreeTable<?> selection) {
        if (myDb == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (selection == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        final ProfilerController controller = myDb.getController();
        if (controller != null && controller.isConnected()) {
            if (ProfilingMode.fromFlags(controller.getCachedStatus()).isNone()) {
                selection.setEmptyText("Results will appear automatically when CPU profiling is started");
            }
            else {
                selection.setEmptyText("Results will appear automatically when data is loaded from profiler agent");
            }
        }
    }
}
