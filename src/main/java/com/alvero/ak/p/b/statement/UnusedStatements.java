/*
 * Reports statements and prepared statements described as created but never used for a query. It
 * uses the same column layout as NotClosedStatements, with the inherited collectAcrossSubclasses
 * search run once for each kind.
 */
package com.alvero.ak.p.b.statement;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class UnusedStatements extends SqlInspection {
  public UnusedStatements(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull InspectionsPanel inspectionsPanel) {
    super(session, "Statements opened but not used", "statement-not-used", db, inspectionsPanel);
  }

  @Override
  protected void configureView(BackTraceInspector view) {
    view.addTraces("Statement Class", "Class", "SQL.Prepared Statement", "SQL.Statement");
    // The connection URL is read from the "SQL" kind rather than from either statement kind, while
    // the SQL text exists only for "SQL.Prepared Statement".
    view.addTraces("Connection URL", "Database", "SQL");
    view.addTraces("Prepared Statement SQL", "SQL", "SQL.Prepared Statement");
    view.addFrames("Statement Create Stack", "SQL.Statement", "SQL.Prepared Statement");
  }

  @NotNull
  @Override
  protected String getDescription() {
    return "Find statements which have been opened but no query operations have been performed.\n\n" +
        "Possible problems: incorrect code.\n\n" +
        "Recommendation: examine how the statements are created and accessed.";
  }

  @Override
  protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
    // Call order sets result order: plain statements are appended first, then prepared ones, and
    // nothing here deduplicates them.
    collectAcrossSubclasses("SQL.Statement", items);
    collectAcrossSubclasses("SQL.Prepared Statement", items);
  }
}
