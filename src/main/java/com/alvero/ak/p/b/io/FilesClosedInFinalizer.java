/*
 * Flags file objects that were closed from their finalizer rather than explicitly. It uses the
 * same column layout as the other file inspections and hands the whole search to the inherited
 * collectFinalizers, scoped to the "File" kind.
 */
package com.alvero.ak.p.b.io;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class FilesClosedInFinalizer extends SqlInspection {
  public FilesClosedInFinalizer(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull InspectionsPanel inspectionsPanel) {
    super(session, "Files closed in finalizer", "files-closed-in-finalizer", db, inspectionsPanel);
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
    return "Find file streams and random access files which have been closed in their finalize() method.\n\n" +
        "Possible problems: incorrect code; resource leak.\n\n" +
        "Recommendation: analyze the code which creates the file objects and ensure that close() is " +
        "explicitly called in finally block, or use the try-with-resources statement.";
  }

  @Override
  protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
    // The names come from getName() on the JDK classes, so they are fully qualified, such as
    // java.io.FileInputStream. Only these three class names are passed as filters, so adding a
    // file type means adding its class here.
    collectFinalizers(
      "File", items, FileInputStream.class.getName(), FileOutputStream.class.getName(),
      RandomAccessFile.class.getName()
    );
  }
}
