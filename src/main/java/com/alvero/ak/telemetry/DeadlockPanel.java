/*
 * Shows possibly deadlocked thread samples as a stack tree, one node per thread with how long it
 * has been frozen, and lets the user mark a stack as a false positive. The tree is rebuilt lazily.
 * A listener on the snapshot source and a visibility watcher both call refresh, which rebuilds
 * only while the panel is showing and a refresh is pending. Ignoring a stack records it in the
 * deadlock filter, shows a notice and runs the context's refresh action.
 */
package com.alvero.ak.telemetry;

import com.alvero.AppConfig;
import com.alvero.ui.actions.ProfilerContext;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.ak.ad.cache.LabeledNode;
import com.alvero.ak.ad.cache.StackTreeView;
import com.alvero.component.SessionComponent;
import com.alvero.controller.Sample;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.FilterManager;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PotentialDeadlockFilter;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.util.MessageDialogs;
import com.alvero.util.WrappedException;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

final class DeadlockPanel extends JPanel {
  @NotNull private final JPanel threadsPanel;
  @NotNull private final SessionComponent session;
  @NotNull private final SnapshotDatabase myDb;
  @NotNull private final Sample[] threads;
  @NotNull private final FilterManager.FilterListener updateListener;
  /**
   * Starts true so the first time the panel becomes visible the tree is built even without any
   * source update.
   */
  private boolean needsRefresh = true;
  private final Runnable onIgnore;

  public DeadlockPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db,
      @NotNull Sample[] threads, @NotNull ProfilerContext ctx) {
    super(new GridBagLayout());
    this.session = session;
    this.myDb = db;
    this.threads = threads;
    // Runs after a stack is ignored: the context's refresh action, performed for this panel.
    onIgnore = () -> ctx.getToolbarAction().perform(new DataContext(this));
    JPanel mainPanel = new JPanel(new GridBagLayout());
    // The watcher calls refresh(false) whenever the panel is shown, which rebuilds only if an
    // update arrived while hidden or nothing has been built yet.
    new VisibilityWatcher(this) {
      @Override
      protected void onShown() {
        DeadlockPanel.this.refresh(false);
      }
    };
    // Source updates pass true so the change is remembered even when the panel is hidden at that
    // moment.
    updateListener = () -> DeadlockPanel.this.refresh(true);

    threadsPanel = new JPanel(new BorderLayout());
    mainPanel.add(threadsPanel, new GridConstraints(0, 1, 5, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));

    setContent(mainPanel);
    ContextUtil.attachBinding(this, ThreadsPanel.HELP_TOPIC);
  }

  private void setContent(JComponent panel) {
    removeAll();
    add(panel, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    repaint();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The source listener is held only while the panel is in a displayable hierarchy and is
    // removed in removeNotify before the superclass detaches it.
    myDb.getSource().addListener(updateListener);
  }

  @Override
  public void removeNotify() {
    myDb.getSource().removeListener(updateListener);
    super.removeNotify();
  }

  private void refresh(boolean updated) {
    // OR-ing keeps a pending update: refresh(true) while hidden sets the flag and returns, and a
    // later refresh(false) on show sees it and rebuilds.
    this.needsRefresh |= updated;
    if (!isShowing() || !needsRefresh) return;
    // Cleared before rebuilding so repeated show events don't rebuild an unchanged tree.
    needsRefresh = false;

    if (threads.length == 0) {
      showMessage("No threads to show");
      return;
    }
    // Sorts the caller's array in place, case-insensitively by the thread name the database
    // reports, so nodes appear alphabetically.
    Arrays.sort(threads, (the, that) -> threadName(the).compareToIgnoreCase(threadName(that)));
    threadsPanel.removeAll();
    JComponent panel = buildTree(threads);
    threadsPanel.add(panel, BorderLayout.CENTER);
    threadsPanel.revalidate();
  }

  private void showMessage(String message) {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(new JLabel(message),
        new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.CENTER, Fill.NONE, new Insets(0, 0, 0, 0)));
    threadsPanel.removeAll();
    threadsPanel.add(panel, BorderLayout.CENTER);
    threadsPanel.revalidate();
  }

  private JComponent buildTree(Sample[] threads) {
    StackTreeView tree = new StackTreeView(session, myDb, false);
    tree.setTreeVisible(false);
    long uptime = myDb.getUptimeNs();
    for (Sample sample : threads) {
      // Both values are nanoseconds; e.g. uptime 5_000_000_000 and timestamp 2_000_000_000 give
      // 3000 ms frozen.
      long frozenMs = (uptime - sample.timestamp) / 1_000_000L;
      DeadlockNode node = new DeadlockNode(sample, frozenMs);
      tree.addNode(node);
      tree.addFramesTo(sample.stackId, node);
    }
    return tree.createComponent();
  }

  private String threadName(Sample e) {
    return myDb.getThreadName(e.threadId);
  }

  private class DeadlockNode extends LabeledNode {
    final long frozenMs;
    /**
     * Top frame of the sample's stack; only a non-root top frame can be ignored, so render and
     * onSelect check the same condition.
     */
    final int frameTop;

    public DeadlockNode(@NotNull Sample sample, long frozenMs) {
      super(session.getIcons(), threadName(sample), sample.threadId, false);
      this.frozenMs = frozenMs;
      this.frameTop = myDb.getFrameTop(sample.stackId);
    }

    @Override
    public void render(@NotNull TextBuilder line) {
      super.render(line);
      line.appendGap(Spacing.GAP_DOUBLE);
      line.append("Frozen for at least ");
      line.append(ValueFormatter.formatSeconds(frozenMs));
      // The link text is shown only when onSelect will act on a click.
      if (CallFrame.isNonRoot(frameTop)) {
        line.appendGap(Spacing.GAP_DOUBLE);
        line.append("<Ignore a false positive>", TextStyles.LINK);
      }
    }

    @Override
    public void onSelect() {
      if (!CallFrame.isNonRoot(frameTop)) return;
      String message =
          "Are you sure that you do not want to see this stack as a potential deadlock?";
      String ignore = "Ignore False Positive";
      String[] options = new String[] {"Yes, Ignore False Positive", "Cancel"};
      Icon questionIcon = MessageDialogs.getQuestionIcon();
      boolean asHtml = true;
      // Index 0 is the Yes option; Cancel or any other result leaves the stack unignored.
      int option = MessageDialogs.showOption(message, ignore, options, 0, questionIcon, null, asHtml);
      if (option != 0) return;

      try {
        PotentialDeadlockFilter.getInstance().reportStack(myDb, frameTop);
      } catch (IOException e) {
        // Storing failures are rethrown unchecked, so no notice is shown and onIgnore is not run.
        throw new WrappedException(e);
      }

      NotificationModel note = new NotificationModel(Severity.INFO);
      note.setDuration(30_000);
      note.setMessage("Ignored false positive deadlock has been stored in\n" +
          "<code>" + AppConfig.DEADLOCK_IGNORE_FILE + "</code>\n" +
          "To revert changes, delete this file and restart the profiler.");
      session.getNotificationManager().show(note);
      onIgnore.run();
    }
  }
}
