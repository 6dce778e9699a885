/*
 * Reports database statements and prepared statements not closed so far. It runs the inherited
 * unclosed-resource search once for each kind and appends both results to one list. The view
 * columns are shared between the two kinds where possible.
 */
package com.alvero.ak.p.b.statement;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class NotClosedStatements extends SqlInspection {
  public NotClosedStatements(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull InspectionsPanel inspectionsPanel) {
    super(session, "Not closed statements", "statements-not-closed", db, inspectionsPanel);
  }

  @Override
  protected void configureView(BackTraceInspector view) {
    // This column and the stack view cover both statement kinds. The SQL text column reads only
    // prepared statements, and the connection URL comes from the separate "SQL" kind.
    view.addTraces("Statement Class", "Class", "SQL.Prepared Statement", "SQL.Statement");
    view.addTraces("Connection URL", "Database", "SQL");
    view.addTraces("Prepared Statement SQL", "SQL", "SQL.Prepared Statement");
    view.addFrames("Statement Create Stack", "SQL.Statement", "SQL.Prepared Statement");
  }

  @NotNull
  @Override
  protected String getDescription() {
    return "Find database statements which have not been closed so far.\n\n" +
        "Possible problems: incorrect code; resource leak.\n\n" +
        "Recommendation: analyze the code which handles statements and " +
        "ensure that statement's close() is explicitly called in finally block, or use the try-with-resources statement.";
  }

  @Override
  protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
    // Both calls append to the same list, so plain statements come before prepared ones in the
    // result. Nothing here merges or deduplicates the two searches.
    collectUnclosedResources("SQL.Statement", items);
    collectUnclosedResources("SQL.Prepared Statement", items);
  }
}
