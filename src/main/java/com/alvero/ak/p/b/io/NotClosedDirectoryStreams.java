/*
 * Reports directory streams not closed so far. The view shows the directory, the stream class and
 * the open stack, and the search itself is delegated to the inherited collectUnclosedResources on
 * the "Directory Stream" kind.
 */
package com.alvero.ak.p.b.io;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class NotClosedDirectoryStreams extends SqlInspection {
  public NotClosedDirectoryStreams(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull InspectionsPanel inspectionsPanel) {
    super(session, "Not closed directory streams", "directory-streams-not-closed", db, inspectionsPanel);
  }

  @Override
  protected void configureView(BackTraceInspector view) {
    // All three views here read the same "Directory Stream" kind that collectItems queries, so
    // renaming the kind means changing it in both places.
    view.addTraces("Directory", "Path", "Directory Stream");
    view.addTraces("Stream Class", "Class", "Directory Stream");
    view.addFrames("Stream Open Stack", "Directory Stream");
  }

  @NotNull
  @Override
  protected String getDescription() {
    return "Find directory streams which have not been closed so far.\n\n" +
        "Possible problems: incorrect code; resource leak.\n\n" +
        "Recommendation: analyze the code which creates the directory streams and ensure that close() is " +
        "explicitly called in finally block, or use the try-with-resources statement.";
  }

  @Override
  protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
    // Results are appended straight into the caller's list; unlike NotClosedFiles, nothing is
    // filtered out afterwards.
    collectUnclosedResources("Directory Stream", items);
  }
}
