/*
 * Shows the results of automatic deadlock detection for a live profiling session, and posts a
 * warning notification the first time something is found. A RecordUpdater on the snapshot database
 * calls onThreadsChanged, which checks the deadlock property and the cached samples, then queues
 * showDeadlocks on the event thread. showDeadlocks reads the current thread descriptors and
 * buildReport turns them into a text report: lock cycles with their thread stacks, then frozen
 * threads that are not part of any cycle. The updateScheduled flag is shared between these steps
 * and limits automatic refreshes and the notification to the first report.
 */
package com.alvero.ak.telemetry;

import com.alvero.ui.actions.ProfilerContext;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions2.CapturePanel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.ak.ad.cache.LabeledNode;
import com.alvero.ak.ad.cache.StackTreeView;
import com.alvero.ak.ad.cache.TreeNode;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.RuleLine;
import com.alvero.ui.Spacing;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.TextStyles;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextBuilder;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.StringUtils;
import com.alvero.controller.ClassDescriptor;
import com.alvero.controller.MemberDescriptor;
import com.alvero.controller.ProfilerController;
import com.alvero.controller.Sample;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ide.IdeIntegration;
import com.alvero.component.SessionComponent;
import com.alvero.statistics.UsageStatistics;

import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeadlockPanel2 extends JPanel {
  @NotNull
  public static final String DEADLOCKS_TITLE = "Deadlocks";

  @NotNull
  public static final Object LOCK = new Object();

  @NotNull
  private final SessionComponent session;
  @NotNull
  private final ProfilerController threadDumps;
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final ProfilerContext context;
  /**
   * Set once a report has been queued. Later updates that are not user-initiated return early, so
   * only user-initiated updates rebuild the view after that.
   */
  private boolean updateScheduled;

  public DeadlockPanel2(@NotNull SessionComponent session,
                        @NotNull SnapshotDatabase myDb,
                        @NotNull ProfilerContext context)
  {
    super(new GridBagLayout());

    UsageStatistics.registerComponent(this);

    this.session = session;
    threadDumps = myDb.getControllerOrFail();
    this.myDb = myDb;
    this.context = context;

    // The panel starts with the placeholder message until an update finds something to report.
    showEmptyState();

    ContextUtil.attachBinding(this, new TopicEntry(HelpTopics.AgentTopics.DEADLOCKS, "Automatic deadlock detector"));

    new RecordUpdater<ThreadSnapshot>(myDb, this) {
      // Reports the component as showing at all times, so the updater is never told the panel is
      // hidden.
      @Override
      protected boolean isComponentShowing() {
        return true;
      }

      @Override
      protected void performUpdate(@NotNull Set<? extends UpdateReason> updateReason) {
        onThreadsChanged(updateReason);
      }
    };
  }

  /**
   * Replaces the whole panel content with the "no deadlocks" label; it is used both at
   * construction and when a user-initiated refresh finds nothing.
   */
  private void showEmptyState() {
    removeAll();
    add(new JLabel("No deadlocks found so far", session.getIcons().messageIcon, SwingConstants.LEADING),
        new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.NONE));
    revalidate();
    repaint();
  }

  @Nullable
  private static ClassDescriptor findThreadById(ClassDescriptor[] threads, long id) {
    for (ClassDescriptor thread : threads) {
      if (thread.id == id) return thread;
    }
    return null;
  }

  /**
   * Must run on the event thread, because it replaces the panel's children. It is queued from
   * onThreadsChanged.
   */
  private void showDeadlocks(@NotNull final List<? extends Sample> frozenSamples) {
    final Holder<ClassDescriptor[]> holder = new Holder<>();
    // The descriptors are read inside CapturePanel.runWithAgent and handed back through the
    // holder.
    CapturePanel.runWithAgent(() -> threadDumps.readClassDescriptors(holder));
    ClassDescriptor[] threads = holder.get();
    // Sorts case-insensitively by name, so the thread stacks section lists threads in that order.
    Arrays.sort(threads, new ThreadNameComparator());

    final PanelBuilder builder = buildReport(threads, frozenSamples);
    // The popup Copy action and the Copy button both copy the text of the same builder, so they
    // copy identical report text.
    PopupMenus.installActions(builder, new ToolbarAction() {
      {
        setText2("Copy");
      }

      @Override
      public void perform(@NotNull final DataContext dataContext) {
        SwingUtils.copyToClipboard(builder.getText());
      }
    });

    // The top row holds the context component, the Copy button and a filler label, followed by a
    // spanning rule and the scrolling report.
    final GridBagPanelBuilder grid = new GridBagPanelBuilder(3, 0);
    grid.add(context.getComponent()).setInsetTop(10).setInsetLeft(20).setInsetBottom(5);
    grid.add(SwingUtils.createButton("Copy", null, new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        SwingUtils.copyToClipboard(builder.getText());
      }
    }, false)).setInsetTop(10).setInsetLeft(10).setInsetBottom(5);
    grid.addLabel();

    grid.addHorizontalSpanning(new RuleLine()).setInsetTop(5);

    JPanel content = builder.build();
    content.setBorder(new EmptyBorder(10, 20, 5, 0));
    LabeledScrollPane scroll = new LabeledScrollPane(content);
    scroll.labelEnabled = true;
    grid.addFillSpanning(scroll);

    removeAll();
    add(grid.createPanel(), new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 0)));
    revalidate();
    repaint();
  }

  /**
   * Builds the report from two independent parts: cycles found among the thread descriptors, and
   * samples whose threads belong to no cycle. Either part may be absent.
   */
  private PanelBuilder buildReport(ClassDescriptor[] threads, @NotNull List<? extends Sample> samples) {
    PanelBuilder builder = new PanelBuilder();

    ArrayList<ClassDescriptor[]> deadlocks = CycleFinder.findCycles(threads);
    if (!deadlocks.isEmpty()) {
      // One cycle gives the singular heading; two or more give the plural.
      String header = deadlocks.size() == 1 ? "Java-level deadlock detected" : "Java-level deadlocks detected";
      builder.addLine(emphasizedLine(header));
      builder.addText(" ");
      builder.addText("This means that some threads are blocked waiting to enter a synchronization block or");
      builder.addText("waiting to reenter a synchronization block after an Object.wait() call, where each thread");
      builder.addText("owns one monitor while trying to obtain another monitor already held by another thread.");

      Set<ClassDescriptor> threadSet = new HashSet<>();
      final Map<ClassDescriptor, String> waiting = new HashMap<>();

      for (final ClassDescriptor[] cycle : deadlocks) {
        // A one-thread cycle gets no "Deadlock:" section, but its thread still gets a stack tree
        // below.
        if (cycle.length == 1) {
          threadSet.add(cycle[0]);
          continue;
        } else if (cycle.length <= 1) {
          Assertions.fail();
        }

        builder.addText(" ");
        builder.addLine(emphasizedLine("Deadlock:"));
        builder.addRule(new RuleLine(0, 0, 0, 10), true);
        builder.addGap();

        for (ClassDescriptor thread : cycle) {
          // A thread's parentId is the id of the thread holding the lock it waits for. For
          // example, if A.parentId equals B.id, the line reads "A is waiting to lock <lockName>
          // which is held by B".
          ClassDescriptor lockOwner = findThreadById(cycle, thread.parentId);
          if (lockOwner == null) Assertions.fail();

          threadSet.add(thread);
          threadSet.add(lockOwner);

          TextBuilder line = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
          line.append(thread.name, TextStyles.EMPHASIS);
          line.appendText(" is waiting to lock ");
          line.append(StringUtils.orDefault(thread.lockName, "<unknown>"), TextStyles.EMPHASIS);
          line.appendText(" which is held by ");
          line.append(lockOwner.name, TextStyles.EMPHASIS);
          builder.addLine(line);

          // The same sentence is stored per thread so that its stack tree root can repeat it
          // beside the name.
          waiting.put(thread, "waiting to lock " + StringUtils.orDefault(thread.lockName, "<unknown>") + " which is held by " + lockOwner.name);
        }

        builder.addGap();
      }

      builder.addGap();

      TextBuilder line = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
      line.append("Thread stacks", TextStyles.EMPHASIS);
      builder.addLine(line);
      builder.addRule(new RuleLine(0, 0, 0, 10), true);
      builder.addGap();

      ArrayList<ClassDescriptor> selectedThreads = new ArrayList<>();

      // Iterates the sorted array rather than the set, so the selected threads keep the name
      // order.
      for (ClassDescriptor thread : threads) {
        if (threadSet.contains(thread)) {
          selectedThreads.add(thread);
        }
      }

      final ClassDescriptor[] deadlockThreads = selectedThreads.toArray(new ClassDescriptor[0]);

      StackTreeView deadlockTree = new StackTreeView(session, myDb, false);
      deadlockTree.setTreeVisible(false);

      for (final ClassDescriptor thread : deadlockThreads) {
        final ThreadState state;
        // Matches the stored state to Thread.State ordinals. TIMED_WAITING is shown as SLEEPING,
        // and any other value becomes UNKNOWN.
        if (Thread.State.NEW.ordinal() == thread.state) {
          state = ThreadState.NEW;
        } else if (Thread.State.RUNNABLE.ordinal() == thread.state) {
          state = ThreadState.RUNNABLE;
        } else if (Thread.State.BLOCKED.ordinal() == thread.state) {
          state = ThreadState.BLOCKED;
        } else if (Thread.State.WAITING.ordinal() == thread.state) {
          state = ThreadState.WAITING;
        } else if (Thread.State.TIMED_WAITING.ordinal() == thread.state) {
          state = ThreadState.SLEEPING;
        } else if (Thread.State.TERMINATED.ordinal() == thread.state) {
          state = ThreadState.TERMINATED;
        } else {
          state = ThreadState.UNKNOWN;
        }

        // The root node shows the thread name plus, for cycle members, the waiting sentence in
        // secondary style.
        LabeledNode root = new LabeledNode(session.getIcons(), thread.name, thread.id, false) {
          @Override
          public void render(@NotNull final TextBuilder builder) {
            super.render(builder);
            String t = waiting.get(thread);
            if (t != null) {
              builder.appendGap(Spacing.GAP_DOUBLE);
              builder.append(t, TextStyles.SECONDARY);
            }
          }

          @Override
          @NotNull
          public ThreadState getOwnerInfo() {
            return state;
          }
        };

        deadlockTree.addNode(root);

        ArrayList<TreeNode> children = new ArrayList<>();

        final MemberDescriptor[] stack = thread.stackTrace;
        // A thread without frames gets a single placeholder child, so its root is never empty.
        if (stack.length == 0) {
          children.add(new TreeNode() {
            @Override
            public void render(@NotNull TextBuilder builder) {
              builder.append("Stack trace is not available", TextStyles.SECONDARY);
            }
          });
        } else {
          for (final MemberDescriptor frame : stack) {
            children.add(new TreeNode() {
              @Override
              public void render(@NotNull TextBuilder builder) {
                // Splits at the last dot. For "java.lang.Object" and method "wait", "java.lang."
                // is plain and "Object.wait" is emphasized; a class name without a dot is
                // emphasized whole.
                int dot = frame.className.lastIndexOf('.');
                if (dot != -1) {
                  String parts = frame.className.substring(0, dot + 1);
                  builder.appendText(parts);

                  parts = frame.className.substring(dot + 1);
                  builder.append(parts + "." + frame.methodName, TextStyles.EMPHASIS);
                } else {
                  builder.append(frame.className + "." + frame.methodName, TextStyles.EMPHASIS);
                }

                builder.setToolTipText("Open in IDE");

                if (frame.myFileName != null) {
                  builder.appendGap(Spacing.GAP_UNIT_Y);
                  builder.append(frame.myFileName, TextStyles.SECONDARY);
                }

                // Native frames show " (native)". Other frames show ":<line>" only when the line
                // number is positive.
                if (frame.isNative()) {
                  builder.append(" (native)", TextStyles.SECONDARY);
                } else if (frame.lineNumber > 0) {
                  builder.append(":", TextStyles.SECONDARY);
                  builder.append(Integer.toString(frame.lineNumber), TextStyles.SECONDARY);
                }
              }

              @Override
              public void onSelect() {
                IdeIntegration snapshotReader = session.getIdeIntegration();
                // A line number of zero or more opens the class at that line; a negative one opens
                // only the class.
                if (frame.lineNumber >= 0) {
                  snapshotReader.openClassAtLine(myDb, frame.className, frame.lineNumber);
                } else {
                  snapshotReader.openClass(myDb, frame.className);
                }
              }
            });
          }
        }

        root.setChildren(children.toArray(new TreeNode[0]));
      }

      builder.addComponent(deadlockTree.createComponent(), true);
    }

    // check for "frozen" threads
    ArrayList<Sample> frozenSamples = new ArrayList<>();

    // A sample is kept as frozen only when its thread name, resolved through the database, matches
    // no thread in any cycle. The match is by name, not by id.
    for (Sample sample : samples) {
      int threadId = sample.threadId;
      String threadName = myDb.getThreadName(threadId);
      boolean deadlock = false;
      for (ClassDescriptor[] deadlockedThreads : deadlocks) {
        for (ClassDescriptor deadlockedThread : deadlockedThreads) {
          if (deadlockedThread.name.equals(threadName)) {
            deadlock = true;
            break;
          }
        }
      }

      if (!deadlock) {
        frozenSamples.add(sample);
      }
    }

    if (!frozenSamples.isEmpty()) {
      // The gap separates this section from the deadlock section only when that section was
      // written.
      if (!deadlocks.isEmpty()) builder.addGap();
      builder.addLine(emphasizedLine("Potential deadlock: frozen threads found"));
      builder.addText(" ");
      builder.addText("It seems that the following threads have not changed their stack for more than 10 seconds.");
      builder.addText("These threads are possibly (but not necessarily!) in a deadlock or hung.");
      builder.addText(" ");
      builder.addComponent(new DeadlockPanel(session, myDb, frozenSamples.toArray(Sample.EMPTY_ARRAY), context), true);
    }

    return builder;
  }

  private TextBuilder emphasizedLine(String text) {
    TextBuilder headingBuilder = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    headingBuilder.append(text, TextStyles.EMPHASIS);
    return headingBuilder;
  }

  private void onThreadsChanged(@NotNull Set<? extends UpdateReason> updateReason) {
    // The flag is captured before it is set below, so the queued task can tell whether this is the
    // first report.
    boolean wasScheduled = updateScheduled;
    boolean byUser = updateReason.contains(UpdateReason.INITIATED_BY_USER);
    if (wasScheduled && !byUser) return;

    // Nothing is evaluated while the database has no methods.
    if (myDb.methods.isEmpty()) return;

    final ArrayList<Sample> samples = CycleFinder.filterEntryMethods(myDb, threadDumps.getCachedSamples());

    // positive when a deadlock has been detected (-1 while there is no telemetry record, as after
    // Clear Telemetry)
    boolean detected = myDb.getPropertyValue(5) > 0;
    // With no detected deadlock and no frozen samples, only a user-initiated update resets the
    // view to the empty state; automatic updates leave it unchanged.
    if (!detected && samples.size() == 0) {
      if (byUser) EventQueue.invokeLater(this::showEmptyState);
      return;
    }

    updateScheduled = true;

    EventQueue.invokeLater(() -> {
      showDeadlocks(samples);

      // Only the first scheduled report posts a notification; later user-initiated refreshes just
      // rebuild the view.
      if (wasScheduled) return;

      NotificationModel model = new NotificationModel(Severity.WARNING);
      model.putData(LOCK, LOCK);

      if (detected) {
        String message = "<b>Deadlock has been detected</b> in the profiled application.\n";
        message += "<a href='action://view-deadlock'>View detail</a>";
        model.setMessage(message);
      } else {
        String message = "<b>Potential deadlock found</b> in the profiled application.\n";
        message += "Some application threads are frozen. This indicates a\n";
        message += "possible deadlock. <a href='action://view-deadlock'>View detail</a>.";
        model.setMessage(message);
      }

      final NotificationManager manager = session.getNotificationManager();
      // The same Runnable is used to dismiss the notification from the link and as a disconnect
      // callback, so the link handler can unregister exactly that callback.
      Runnable dismiss = () -> manager.dismiss(model);
      model.addLinkListener(new HyperlinkHandler() {
        @Override
        public void onActionLink(@NotNull String url) {
          // Following the "View detail" link brings this panel forward, closes the notification
          // and removes its disconnect callback.
          SwingUtils.selectComponent(DeadlockPanel2.this);

          dismiss.run();
          threadDumps.removeDisconnectCallback(dismiss);
        }
      });

      manager.show(model);
      threadDumps.addDisconnectCallback(dismiss);
    });
  }

  /**
   * Raw Comparator that casts both arguments to ClassDescriptor and compares names ignoring case,
   * so "alpha" sorts before "Beta".
   */
  private static final class ThreadNameComparator implements Comparator {
    public int compareThreads(ClassDescriptor thread1, ClassDescriptor thread2) {
      //noinspection ConstantConditions
      return thread1.name.compareToIgnoreCase(thread2.name);
    }

    @Override
    public int compare(Object thread1, Object thread2) {
      return compareThreads((ClassDescriptor) thread1, (ClassDescriptor) thread2);
    }
  }
}
