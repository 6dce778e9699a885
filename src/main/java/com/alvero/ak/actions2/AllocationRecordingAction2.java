/*
 * Toolbar item whose popup captures a memory snapshot from the connected session. The popup holds
 * a checkbox to keep allocation recording running, two radio buttons choosing the snapshot format,
 * and a name panel. perform reads these, starts the capture with a flag word built from the format
 * choice, and then, in the session context, stops allocation recording if a status bit in the
 * tested mask is set and the checkbox is cleared. prepare enables the item only while the session
 * is connected.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.SwingUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

final class AllocationRecordingAction2 extends PopupToolItem {
  public AllocationRecordingAction2(final @NotNull ToolbarPanel toolbar) {
    super(toolbar);
    setIcon(getIcons().memoryIcon);
  }

  @Override
  @NotNull
  public CapturePanel createPopup() {
    return newPanel();
  }

  @Override
  public void perform(final @NotNull DataContext context) {
    // The cast holds because createPopup returns the panel built by newPanel, an
    // AllocationRecordingPanel.
    final AllocationRecordingPanel dialog = (AllocationRecordingPanel) getPopup();
    // Base value 1; bit 0x10 is ORed in only for the HPROF choice, so flags is 1 for the default
    // format and 0x11 for HPROF.
    long flags = 1L;
    if (dialog.hprofFormatButton.isSelected()) {
      flags |= 0x10L;
    }

    CapturePanel.captureSnapshot(
      session,
      flags,
      dialog.namePanel.getFileName(),
      toolbar.getDatabase().getNameResolver(),
      toolbar.application
    );

    // The status is read when this task runs in the session, after captureSnapshot has been
    // called, not when perform was invoked.
    runInSession(() -> {
      if ((session.getStatus() & 0x6002L) != 0
        && !dialog.continueRecording.isSelected()
      ) {
        session.stopAllocationRecording();
      }
    });
  }

  @NotNull
  public AllocationRecordingPanel newPanel() {
    return new AllocationRecordingPanel(toolbar);
  }

  @Override
  public void prepare(final @NotNull DataContext context) {
    setEnabled(session.isConnected());
  }

  static final class AllocationRecordingPanel extends CapturePanel {
    @NotNull
    private final JCheckBox continueRecording;
    @NotNull
    private final JRadioButton ypFormatButton;
    @NotNull
    private final JRadioButton hprofFormatButton;
    @NotNull
    private final SnapshotNamePanel namePanel;

    public AllocationRecordingPanel(@NotNull ToolbarPanel toolbar) {
      super(toolbar);
      var panelBuilder = new PanelBuilder();
      var panel = new LabeledField(
        toolbar.application.getIcons(),
        "Capture Memory Snapshot",
        panelBuilder,
        HelpTopics.AgentTopics.MEMORY_SNAPSHOTS
      );
      panelBuilder.addLine(
        "Memory snapshot represents the state of all objects in the Java heap.\n\n"
          + "Capture the snapshot to find memory leaks or learn what objects retain the memory."
      );
      panelBuilder.addGap();
      var panelComponent = new JPanel(new GridBagLayout());
      panelBuilder.addComponent(panelComponent);
      {
        continueRecording = SwingUtils.createCheckBox("Continue allocation recording after capturing the snapshot");
        panelComponent.add(
          continueRecording,
          new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.NORTHWEST, Fill.NONE, new Insets(0, 0, 0, 10))
        );

        ypFormatButton = SwingUtils.createRadioButton("Capture snapshot in Acme Analyzer format");
        hprofFormatButton = SwingUtils.createRadioButton(
          "Capture snapshot in HPROF format via JVM built-in dumper (Oracle JDK, OpenJDK HotSpot)"
        );

        // The group makes the two format buttons mutually exclusive, and the default format is
        // preselected, so perform always finds one of them chosen.
        var group = new ButtonGroup();
        group.add(ypFormatButton);
        group.add(hprofFormatButton);
        ypFormatButton.setSelected(true);
        panelComponent.add(
          ypFormatButton,
          new GridConstraints(0, 2, 1, 1, 0.0, 0.0, Anchor.NORTHWEST, Fill.NONE, new Insets(10, 0, 0, 10))
        );
        panelComponent.add(
          hprofFormatButton,
          new GridConstraints(0, 3, 1, 1, 0.0, 0.0, Anchor.NORTHWEST, Fill.NONE, new Insets(0, 0, 0, 10))
        );

        // Both the name panel and the checkbox are read later in perform through the popup fields.
        namePanel = new SnapshotNamePanel(context.application, toolbar.getSession());
        panelComponent.add(
          namePanel,
          new GridConstraints(0, 6, 1, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.BOTH, new Insets(15, 0, 0, 10))
        );
      }
      add(panel);
    }

    @Override
    protected void refreshContents() {
      // 24578 is the same number as the 0x6002 mask that perform tests against the session status,
      // so the checkbox is enabled under the same bits that decide whether recording is stopped.
      continueRecording.setEnabled(context.hasFlag(24578L));
      // Once disconnected, the checkbox is unticked as well as disabled.
      if (!context.getSession().isConnected()) {
        continueRecording.setSelected(false);
      }
    }
  }
}
