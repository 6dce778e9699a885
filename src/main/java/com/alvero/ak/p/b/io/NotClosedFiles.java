/*
 * Reports file resources not closed so far, leaving out the three standard streams. collectItems
 * gathers candidates from collectUnclosedResources into a private list. It then copies across only
 * those whose exception-column string is not a standard-stream marker.
 */
package com.alvero.ak.p.b.io;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.StringColumn;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class NotClosedFiles extends SqlInspection {
  public NotClosedFiles(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull InspectionsPanel inspectionsPanel) {
    super(session, "Not closed files", "files-not-closed", db, inspectionsPanel);
  }

  @Override
  protected void configureView(BackTraceInspector view) {
    view.addTraces("File Path", "Path", "File");
    view.addTraces("File Class", "Class", "File");
    view.addFrames("File Open Stack", "File");
  }

  @NotNull
  @Override
  protected String getDescription() {
    return "Find file streams and random access files which have not been closed so far.\n\n" +
        "Possible problems: incorrect code; resource leak.\n\n" +
        "Recommendation: analyze the code which creates the file objects and ensure that close() is " +
        "explicitly called in finally block, or use the try-with-resources statement.";
  }

  @Override
  protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
    // Using a separate list leaves anything already in items untouched, so only the survivors of
    // the filter are appended.
    ArrayList<InspectionItem> allItems = new ArrayList<>();
    collectUnclosedResources("File", allItems);

    // skip the standard input, output and error streams
    for(InspectionItem item : allItems) {
      boolean filterOut = false;

      StringColumn exceptionColumn = item.requireResource().table.getExceptionColumn();
      // If the table has no exception column there is nothing to compare, so every item from that
      // table is kept.
      if (exceptionColumn != null) {
        // A missing value becomes the empty string, which matches no marker, so that row is kept.
        // The comparison is exact: a row holding "<System.out>" is dropped, while "/tmp/a.txt" is
        // kept.
        String path = exceptionColumn.getStringOr(item.requireResource().myRow, "");
        if (path.equals("<System.in>") || path.equals("<System.out>") || path.equals("<System.err>")) {
          filterOut = true;
        }
      }

      if (!filterOut) {
        items.add(item);
      }
    }
  }
}
