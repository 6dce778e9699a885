/*
 * Reports sockets that are still open in the snapshot. The view setup matches the other socket
 * inspections: address, class and open-stack columns on the "Socket" table. All of the matching is
 * done by the inherited collectUnclosedResources.
 */
package com.alvero.ak.p.socket;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class SocketNotClosed extends SqlInspection {
	public SocketNotClosed(
			@NotNull SessionComponent session,
			@NotNull SnapshotDatabase profileDb,
			@NotNull InspectionsPanel inspectionsPanel) {
		super(session, "Not closed socket connections", "socket-connection-not-closed", profileDb, inspectionsPanel);
	}

	@Override
	protected void configureView(BackTraceInspector backTraceInspector) {
		// These columns are the same three as in the other socket inspections, so results from
		// each inspection look alike in the view.
		backTraceInspector.addTraces("Socket Address", "Address", "Socket");
		backTraceInspector.addTraces("Socket Class", "Class", "Socket");
		backTraceInspector.addFrames("Socket Open Stack", "Socket");
	}

	@NotNull
	@Override
	protected String getDescription() {
		return "Find socket connections which have not been closed so far.\n" +
				"Connected client sockets (java.net.Socket()) and sockets returned by ServerSocket.accept() are tracked.\n" +
				"\n" +
				"Possible problems: incorrect code; resource leak.\n" +
				"\n" +
				"Recommendation: analyze the code which creates the sockets\n" +
				"and ensure that close() is explicitly called in finally block, or use the try-with-resources statement.";
	}

	@Override
	protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
		// No filtering follows the inherited call, so every unclosed socket it finds is reported,
		// system or not.
		collectUnclosedResources("Socket", items);
	}
}
