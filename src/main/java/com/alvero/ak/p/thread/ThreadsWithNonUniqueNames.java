/*
 * Groups threads that share a name and reports one item per shared name. collectItems makes two
 * passes over the "Thread" table through collectMatching. The first pass counts rows per name. The
 * second pass collects the rows whose name count is above one. Both predicates return false, so
 * collectMatching acts only as a row iterator and its throwaway lists stay empty. Each resulting
 * ThreadNameGroup carries the name that the extra text column displays.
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
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.ui.ProgressMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class ThreadsWithNonUniqueNames extends SqlInspection {
	/**
	 * The trace column and the text column share this caption, so both appear under one heading.
	 */
	private static final String THREAD_NAME_COLUMN = "Thread Name";

	public ThreadsWithNonUniqueNames(
			@NotNull SessionComponent session,
			@NotNull SnapshotDatabase profileDb,
			@NotNull InspectionsPanel inspectionsPanel) {
		super(session, "Threads with non-unique names", "threads-with-non-unique-names", profileDb, inspectionsPanel);
	}

	@Override
	protected void configureView(BackTraceInspector backTraceInspector) {
		backTraceInspector.addTraces(THREAD_NAME_COLUMN, "Name", "Thread");
		// Group rows show their shared name; individual instance rows get null.
		backTraceInspector.addTextColumn(THREAD_NAME_COLUMN, item -> {
			if (item instanceof ThreadNameGroup) {
				return ((ThreadNameGroup) item).name;
			} else {
				return null;
			}
		});
		backTraceInspector.addTraces("Thread Class", "Class", "Thread");
		backTraceInspector.addFrame("Thread Creation Stack", "Thread.Create");
	}

	@NotNull
	@Override
	protected String getDescription() {
		return "Find threads with non-unique names.\n" +
				"\n" +
				"Potential problems: difficult to maintain the application.\n" +
				"\n" +
				"Recommendation: ensure each thread gets unique name.";
	}

	@Override
	protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
		ProgressMonitor monitor = ProgressMonitor.getInstance();
		monitor.setStep(5);
		EventTable table = myDb.findTable("Thread");
		if (table == null) {
			return;
		}
		Column column = table.getColumn("Name");
		if (!(column instanceof StringColumn)) {
			return;
		}

		StringColumn stringColumn = (StringColumn) column;
		// add(name, 1) serves as a per-name counter, so get returns how many rows carry that name.
		// Rows without a name are counted together under "".
		IdentityMap names = new IdentityMap();
		collectMatching(table, new ArrayList<>(), row -> {
			names.add(stringColumn.getStringOr(row, ""), 1);
			return false;
		});
		// The progress indicator advances between the counting pass and the grouping pass.
		monitor.setStep(50);
		HashMap<String, ArrayList<InstanceItem>> name2ThreadsList = new HashMap<>();
		collectMatching(table, new ArrayList<>(), row -> {
			String name = stringColumn.getStringOr(row, "");
			// For example, names A, A, B give counts A=2 and B=1, so only the two A rows enter the
			// map.
			if (names.get(name) > 1) {
				name2ThreadsList.computeIfAbsent(name, threadName -> new ArrayList<>()).add(new InstanceItem(table, row));
			}
			return false;
		});
		// HashMap iteration gives no fixed order, so groups may be listed in any order.
		for (Map.Entry<String, ArrayList<InstanceItem>> entry : name2ThreadsList.entrySet()) {
			items.add(new ThreadNameGroup(entry.getKey(), entry.getValue().toArray(new InstanceItem[0])));
		}
	}

	/**
	 * A group item holding every thread instance that shares one name; the name is kept for the
	 * text column in configureView.
	 */
	static class ThreadNameGroup extends ItemGroup {
		final String name;

		public ThreadNameGroup(String name, InstanceItem[] instanceItems) {
			super(instanceItems);
			this.name = name;
		}
	}
}
