/*
 * Copies the selected call stack as plain text, one rendered frame per line. findStackTrace picks
 * the frame; perform expands it into frame nodes through StackTreeView and renders each one;
 * prepare enables the action only when a non-root frame is available.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextBuilder;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.ad.cache.StackTreeView;
import com.alvero.ak.ad.cache.TreeNode;
import com.alvero.util.Checks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CopyStacktraceAction extends ToolbarAction {
  @NotNull private final SessionComponent application;

  public CopyStacktraceAction(@NotNull SessionComponent application) {
    this.application = application;
    setText2("Copy Stacktrace");
    setDescription("Copy stacktrace");
  }

  /**
   * A root node in the context takes priority over the plain selected node, so the copy starts
   * from the root when both are present.
   */
  protected @Nullable CallFrame findStackTrace(@NotNull DataContext context) {
    CallFrame root = context.getValue(DataKeys.RootNodeKey);
    if (root != null) return root;
    return context.getValue(DataKeys.NodeKey);
  }

  @Override
  public void perform(@NotNull DataContext context) {
    CallFrame stackTrace = findStackTrace(context);
    if (stackTrace == null) return;
    SnapshotDatabase database = DataAccessors.findRecord(context);
    // A stack frame is only meaningful together with its snapshot, so a frame without a resolvable
    // database is treated as a broken invariant.
    if (database == null) Checks.fail();
    StackTreeView treeView = new StackTreeView(application, database, false);
    TreeNode[] frames = treeView.createFrameNodes(stackTrace.getIndex(), null);
    StringBuilder builder = new StringBuilder();
    TextBuilder label = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    // Nodes that are not FrameNode are skipped. One TextBuilder is reused and reset before each
    // render so frames do not run together. Every line, including the last, ends with a newline.
    for (TreeNode frame : frames) {
      if (!(frame instanceof StackTreeView.FrameNode)) continue;
      label.reset();
      frame.render(label);
      builder.append(label.getText());
      builder.append("\n");
    }
    SwingUtils.copyToClipboard(builder.toString());
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    CallFrame stackTrace = findStackTrace(context);
    // Stays disabled for the root frame itself, so the copy is offered only for real call frames.
    setEnabled(stackTrace != null && CallFrame.isNonRoot(stackTrace.getIndex()));
  }
}
