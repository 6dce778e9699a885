/*
 * Toolbar popup item that starts or stops object allocation recording in the connected session.
 * When the toolbar reports the 24578L flag, perform stops recording. Otherwise perform reads the
 * popup panel's inputs, builds an options string from them and hands it to the session; choosing
 * counting sends the fixed option "counting" instead. prepare picks the icon from the same flag
 * test. The panel's refreshContents sets the title from the session flags, and while recording
 * runs it loads the settings in effect and locks every input.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.controller.FlagNames;
import com.alvero.controller.HeapStats;
import com.alvero.controller.ProfilerController;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.util.Assertions;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

class AllocationRecordingAction extends PopupToolItem {
  private static final boolean allocationFlag = false;

  public AllocationRecordingAction(@NotNull ToolbarPanel toolbar) {
    super(toolbar);
  }

  @Override
  public void perform(@NotNull DataContext context) {
    // This uses the same flag test as prepare, so a click always goes in the direction the icon
    // shows.
    if (toolbar.hasFlag(24578L)) {
      runInSession(session::stopAllocationRecording);
    } else {
      // The cast holds as long as the popup is the one createPopup builds, which is always an
      // AllocationRecordingPanel.
      AllocationRecordingPanel panel = (AllocationRecordingPanel) getPopup();

      // The spinner model only accepts integers from 0 upward, so the value here is an Integer
      // that is never negative.
      int recordEach = (Integer) SwingUtils.commitAndGetValue(panel.recordEachSpinner);
      Integer sizeLimit = StringUtils.parseIntOrNull(panel.sizeLimitField.getText());
      // Non-numeric size text aborts the whole start with a ProfilerException before anything
      // reaches the session, even when counting mode would not use the size.
      if (sizeLimit == null) {
        throw new ProfilerException("Size should be a number");
      }
      int sizeLimitValue = sizeLimit;

      boolean extraOption = false;
      String options;

      // Without capability 262144L the instrumenting dialog is shown first; control then goes on
      // to start recording unless that call throws.
      if (!session.hasCapability(262144L)) {
        toolbar.showInstrumentingDialog("allocation recording");
      }
      // With the default inputs this gives formatAllocationOptions(4096, 10, false). Counting mode
      // ignores both inputs.
      if (panel.recordStacksButton.isSelected()) {
        options = ProfilerController.formatAllocationOptions(sizeLimitValue, recordEach, extraOption);
      } else {
        options = "counting";
      }

      // options is assigned on both branches and never reassigned, so the lambda can capture it.
      runInSession(() -> session.startAllocationRecording(options));
    }
  }

  @NotNull
  @Override
  public AllocationRecordingPanel createPopup() {
    return new AllocationRecordingPanel(toolbar);
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    // The button is usable only while a session is connected.
    setEnabled(session.isConnected());
    Icons icons = getIcons();
    if (toolbar.hasFlag(24578L)) {
      setIcon(icons.allocationRecordingActiveIcon);
    } else {
      setIcon(icons.allocationRecordingIcon);
    }
  }

  /**
   * Popup contents: two exclusive modes, recording stacks with a size threshold and a sampling
   * interval, or only counting objects, all inside a titled LabeledField whose title
   * refreshContents sets.
   */
  static final class AllocationRecordingPanel extends CapturePanel {
    private final JRadioButton recordStacksButton;
    private final JRadioButton countObjectsButton;
    private final JSpinner recordEachSpinner;
    private final JTextField sizeLimitField;
    private final JCheckBox extraCheckBox;
    private final LabeledField titledPanel;

    public AllocationRecordingPanel(@NotNull ToolbarPanel toolbar) {
      super(toolbar);

      PanelBuilder builder = new PanelBuilder();

      titledPanel = new LabeledField(toolbar.application.getIcons(), "", builder, HelpTopics.ALLOCATIONS);

      recordStacksButton = SwingUtils.createRadioButton("Record thread and stack where objects are allocated");
      builder.addLine("Record thread and stack trace where objects are allocated.");
      builder.newLine();
      builder.setIndent(0);
      builder.addComponent(SwingUtils.createPlainLabel("Use to find code that produces excessive garbage (lots of temporary objects),\n" +
          "as well as to learn where particular objects are created.\n \n" +
          "Profiling overhead depends on application and the settings below."));
      {
        JPanel panel = SwingUtils.createPanel(new GridBagLayout(), new CompoundBorder(BorderFactory.createTitledBorder("Reduce overhead by not recording all objects"),
            new EmptyBorder(5, 5, 5, 5)));
        builder.newLine();
        builder.setIndent(0);
        builder.addComponent(panel);

        // Per the surrounding labels, with the defaults 4096 and 10, every object of 4096 bytes or
        // more is recorded, plus every 10th smaller one.
        sizeLimitField = SwingUtils.createTextField(7);
        sizeLimitField.setText(Integer.toString(4096));
        sizeLimitField.setHorizontalAlignment(SwingConstants.RIGHT);

        // The spinner starts at 10 and steps by 10 from a minimum of 0. Its width is fixed at 50
        // while it keeps its natural height.
        recordEachSpinner = new JSpinner(new SpinnerNumberModel(10, 0, Integer.MAX_VALUE, 10));
        recordEachSpinner.setPreferredSize(new Dimension(50, recordEachSpinner.getPreferredSize().height));

        panel.add(SwingUtils.createPlainLabel("By reducing the number of recorded objects allocations you still get results sufficient\n" +
                "to profile excessive garbage allocation, while keeping profiling overhead at a much lower level."),
            new GridConstraints(0, 0, 5, 1, 0, 0, Anchor.NORTHWEST, Fill.NONE, new Insets(0, 0, 10, 0)));
        // The label, field, label, spinner and label sit in consecutive columns of row 1, so they
        // read as one sentence under the explanation that spans all five columns.
        panel.add(SwingUtils.createLabel("Record all objects with size \u2265 ", sizeLimitField),
            new GridConstraints(0, 1, 1, 1, 0, 0, Anchor.WEST, Fill.NONE));
        panel.add(sizeLimitField,
            new GridConstraints(1, 1, 1, 1, 0, 0, Anchor.WEST, Fill.HORIZONTAL));
        panel.add(new JLabel(" bytes and only each "),
            new GridConstraints(2, 1, 1, 1, 0, 0, Anchor.WEST, Fill.NONE));
        panel.add(recordEachSpinner,
            new GridConstraints(3, 1, 1, 1, 0, 0, Anchor.WEST, Fill.NONE));
        panel.add(SwingUtils.createLabel("-th smaller object", sizeLimitField),
            new GridConstraints(4, 1, 1, 1, 1, 0, Anchor.WEST, Fill.NONE));

        extraCheckBox = null;
      }

      countObjectsButton = SwingUtils.createRadioButton("Count allocated objects");

      // The group makes the two modes exclusive, and stack recording starts selected.
      ButtonGroup group = new ButtonGroup();
      group.add(recordStacksButton);
      group.add(countObjectsButton);

      recordStacksButton.setSelected(true);

      // A single listener serves both buttons: the size field and spinner are editable only while
      // stack recording is chosen, since counting ignores them in perform.
      ActionListener listener = event -> {
        final boolean enabled = recordStacksButton.isSelected();
        recordEachSpinner.setEnabled(enabled);
        sizeLimitField.setEnabled(enabled);
        if (extraCheckBox != null) {
          extraCheckBox.setEnabled(enabled);
        }
      };

      recordStacksButton.addActionListener(listener);
      countObjectsButton.addActionListener(listener);

      add(titledPanel);
    }

    @Override
    protected void refreshContents() {
      final long flags = context.getFlags();
      // While recording, the panel turns into a stop prompt that shows the settings in effect and
      // allows no edits.
      if (FlagNames.isAllocationRecording(flags)) {
        titledPanel.setTitle("Stop Object Allocation Recording");

        if (FlagNames.isAllocationCounting(flags)) {
          countObjectsButton.setSelected(true);
        } else {
          final boolean extra = FlagNames.isSampledAllocationRecording(flags);
          // If the flags mark neither counting, sampled recording nor full recording, the state is
          // treated as impossible.
          if (!extra && !FlagNames.isFullAllocationRecording(flags)) {
            Assertions.fail();
          }

          // The displayed values come from the session's memory stats rather than from what was
          // last typed, so they match the running recording.
          HeapStats heapStats = context.getSession().getMemoryStats();
          recordEachSpinner.setValue(heapStats.myRecordEach);
          sizeLimitField.setText(Integer.toString(heapStats.mySizeLimit));

          if (extraCheckBox != null) {
            extraCheckBox.setSelected(extra);
          }

          recordStacksButton.setSelected(true);
        }

        recordStacksButton.setEnabled(false);
        countObjectsButton.setEnabled(false);
        recordEachSpinner.setEnabled(false);
        sizeLimitField.setEnabled(false);
        if (extraCheckBox != null) {
          extraCheckBox.setEnabled(false);
        }
      } else {
        // When idle, the mode buttons are re-enabled and the dependent inputs follow the current
        // choice, the same rule the listener applies.
        titledPanel.setTitle("Start Object Allocation Recording");

        recordStacksButton.setEnabled(true);
        countObjectsButton.setEnabled(true);

        final boolean enabled = recordStacksButton.isSelected();
        recordEachSpinner.setEnabled(enabled);
        sizeLimitField.setEnabled(enabled);

        if (extraCheckBox != null) {
          extraCheckBox.setEnabled(enabled);
        }
      }
    }

    private void onAction(final ActionEvent event) {
      refreshContents();
    }
  }
}
