/*
 * Reports plain and prepared database statements that were closed from within a finalize() method.
 * configureView groups results by statement class, connection URL and prepared-statement SQL, and
 * shows the creation stack. collectItems runs the inherited finalizer scan once for each statement
 * table.
 */
package com.alvero.ak.p.b.statement;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class StatementFinalizerInspection extends SqlInspection {

    public StatementFinalizerInspection(@NotNull SessionComponent sessionComponent, @NotNull SnapshotDatabase db,
                                        @NotNull InspectionsPanel panel)
    {
        super(sessionComponent, "Statements closed in finalizer",
                "statements-closed-in-finalizer", db,
                panel);
    }

    @Override
    protected void configureView(BackTraceInspector view) {
        // One column covers both statement tables, so rows of either kind are grouped by the same
        // class trace.
        view.addTraces("Statement Class", "Class", "SQL.Prepared Statement",
                "SQL.Statement");
        view.addTraces("Connection URL", "Database", "SQL");
        view.addTraces("Prepared Statement SQL", "SQL", "SQL.Prepared Statement");
        view.addFrames("Statement Create Stack", "SQL.Statement",
                "SQL.Prepared Statement");
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find database statements which have been closed in their finalize() method.\n" +
                "\n" +
                "Possible problems: incorrect code; resource leak.\n" +
                "\n" +
                "Recommendation: analyze the code which handles statements and ensure that statement's close() " +
                "is explicitly called in finally block, or use the try-with-resources statement.";
    }

    @Override
    protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
        // The two scans add to the same list, plain statements first. No class filter is passed,
        // so a finalize() of any class counts.
        collectFinalizers("SQL.Statement", items);
        collectFinalizers("SQL.Prepared Statement", items);
    }
}
