/*
 * Reports sockets that were opened but never read from or written to. The view shows the same
 * address, class and open-stack columns as the other socket inspections. The rows are selected by
 * the inherited collectAcrossSubclasses over the "Socket" table.
 */
package com.alvero.ak.p.socket;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class SocketNotUsed extends SqlInspection {
	public SocketNotUsed(
			@NotNull SessionComponent session,
			@NotNull SnapshotDatabase profileDb,
			@NotNull InspectionsPanel inspectionsPanel) {
		super(session, "Socket connection opened but not used", "socket-connection-not-used", profileDb,
				inspectionsPanel);
	}

	@Override
	protected void configureView(BackTraceInspector backTraceInspector) {
		backTraceInspector.addTraces("Socket Address", "Address", "Socket");
		backTraceInspector.addTraces("Socket Class", "Class", "Socket");
		backTraceInspector.addFrames("Socket Open Stack", "Socket");
	}

	@NotNull
	@Override
	protected String getDescription() {
		return "Find socket connections which have been opened but no read/write operations have been performed.\n" +
				"Connected client sockets (java.net.Socket()) and sockets returned by ServerSocket.accept() are " +
				"tracked.\n\n" +
				"Possible problems: incorrect code.\n" +
				"\n" +
				"Recommendation: examine how the sockets are created and accessed.";
	}

	@Override
	protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
		// Only the table name is passed here, so which events count as use is decided entirely by
		// the base class.
		collectAcrossSubclasses("Socket", items);
	}
}
