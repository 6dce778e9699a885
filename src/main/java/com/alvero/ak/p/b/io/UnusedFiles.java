/*
 * Reports file resources described as opened but never read or written. The view shows the path,
 * class and open stack, and the search is delegated to the inherited collectAcrossSubclasses for
 * the "File" kind.
 */
package com.alvero.ak.p.b.io;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class UnusedFiles extends SqlInspection {
  public UnusedFiles(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull InspectionsPanel inspectionsPanel) {
    super(session, "Files opened but not used", "files-not-used", db, inspectionsPanel);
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
    return "Find file streams and random access files which have been opened but no read/write operations have been performed.\n\n" +
        "Possible problems: incorrect code.\n\n" +
        "Recommendation: examine how the file objects are created and accessed.";
  }

  @Override
  protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
    // Results go into items with no further filtering, so the standard streams that NotClosedFiles
    // skips are not skipped here.
    collectAcrossSubclasses("File", items);
  }
}
