/*
 * Flags threads that still carry a JVM-style default name, "Thread-N" or "pool-N-thread-M".
 * collectItems reads the "Name" column of the "Thread" table and passes a per-row predicate to the
 * inherited collectMatching. If the table is absent, or the column is missing or not a string
 * column, the list is left untouched.
 */
package com.alvero.ak.p.thread;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.StringColumn;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.StringUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class AnonymousThreads extends SqlInspection {
	public AnonymousThreads(
			@NotNull SessionComponent session,
			@NotNull SnapshotDatabase profileDb,
			@NotNull InspectionsPanel inspectionsPanel) {
		super(session, "Anonymous threads", "anonymous-threads", profileDb, inspectionsPanel);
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
		return "Find threads created with default name \"Thread-<running number>\" or " +
				"\"pool-<running number>-thread-<running number>\".\n" +
				"\n" +
				"Potential problems: difficult to maintain the application.\n" +
				"\n" +
				"Recommendation: explicitly specify thread name.";
	}

	@Override
	protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
		ProgressMonitor monitor = ProgressMonitor.getInstance();
		// Sets the progress indicator before the table scan.
		monitor.setStep(5);
		EventTable table = myDb.findTable("Thread");
		if (table != null) {
			Column column = table.getColumn("Name");
			if (column instanceof StringColumn) {
				//noinspection ConstantConditions
				collectMatching(table, items, row -> {
					String value = ((StringColumn) column).getStringValue(row);
					if (value == null) {
						return false;
					} else {
						// Splitting on "-" checks the shape of the name. "Thread-7" gives
						// ["Thread","7"] and matches. "pool-2-thread-3" gives four parts and
						// matches. "my-Thread-1" gives three parts and fails. "Thread-" gives just
						// ["Thread"], because split drops trailing empty strings, so it also
						// fails.
						String[] splitted = value.split("-");
						if (splitted.length == 2 && "Thread".equals(splitted[0]) && StringUtils.isNumber(splitted[1])) {
							return true;
						} else if (splitted.length == 4 &&
								"pool".equals(splitted[0]) && StringUtils.isNumber(splitted[1]) &&
								"thread".equals(splitted[2]) && StringUtils.isNumber(splitted[3])) {
							return true;
						} else {
							return false;
						}
					}
				});
			}
		}
	}
}
