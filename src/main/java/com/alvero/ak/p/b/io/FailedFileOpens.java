/*
 * Lists file resources whose recorded open event carries an exception. The constructor gives the
 * superclass a title and an id string, and configureView sets up columns and a stack view over the
 * "File" kind. collectItems walks each file resource paired with its "Open" event and keeps only
 * the failed ones.
 */
package com.alvero.ak.p.b.io;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.ResourceVisitor;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class FailedFileOpens extends SqlInspection {
  public FailedFileOpens(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull InspectionsPanel inspectionsPanel) {
    super(session, "Files failed to open", "files-failed-to-open", db, inspectionsPanel);
  }

  @Override
  protected void configureView(BackTraceInspector view) {
    view.addTraces("File Path", "Path", "File");
    // This column reads from "File.Open", the same kind and event pair the visitor below walks, so
    // the exception text belongs to the open event and not the file row.
    view.addTraces("Open Exception", "exception_str", "File.Open");
    view.addTraces("File Class", "Class", "File");
    view.addFrames("File Open Stack", "File");
  }

  @NotNull
  @Override
  protected String getDescription() {
    return "Find file streams and random access files which failed to open.\n\n" +
        "Possible problems: in general, not necessarily a problem. However, this information can be helpful " +
        "to understand application logic.";
  }

  @Override
  protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
    new ResourceVisitor(myDb, "File", "Open") {
      @Override
      protected void visitResource(@NotNull EventTable table, @NotNull EventTable callerTable, int row, int callerRow) {
        // keep the file only if its open event recorded an exception
        if (callerTable.hasException(callerRow)) {
          items.add(new InstanceItem(table, row));
        }
      }
    };
  }
}
