/*
 * Settings page that edits an ordered list of intermediate SSH hosts and a flag for using the
 * tunnel. The hosts list is the single store. The table model reads it, the toolbar actions change
 * it and then reload the table, and the option fields show and write back the selected host.
 * loadFrom fills the list from stored settings. validate checks each host in order and writes the
 * flag and a new HostList into the settings only when every host passes. A host's authentication
 * is edited in AuthMethodDialog.
 */
package com.alvero.monitor;

import com.alvero.remote.Credentials;
import com.alvero.remote.HostList;
import com.alvero.util.HostPort;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.aa.sftp.SshTarget;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.ToolbarLayout;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.ui.Anchor;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.ActionButton;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.StyledText;
import com.alvero.ui.TextLabel;
import com.alvero.ui.TextStyles;
import com.alvero.util.StringUtils;

import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI panel for configuring SSH tunnel settings.
 * Allows users to specify hosts and authentication credentials.
 */
public class SshTunnelConfigPanel implements SettingsPage {
    /**
     * Card keys of cardPanel; the options form is shown only while a host is selected.
     */
    private static final String WITH_OPTIONS_CARD = "with-options";
    private static final String NO_OPTIONS_CARD = "no-options";
    private static final int GAP = Spacing.scale(1.0);

    /**
     * Position in this list gives each row's #n label and the order in which validate adds hosts
     * to the HostList.
     */
    @NotNull
    private final LinkedList<SshTarget> hosts = new LinkedList<>();
    @NotNull
    private final TreeTable<SshTarget> hostTable;
    @NotNull
    private final SessionComponent session;
    @NotNull
    private final HostTableModel hostModel;
    @NotNull
    private final JCheckBox useSshTunnelCheckBox;
    @NotNull
    private final JComponent rootPanel;
    @NotNull
    private final AbstractTabPane cardPanel;
    @NotNull
    private final JTextField hostField;
    @NotNull
    private final JTextField portField;
    @NotNull
    private final JTextField userField;

    /**
     * True while updateFieldsFromSelection writes the fields, so the text listeners do not write
     * those values back into the host.
     */
    private boolean updatingFields;

    public SshTunnelConfigPanel(@NotNull SessionComponent session) {
        this.session = session;
        hostModel = new HostTableModel();

        // --- Hosts table ---
        hostTable = new TreeTableBuilder<SshTarget>()
                .withSource(hostModel)
                .addColumn(new ColumnDefinition<SshTarget>(
                        "Name",
                        (a, b) -> 0,
                        new CellRendererBase<SshTarget>() {
                            @Override
                            protected void render(@NotNull CellContext<? extends SshTarget> ctx) {
                                SshTarget host = ctx.value;
                                // The index is looked up on each render, so the label follows
                                // moves. Example: the second host with user bob renders as #2
                                // bob@host:22.
                                int index = hosts.indexOf(host);
                                appendText("#" + (index + 1));
                                appendGap(Spacing.GAP_MEDIUM);
                                appendText(StringUtils.valueOrDefault(host.getAuthParams().getUser(), "<user>"));
                                appendText("@");
                                appendText(StringUtils.valueOrDefault(host.getHostPort().host, "<host>"));
                                appendText(":" + host.getHostPort().port);
                            }
                        }))
                .withName("No hosts specified")
                .setAutoSort(false)
                .withSettings(session.getSettingsRegistry(), "ssh-tunnel-hosts")
                .build();

        hostTable.getTreeTableHeader().setVisible(false);
        // Any selection change refills the fields and shows or hides the options card.
        new TableSelectionListener(hostTable) {
            protected void onHostSelected(@Nullable SshTarget selected) {
                updateFieldsFromSelection();
            }
            @Override
            protected void selectionChanged(@Nullable Object selection) {
                onHostSelected((SshTarget) selection);
            }
        };

        // --- Root layout ---
        GridBagPanelBuilder rootBuilder = new GridBagPanelBuilder(1);

        // Top section
        GridBagPanelBuilder topBuilder = new GridBagPanelBuilder(1);
        useSshTunnelCheckBox = SwingUtils.createCheckBox("Use SSH tunnel");
        topBuilder.addHorizontal(useSshTunnelCheckBox);
        SwingUtils.addLabelsForToggle(topBuilder, useSshTunnelCheckBox,
                new String[]{"SSH tunnel can be used if the remote host is not directly",
                "reachable from the local network."}
        );
        rootBuilder.add(topBuilder.createPanel()).setAnchor(Anchor.NORTHWEST);

        // Hosts section
        rootBuilder.add(SwingUtils.createSectionLabel("Intermediate hosts")).insets.top = Spacing.scale(1.0);
        GridBagPanelBuilder hostsBuilder = new GridBagPanelBuilder(2);
        TreeScrollPane scrollPane = new TreeScrollPane(hostTable);
        scrollPane.setPreferredSize(new Dimension(0, 0));
        StyledText emptyHint = new StyledText();
        emptyHint.append("Press ", TextStyles.PLAIN)
                .append("Add", TextStyles.EMPHASIS)
                .append(" to add new host", TextStyles.PLAIN);
        // The scroll pane's label carries the hint text shown when the table is empty.
        TextLabel emptyLabel = scrollPane.getLabel();
        emptyLabel.setFont(Fonts.getDefaultMonoFont());
        emptyLabel.setText(emptyHint);
        hostsBuilder.addHorizontal(scrollPane).setFill(Fill.BOTH);
        ActionGroup toolbar = new ActionGroup(
                new AddHostAction(),
                new RemoveHostAction(),
                new MoveUpAction(),
                new MoveDownAction()
        );
        hostsBuilder.add(new ToolbarLayout(toolbar, 1)).setWeightX(1)
                .setAnchor(11).insets.left = Spacing.scale(1.0);
        rootBuilder.addHorizontal(hostsBuilder.createPanel()).insets.top = Spacing.scale(1.0);

        // Options section
        GridBagPanelBuilder optionsBuilder = new GridBagPanelBuilder(1);
        optionsBuilder.add(SwingUtils.createSectionLabel("Options")).setGridWidth(4);

        GridBagPanelBuilder fieldsBuilder = new GridBagPanelBuilder(2);
        fieldsBuilder.addText("Host or IP address: ");
        GridBagPanelBuilder hostRowPanel = new GridBagPanelBuilder(3);
        hostField = SwingUtils.createTextField(5);
        hostRowPanel.addHorizontal(hostField);
        hostRowPanel.addText("SSH port: ").insets.left = Spacing.scale(1.0);
        portField = SwingUtils.createTextField(5);
        hostRowPanel.add(portField);
        fieldsBuilder.addHorizontal(hostRowPanel.createPanel());
        fieldsBuilder.addText("SSH user: ").setInsetBottom(GAP).setAnchor(Anchor.EAST);
        GridBagPanelBuilder userRowPanel = new GridBagPanelBuilder(3);
        userField = SwingUtils.createTextField(5);
        userRowPanel.addHorizontal(userField);
        PanelBuilder sshSettingsPanel = new PanelBuilder();
        sshSettingsPanel.addComponent(new ActionButton(
                "Authentication settings...", null, "Modify authentication settings",
                e -> editAuthSettings()
        ));
        userRowPanel.add(sshSettingsPanel).setInsetTop(Spacing.scale(1.0)).setGridWidth(2);
        fieldsBuilder.addHorizontal(userRowPanel.createPanel()).setInsetBottom(GAP);

        optionsBuilder.addHorizontal(fieldsBuilder.createPanel()).setInsetBottom(GAP);

        // Switching cards hides the form without removing it; the empty panel is shown while
        // nothing is selected.
        cardPanel = new AbstractTabPane();
        cardPanel.addCard(NO_OPTIONS_CARD, new JPanel());
        cardPanel.addCard(WITH_OPTIONS_CARD, optionsBuilder.createPanel());
        // Hidden at first because no host is selected yet.
        setOptionsVisible(false);

        rootBuilder.addHorizontal(cardPanel).setInsetBottom(GAP);
        rootBuilder.addVerticalSpacer();

        // Field listeners
        SwingUtils.onTextChange(hostField, this::applyFieldsToHost);
        SwingUtils.onTextChange(portField, this::applyFieldsToHost);
        SwingUtils.onTextChange(userField, this::applyFieldsToHost);

        rootPanel = rootBuilder.createPanel();
    }

    @Override
    public @NotNull String getTitle() {
        return "SSH Tunnel";
    }

    @Override
    public @NotNull JComponent getComponent() {
        return rootPanel;
    }

    /**
     * Writes the selected host's host, port and user into the fields with updatingFields set. The
     * three text listeners therefore run but return before changing the host, and finally clears
     * the flag even if a setter throws. The options card is then shown for a selection and hidden
     * without one.
     */
    void updateFieldsFromSelection() {
        SshTarget selected = hostTable.getSelectedObject();
        if (selected != null) {
            updatingFields = true;
            try {
                hostField.setText(selected.getHostPort().host);
                portField.setText(Integer.toString(selected.getHostPort().port));
                userField.setText(selected.getAuthParams().getUser());
            } finally {
                updatingFields = false;
            }
        }
        setOptionsVisible(selected != null);
    }

    private void setOptionsVisible(boolean visible) {
        cardPanel.showCard(visible ? WITH_OPTIONS_CARD : NO_OPTIONS_CARD);
    }

    /**
     * Reads all three fields and writes them to the selected host, then tells the model the node
     * changed so the row label redraws. Card visibility is set before the updatingFields check, so
     * it is also kept right while fields are loaded from the selection.
     */
    void applyFieldsToHost() {
        SshTarget selected = hostTable.getSelectedObject();
        if (selected == null) {
            setOptionsVisible(false);
            return;
        }
        String host = hostField.getText();
        String port = portField.getText();
        String user = userField.getText();
        setOptionsVisible(true);
        if (updatingFields) {
            return;
        }
        // A port that does not read as a number goes in as 0, which validate rejects.
        selected.setHostPort(new HostPort(host, StringUtils.parseIntOrDefault(port, 0)));
        selected.getAuthParams().setUser(user);
        hostModel.nodeChanged(selected);
    }

    /**
     * Opens the dialog on the selected host's params. Only a confirmed dialog replaces them, and
     * the fields are then refreshed from the host. try-with-resources closes the dialog either
     * way, which empties its secret fields.
     */
    void editAuthSettings() {
        SshTarget selected = hostTable.getSelectedObject();
        if (selected == null) {
            return;
        }
        try (AuthMethodDialog dialog = new AuthMethodDialog(selected.getAuthParams(), session)) {
            if (dialog.showDialog("Authentication Settings").isConfirmed()) {
                selected.setAuthParams(dialog.getCredentials());
                updateFieldsFromSelection();
            }
        }
    }

    /**
     * Each stored host is rebuilt from a new HostPort and the result of copyParams, rather than
     * reusing the stored SshTarget.
     */
    @Override
    public void loadFrom(@NotNull ConnectionSettings settings) {
        useSshTunnelCheckBox.setSelected(settings.isEnabled());
        HostList hostList = settings.getHostList();
        if (hostList != null) {
            for (SshTarget ht : hostList.getHosts()) {
                HostPort hostPort = ht.getHostPort();
                hosts.add(new SshTarget(
                        new HostPort(hostPort.host, hostPort.port),
                        ht.getAuthParams().copyParams()
                ));
            }
        }
        // The table reads the list through HostTableModel, so it is reset and refreshed after the
        // list changes.
        hostTable.clearModel();
        SwingUtils.refreshTable(hostTable);
    }

    /**
     * Checks hosts in list order and stops at the first failure. It selects that host's row and
     * returns an error tied to the field to fix, leaving the settings untouched. Example: if host
     * #2 has port 0, host #1 passes, row index 1 is selected, and the error names host #2 and
     * portField. When all hosts pass, the flag and a HostList of every host in order go into the
     * settings; an empty list also passes.
     */
    @Override
    @Nullable
    public ValidationError validate(@NotNull ConnectionSettings settings) {
        HostList hostList = new HostList();
        for (int i = 0; i < hosts.size(); i++) {
            SshTarget ht = hosts.get(i);
            if (ht.getHostPort().host.isEmpty()) {
                // Selects and scrolls to this row so the fields show the failing host; the host
                // stays in the list.
                removeHostAt(i);
                return new ValidationError("SSH tunnel host #" + (i + 1) + ": host is not specified", hostField);
            }
            if (ht.getHostPort().getPort() == 0) {
                removeHostAt(i);
                return new ValidationError("SSH tunnel host #" + (i + 1) + ": port is invalid", portField);
            }
            if (ht.getAuthParams().getUser().isEmpty()) {
                removeHostAt(i);
                return new ValidationError("SSH tunnel host #" + (i + 1) + ": user is not specified", userField);
            }
            hostList.add(ht);
        }
        settings.setEnabled(useSshTunnelCheckBox.isSelected());
        settings.setHostList(hostList);
        return null;
    }

    /**
     * Does nothing for an index outside the list. Otherwise it selects that row, scrolls it into
     * view and refreshes the fields, leaving the list as it is.
     */
    void removeHostAt(int index) {
        if (index < 0 || index >= hosts.size()) {
            return;
        }
        hostTable.selectRow(index);
        SwingUtils.scrollToSelection(hostTable);
        updateFieldsFromSelection();
    }

    /**
     * getElements returns a fresh array built from hosts, so the table sees list changes when it
     * reloads, as after clearModel.
     */
    private final class HostTableModel extends TreeModel2 {
        public HostTableModel() {
            super(new SshTarget[0]);
        }

        protected @NotNull SshTarget[] getHostArray() {
            return hosts.toArray(new SshTarget[0]);
        }

        @Override
        @NotNull
        protected Object[] getElements() {
            return getHostArray();
        }
    }

    private final class AddHostAction extends ToolbarAction {
        public AddHostAction() {
            setText2("Add{A}");
        }

        @Override
        public void perform(@NotNull DataContext context) {
            // A new host starts with an empty host name, port 22, and password Credentials with an
            // empty user and password. validate rejects it until the host and user are filled in.
            SshTarget newHost = new SshTarget(
                    new HostPort("", 22),
                    new Credentials("", new byte[0])
            );
            // Appended at the end, then selected so the fields show it for editing.
            hosts.add(newHost);
            hostTable.clearModel();
            hostTable.selectObject(newHost);
            SwingUtils.refreshTable(hostTable);
            updateFieldsFromSelection();
        }
    }

    private final class RemoveHostAction extends ToolbarAction {
        public RemoveHostAction() {
            setText2("Remove{R}");
        }

        @Override
        public void perform(@NotNull DataContext context) {
            // requireSelectedObject expects a selection, which prepare ensures by disabling the
            // action when there is none.
            SshTarget selected = hostTable.requireSelectedObject();
            hosts.remove(selected);
            // The old row index is reused so the next host takes the removed one's place. Example:
            // removing row 1 of three selects the host that was row 2.
            int selectedRow = hostTable.getSelectedRow();
            hostTable.clearModel();
            SwingUtils.selectRow(hostTable, selectedRow);
            SwingUtils.refreshTable(hostTable);
            updateFieldsFromSelection();
        }

        @Override
        public void prepare(@NotNull DataContext context) {
            setEnabled(hostTable.getSelectedObject() != null);
        }
    }

    private final class MoveUpAction extends ToolbarAction {
        public MoveUpAction() {
            setText2("Up{U}");
        }

        @Override
        public void perform(@NotNull DataContext context) {
            SshTarget selected = hostTable.requireSelectedObject();
            // Moves the host one place earlier by removing it and reinserting it. Example: index 2
            // of [A, B, C] gives [A, C, B], and C stays selected.
            int index = hosts.indexOf(selected);
            if (index > 0) {
                hosts.remove(index);
                hosts.add(index - 1, selected);
                hostTable.clearModel();
                hostTable.selectObject(selected);
                SwingUtils.refreshTable(hostTable);
                updateFieldsFromSelection();
            }
        }

        @Override
        public void prepare(@NotNull DataContext context) {
            SshTarget selected = hostTable.getSelectedObject();
            // Disabled with no selection or for the first host.
            if (selected == null || hosts.indexOf(selected) <= 0) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
        }
    }

    private final class MoveDownAction extends ToolbarAction {
        public MoveDownAction() {
            setText2("Down{D}");
        }

        @Override
        public void perform(@NotNull DataContext context) {
            SshTarget selected = hostTable.requireSelectedObject();
            // Example: index 0 of [A, B, C] gives [B, A, C], and A stays selected; the last host
            // is left in place.
            int index = hosts.indexOf(selected);
            if (index < hosts.size() - 1) {
                hosts.remove(index);
                hosts.add(index + 1, selected);
                hostTable.clearModel();
                hostTable.selectObject(selected);
                SwingUtils.refreshTable(hostTable);
                updateFieldsFromSelection();
            }
        }

        @Override
        public void prepare(@NotNull DataContext context) {
            SshTarget selected = hostTable.getSelectedObject();
            // Disabled with no selection, or when the index is size - 1 or above, as for the last
            // host.
            if (selected == null || hosts.indexOf(selected) >= hosts.size() - 1) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
        }
    }
}
