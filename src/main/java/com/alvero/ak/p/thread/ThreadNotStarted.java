/*
 * Reports threads that were created but never started. The inherited collectUnclosed pairs the
 * Create and Start events of the "Thread" table. The results are then pruned of well-known JVM and
 * tool threads by name. The view adds name, class and creation-stack columns.
 */
package com.alvero.ak.p.thread;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.StringColumn;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class ThreadNotStarted extends SqlInspection {
	public ThreadNotStarted(
			@NotNull SessionComponent session,
			@NotNull SnapshotDatabase profileDb,
			@NotNull InspectionsPanel inspectionsPanel) {
		super(session, "Threads created but not started", "thread-not-started", profileDb, inspectionsPanel);
	}

	@Override
	protected void configureView(BackTraceInspector backTraceInspector) {
		backTraceInspector.addTraces("Thread Name", "Name", "Thread");
		backTraceInspector.addTraces("Thread Class", "Class", "Thread");
		backTraceInspector.addFrame("Thread Creation Stack", "Thread.Create");
	}

	@NotNull
	@Override
	protected String getDescription() {
		return "Find threads which have been created but have not been started.\n" +
				"\n" +
				"Potential problems: design flaw; resource waste.\n" +
				"\n" +
				"Recommendation: do not call thread constructor until it is decided that the thread will certainly be started.\n" +
				"\n" +
				"Note: a false alarm is possible for (a) threads started in native code and (b) threads added as shutdown hooks.";
	}

	@Override
	protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
		// The creation-stack frame set up in configureView reads the same Thread.Create event that
		// is paired here.
		collectUnclosed("Thread", "Create", "Start", items);
		// remove known system threads
		for (int i = 0, size = items.size(); i < size; i++) {
			Row row = items.get(i).requireResource();
			// The thread name comes from the table's exception column. If that column is null, the
			// item is kept.
			StringColumn nameColumn = row.table.getExceptionColumn();
			if (nameColumn != null) {
				// A missing name becomes "", which matches no entry below, so that item is kept.
				String name = nameColumn.getStringOr(row.myRow, "");
				// Most names must match exactly. Compiler threads are matched by prefix because of
				// their numeric suffix, as in "C2 CompilerThread0".
				if (name.equals("Signal Dispatcher") ||
						name.equals("Attach Listener") ||
						name.equals("Service Thread") ||
						name.equals("DestroyJavaVM") ||
						name.equals("Finalizer thread") ||
						name.equals("Monitor Ctrl-Break") ||
						name.equals("YJP-Process-Exit-Listener") ||
						name.startsWith("C1 CompilerThread") ||
						name.startsWith("C2 CompilerThread")) {
					items.remove(i);
					i--;
					size--;
				}
			}
		}
	}
}
