/*
 * Reports database connections that were closed from within a finalize() method, for display in a
 * back-trace view. The view groups results by connection URL and connection class of the SQL table
 * and shows the stack at open. Collection is handed entirely to the inherited finalizer scan.
 */
package com.alvero.ak.p.b.statement;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class ConnectionFinalizerInspection extends SqlInspection {

    public ConnectionFinalizerInspection(@NotNull SessionComponent sessionComponent, @NotNull SnapshotDatabase db,
                                         @NotNull InspectionsPanel panel)
    {
        super(sessionComponent, "Connections closed in finalizer",
                "connections-closed-in-finalizer", db,
                panel);
    }

    @Override
    protected void configureView(BackTraceInspector view) {
        view.addTraces("Connection URL", "Database", "SQL");
        view.addTraces("Connection Class", "Class", "SQL");
        view.addFrames("Connection Open Stack", "SQL");
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find database connections which have been closed in their finalize() method.\n" +
                "\n" +
                "Possible problems: incorrect code; resource leak.\n" +
                "\n" +
                "Recommendation: analyze the code which handles connections and ensure that connection's close() " +
                        "is explicitly called in finally block, or use the try-with-resources statement.";
    }

    @Override
    protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
        // No class names are passed, so a finalize() frame of any class counts, and each matching
        // Close event of a row in the SQL table yields one item.
        collectFinalizers("SQL", items);
    }
}
