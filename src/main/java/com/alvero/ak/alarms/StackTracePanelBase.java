/*
 * Opens a "Stack Trace" dialog for the selected row of a tree table, with an option to apply
 * filters to the shown frames. Subclasses map a row to a stack trace id. prepare enables the
 * action only when a row is selected and its id passes CallFrame.isNonRoot, and showStackTrace
 * repeats those checks before building anything. The trace view lives in tracePanel and is rebuilt
 * by setTracePanel whenever the filter check box changes. That box is bound to a session setting,
 * and the dialog also offers copying the trace.
 */
package com.alvero.ak.alarms;

import com.alvero.actions.CopyStacktraceAction;
import com.alvero.ui.PageDialog;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.ad.cache.StackTreeView;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.table.TreeTable;
import com.alvero.component.SessionComponent;
import com.alvero.settings.BooleanSetting;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Checks;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class StackTracePanelBase<T> extends ToolbarAction {
  @NotNull
  private final SessionComponent session;
  @NotNull
  private final TreeTable<T> stackTraceModel;
  @NotNull
  private final SnapshotDatabase myDb;
  /**
   * Replaced on each rebuild. The filter callback removes the current value from the dialog panel
   * before replacing it, so this must always refer to the component being shown.
   */
  @Nullable
  private JComponent tracePanel;

  public StackTracePanelBase(@NotNull SessionComponent session, @NotNull TreeTable<T> stackTraceModel, @NotNull SnapshotDatabase myDb) {
    this.session = session;
    this.stackTraceModel = stackTraceModel;
    this.myDb = myDb;
    setText2("View Stack Trace");
  }

  @Override
  public final void perform(@NotNull DataContext odc) {
    showStackTrace();
  }

  public final void showStackTrace() {
    T value = stackTraceModel.getSelectedObject();
    // No selection, or an id that fails isNonRoot, returns silently. These are the same conditions
    // prepare uses to enable the action.
    if (value == null) return;
    int stackTraceId = getStackTraceId(value);
    //noinspection ConstantConditions
    if (!CallFrame.isNonRoot(stackTraceId)) return;

    JPanel panel = new JPanel(new BorderLayout());

    // The setting is created with true as its default. Its current value decides whether the first
    // view applies filters.
    BooleanSetting applyFiltersValue = new BooleanSetting(session.getSettingsRegistry(), "probes.view-stack-trace.apply-filters", true);
    setTracePanel(stackTraceId, applyFiltersValue.getValue());
    //noinspection ConstantConditions
    if (tracePanel == null) {
      Checks.fail();
    }
    panel.add(tracePanel, BorderLayout.CENTER);

    GridBagPanelBuilder optionsPanelBuilder = new GridBagPanelBuilder(2);
    // On toggle the old trace view is removed and a new one is built with the new flag. revalidate
    // and repaint are needed because the displayed panel's children changed.
    optionsPanelBuilder.add(SwingUtils.bindCheckBox(SwingUtils.createCheckBox("Apply filters{A}"), applyFiltersValue, value1 -> {
      panel.remove(tracePanel);
      setTracePanel(stackTraceId, value1.booleanValue());
      panel.add(tracePanel, BorderLayout.CENTER);
      panel.revalidate();
      panel.repaint();
    }));
    optionsPanelBuilder.addLabel();

    panel.add(optionsPanelBuilder.createPanel(), BorderLayout.SOUTH);

    CallFrame stackTrace = new CallFrame(stackTraceId);

    // The dialog's copy action gets this CallFrame, built from the same id, instead of reading the
    // table selection again.
    PageDialog dlg = new StackTraceWindow(stackTrace);
    dlg.add(panel, BorderLayout.CENTER);
    dlg.showDialog("Stack Trace");
  }

  protected abstract int getStackTraceId(@NotNull T row);

  /**
   * A dialog with one extra action that copies the given trace. The OK action is the default.
   */
  private class StackTraceWindow extends PageDialog {
    public StackTraceWindow(@NotNull CallFrame stackTrace) {
      setExtraActions(new ToolbarAction[] { new CopyStackTraceAction(session, stackTrace) } );
      setDefaultAction(getOkAction());
    }
  }

  private static class CopyStackTraceAction extends CopyStacktraceAction {
    @NotNull
    private final CallFrame stackTrace;

    public CopyStackTraceAction(@NotNull SessionComponent session, @NotNull CallFrame stackTrace) {
      super(session);
      this.stackTrace = stackTrace;
      setText2("Copy Stacktrace{C}");
    }

    /**
     * Ignores the data context and returns the frame fixed at construction.
     */
    @NotNull
    @Override
    protected CallFrame findStackTrace(@NotNull DataContext odc) {
      //noinspection ConstantConditions
      return stackTrace;
    }
  }

  /**
   * Each call builds a new StackTreeView for one trace id, with the tree hidden and disabled. It
   * overwrites tracePanel with that view's component at a preferred size of 600x400.
   */
  private void setTracePanel(int stackTraceId, boolean applyFilters) {
    StackTreeView traceView = new StackTreeView(session, myDb, applyFilters);
    traceView.addFrames(stackTraceId);
    traceView.setTreeVisible(false);
    traceView.setTreeEnabled(false);
    tracePanel = traceView.createComponent();
    tracePanel.setPreferredSize(new Dimension(600, 400));
  }

  @Override
  public final void prepare(@NotNull DataContext odc) {
    T value = stackTraceModel.getSelectedObject();
    if (value == null) {
      setEnabled(false);
    } else {
      setEnabled(CallFrame.isNonRoot(getStackTraceId(value)));
    }
  }
}
