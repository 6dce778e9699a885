/*
 * Reports sockets whose close happened inside a finalizer, using the machinery inherited from
 * SqlInspection. configureView adds the socket address, socket class and open-stack columns to the
 * back-trace view. collectItems hands the item gathering to the inherited collectFinalizers for
 * the "Socket" table.
 */
package com.alvero.ak.p.socket;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class SocketClosedInFinalizer extends SqlInspection {
	public SocketClosedInFinalizer(
			@NotNull SessionComponent session,
			@NotNull SnapshotDatabase profileDb,
			@NotNull InspectionsPanel inspectionsPanel) {
		super(session, "Socket connection closed in finalizer", "socket-connection-closed-in-finalizer", profileDb,
				inspectionsPanel);
	}

	@Override
	protected void configureView(BackTraceInspector backTraceInspector) {
		// The third argument, "Socket", is the same table name that collectItems passes on, so the
		// view columns read from the table the items come from.
		backTraceInspector.addTraces("Socket Address", "Address", "Socket");
		backTraceInspector.addTraces("Socket Class", "Class", "Socket");
		backTraceInspector.addFrames("Socket Open Stack", "Socket");
	}

	@NotNull
	@Override
	protected String getDescription() {
		return "Find socket connections which have been closed in their finalize() method.\n" +
				"Connected client sockets (java.net.Socket()) and sockets returned by ServerSocket.accept() are tracked.\n" +
				"\n" +
				"Possible problems: incorrect code; resource leak.\n" +
				"\n" +
				"Recommendation: analyze the code which creates the sockets and ensure that close() is explicitly called in finally block, or use the try-with-resources statement.";
	}

	@Override
	protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
		// Both the classic java.net.Socket class and the NIO channel implementation class are
		// named, so finalizers of either kind are considered.
		collectFinalizers("Socket", items, "java.net.Socket", "sun.nio.ch.SocketChannelImpl");
	}
}
