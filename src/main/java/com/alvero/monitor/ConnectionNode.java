/*
 * Serves as the base of process-group nodes that belong to one saved remote connection. The node's
 * id is the connection's numeric id as text. A release opens the connection editor and a press
 * asks whether to remove the entry from the host store. Either action refreshes the host view when
 * the user confirms.
 */
package com.alvero.monitor;

import com.alvero.remote.error.ConnectionSettings;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;

public abstract class ConnectionNode extends ProcessGroup {
  final @NotNull ConnectionSettings connection;

  public ConnectionNode(final @NotNull ConnectionSettings connection, final @NotNull MonitorContext host) {
    super(host);

    this.connection = connection;
  }

  final @NotNull ConnectionSettings getConnection() {
    return connection;
  }

  @Override
  final @NotNull String getId() {
    // The group id is derived from the connection's integer id, for example 7 becomes "7".
    return Integer.toString(getConnection().getId());
  }

  void editConnection() {
    final ConnectionSettings oldConn = getConnection();

    // The editor is opened without an error, so no problem banner is shown.
    final ConnectionEditor editor = new ConnectionEditor(host.session, oldConn, (Throwable) null);
    editor.showEditTab();

    final boolean accepted = editor.showDialog("Edit Connection").isConfirmed();

    // Only a confirmed dialog triggers a refresh; the editor's onOk has already stored the
    // settings.
    if (accepted) {
      host.refresh();
    }
  }

  void removeConnection() {
    final ConnectionSettings oldConn = getConnection();

    // Option 0 is "Remove"; any other result, such as Cancel or closing the dialog, leaves the
    // store unchanged.
    if (0
        == MessageDialogs.showOption(
            "Remove \"" + oldConn.getName() + "\" from \"Monitor Applications\" table?",
            "Sample AppWatch 2021.6-b257",
            new String[] {"Remove", "Cancel"},
            0,
            MessageDialogs.getQuestionIcon())) {
      host.session.getRemoteHostStore().removeHost(oldConn);

      host.refresh();
    }
  }

  @Override
  public void onRelease(final @NotNull TreeTable table) {
    editConnection();
  }

  @Override
  public void onPress(final @NotNull TreeTable table) {
    removeConnection();
  }
}
