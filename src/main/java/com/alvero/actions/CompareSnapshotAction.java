/*
 * Builds the "Compare Snapshot with..." popup menu and opens a comparison tab when an entry is
 * chosen. prepare refills the group from the currently open snapshots, adding one
 * SnapshotComparison entry for each snapshot other than the selected one.
 * SnapshotComparison.perform sorts the pair into older and newer, merges their call trees with
 * CallTreeMerger, and wires old, new and difference metrics into CPU, memory and exception views
 * registered on a ButtonPanel. The finished panel is recorded in openComparisons and added as a
 * tab on the selected snapshot's pane.
 */
package com.alvero.actions;

import com.alvero.collections.primitive.IndexMap;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.ProfilingMode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.i.callstats.CallTimes;
import com.alvero.i.callstats.CountMetric;
import com.alvero.i.callstats.TimeMetric;
import com.alvero.ui.ButtonPanel;
import com.alvero.ui.ComponentMap;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.PageDialog;
import com.alvero.ui.SampleKind;
import com.alvero.ui.Spacing;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.actions.Visibility;
import com.alvero.calltree.AllocationPanel;
import com.alvero.calltree.CallTreeMerger;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.calltree.DiffValues;
import com.alvero.calltree.MethodListPanel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.detailtabs.CalleeListView;
import com.alvero.ak.detailtabs.CpuBackTracesView;
import com.alvero.ak.detailtabs.MergedCalleesView;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.objects.ReachabilityPanel;
import com.alvero.ak.diff.view.ClassSizeTotals;
import com.alvero.ak.diff.view.FlatDiffPanel;
import com.alvero.ak.diff.view.SelectedClassStatistics;
import com.alvero.ak.diff.view.StatisticsBase;
import com.alvero.ak.diff.view.TreeDiffPanel;
import com.alvero.exceptions.ExceptionCountMetric;
import com.alvero.exceptions.ExceptionsPanel;
import com.alvero.export.ReportName;
import com.alvero.ak.ui.AnimatedStatusPanel;
import com.alvero.ak.ui.CollapsibleSection;
import com.alvero.ak.ui.ItemIcons;
import com.alvero.ak.ui.MessagePanel;
import com.alvero.ak.ui.SelectableItem;
import com.alvero.ak.ui.SeparatorPanel;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.Holder;
import com.alvero.util.ProfilerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu group whose children are rebuilt on every prepare call, so they always match the current
 * selection and the set of open snapshots.
 */
public class CompareSnapshotAction extends ActionGroup {
  @NotNull private final SessionComponent application;
  /**
   * Maps each comparison panel created by perform to the merged snapshot it displays; an entry is
   * added only once the panel is fully built.
   */
  @NotNull public static final ComponentMap<SnapshotDatabase> openComparisons = new ComponentMap<>();
  @NotNull
  private static final String noMethodsMessage = "There are no methods, matching the specified pattern, " +
                                                 "that consumed more than 1 ms of CPU time";

  /**
   * Resolves the snapshot the menu is opened for from the data context; a null result makes
   * prepare show only a hint entry.
   */
  protected @Nullable SnapshotDatabase selectedSnapshot(@NotNull DataContext dataContext) {
    return DataAccessors.findTabRecord(dataContext);
  }


  /**
   * A disabled menu entry used only to show a hint when no comparison can be offered; its perform
   * does nothing.
   */
  private static final class MessageAction extends ToolbarAction {
    public MessageAction(String text) {
      setText2(text);
      setEnabled(false);
    }

    @Override
    public void perform(@NotNull DataContext context) {
    }
  }

  public CompareSnapshotAction(@NotNull SessionComponent application) {
    this.application = application;
    setVisibility(Visibility.POPUP);
    setText2("Compare Snapshot with...{w}");
    setDescription("Compare current snapshot with another opened snapshot");
  }

  /**
   * Calls clear first because the group is refilled each time, and stale entries would otherwise
   * pile up. With no selection, or when only one snapshot is open, a single hint entry is added
   * instead of targets. Otherwise the selected snapshot is skipped by identity, so three open
   * snapshots give two entries.
   */
  @Override
  public final void prepare(@NotNull DataContext context) {
    clear();
    SnapshotDatabase selected = selectedSnapshot(context);
    if (selected == null) {
      add(new MessageAction("<Open and select snapshot to compare>"));
    } else {
      SnapshotDatabase[] snapshots = application.getSnapshotManager().getOpenSnapshots();
      if (snapshots.length == 1) {
        add(new MessageAction("<Snapshot to compare with should be opened>"));
      } else {
        for (SnapshotDatabase snapshot : snapshots) {
          if (snapshot == selected) continue;
          add(new SnapshotComparison(selected, snapshot));
        }
      }
    }
  }

  /**
   * One menu entry per candidate: firstSnapshot is the one the menu was opened for, secondSnapshot
   * is the one to compare against, and the entry shows the second one's file name and icon.
   */
  private final class SnapshotComparison extends ToolbarAction {
    @NotNull private final SnapshotDatabase firstSnapshot;
    @NotNull private final SnapshotDatabase secondSnapshot;

    public SnapshotComparison(@NotNull SnapshotDatabase firstSnapshot, @NotNull SnapshotDatabase secondSnapshot) {
      this.firstSnapshot = firstSnapshot;
      this.secondSnapshot = secondSnapshot;
      setText2(SnapshotDatabase.describeFile(this.secondSnapshot.getSnapshotFileOrFail()));
      setIcon(this.secondSnapshot.getHeader().getIcon(application.getIcons()));
    }

    @Override
    public void perform(@NotNull DataContext context) {
      // Stays null until one of the checks below can decide which snapshot is older; the file
      // timestamps are the last resort.
      Boolean isOlderFirst = null;
      SnapshotHeader firstHeader = firstSnapshot.getHeader();
      SnapshotHeader secondHeader = secondSnapshot.getHeader();
      // A session id of 0 on either side skips both checks. Equal ids compare uptimes: uptimes of
      // 3 s and 9 s make the first snapshot older. Different ids compare start times, but only
      // when both are non-zero.
      if (firstHeader.sessionId != 0 && secondHeader.sessionId != 0) {
        if (firstHeader.sessionId == secondHeader.sessionId) {
          isOlderFirst = firstSnapshot.getUptimeNs() < secondSnapshot.getUptimeNs();
        } else {
          long firstStartTime = firstSnapshot.getStartTime();
          long secondStartTime = secondSnapshot.getStartTime();
          if (firstStartTime != 0 && secondStartTime != 0) isOlderFirst = firstStartTime < secondStartTime;
        }
      }
      // Falls back to the snapshot files' modification times. In this comparison and in the
      // others, a tie leaves isOlderFirst false, so the second snapshot becomes the baseline.
      if (isOlderFirst == null) {
        isOlderFirst = firstSnapshot.getSnapshotFileOrFail().lastModified() < secondSnapshot.getSnapshotFileOrFail().lastModified();
      }
      final SnapshotDatabase olderSnap = isOlderFirst ? firstSnapshot : secondSnapshot;
      final SnapshotDatabase newerSnap = isOlderFirst ? secondSnapshot : firstSnapshot;
      // Both snapshots must share the same format, since the merge and the metrics below assume
      // that they do; a mismatch ends the action with a ProfilerException.
      if (olderSnap.isLegacyFormat() != newerSnap.isLegacyFormat()) {
        throw new ProfilerException("A HPROF snapshot with CPU samples can only be compared with another HPROF snapshot with CPU samples");
      }
      // When true, the CPU columns are labelled as sample counts rather than milliseconds, the
      // memory section shows only a message, and the exception views are left out.
      final boolean isSamples = olderSnap.isLegacyFormat();
      ButtonPanel panel = new ButtonPanel();
      CollapsibleSection selector = panel.getSelector();
      AnimatedStatusPanel titleLabel = new AnimatedStatusPanel();
      titleLabel.setTitle("Snapshot comparison");
      selector.setHeader(titleLabel);

      // CallTreeMerger.merge fills indexMap with index pairs and observerInfoHolder with the diff
      // values that the call-counting method list needs.
      IndexMap indexMap = new IndexMap();
      Holder<DiffValues> observerInfoHolder = new Holder<DiffValues>();
      SnapshotDatabase mergedSnapshot = CallTreeMerger.merge(olderSnap, newerSnap, indexMap, observerInfoHolder);

      // Holds the inverse of indexMap. The new-snapshot metrics and the "New Count" exception
      // metric use it to turn the index they are given into an index for the newer snapshot's
      // data.
      final IndexMap newToOldIndexMap = new IndexMap();

      // Returning true from the callback lets forEach go on to the next pair. A pair (5, 12)
      // becomes the entry 12 → 5.
      indexMap.forEach((oldIndex, newIndex) -> {
        newToOldIndexMap.put(newIndex, oldIndex);
        return true;
      });

      MessagePanel cpuSection = new MessagePanel();
      cpuSection.setText("CPU");
      selector.addItem(cpuSection);
      ProfilingMode mode = mergedSnapshot.getCpuProfilingMode();
      Icons icons = application.getIcons();
      // The merged snapshot's CPU mode picks the views. With no CPU data only a message is shown.
      // In call-counting mode only a method list is offered. In any other mode the tree and method
      // list are built with column metrics.
      if (mode.isNone()) {
        panel.addTitle("One of the snapshots does not\ncontain CPU profiling results.");
      } else if (mode.isCallCounting()) {
        SelectableItem item1 = new SelectableItem();
        item1.setText("Method list");
        item1.setIcons(new ItemIcons(icons.methodListIcon));
        // The view is given as a factory lambda, so it is only constructed when the ButtonPanel
        // calls it.
        panel.registerButton(item1, () -> {
          return new MethodListPanel(application, mergedSnapshot, "call-counting-diff",
                                               new ReportName("Snapshot comparison"), MenuBuilder.fileToolsMenu(application),
                                               "Nothing matches the pattern", SampleKind.CPU,
                                               observerInfoHolder.get());
        });
      } else {
        // Both snapshots must carry CPU data here; the old metrics read the older snapshot's data
        // directly with the index they are given.
        CallTimes oldCpuObserver = olderSnap.getObserverOrFail();
        CallTimes newCpuObserver = newerSnap.getObserverOrFail();
        final boolean isTracing = mode.isTracing();
        final TimeMetric oldSamples = new TimeMetric(oldCpuObserver) {
          @Override
          @NotNull
          public String getName() {
            return isSamples ? "Old Samples" : "Old Time (ms)";
          }
        };
        // The invocation-count metrics exist only in tracing mode and are null otherwise.
        final CountMetric oldInvocationCount = isTracing ? new CountMetric(oldCpuObserver) {
          @Override
          @NotNull
          public String getName() {
            return "Old Inv. Count";
          }
        } : null;

        // getCount translates the index through newToOldIndexMap before reading the newer
        // snapshot's data. Given the entry 12 → 5, getCount(12) returns the newer data's count at
        // index 5. Index 0 is passed through unchanged. Any other index whose translation is 0
        // yields 0, so a node with no counterpart counts as zero on the new side.
        final TimeMetric newSamples = new TimeMetric(newCpuObserver) {
          @Override
          public long getCount(int oldChildIndex) {
            int childIndex;
            if (oldChildIndex == 0) {
              childIndex = oldChildIndex;
            } else {
              childIndex = newToOldIndexMap.get(oldChildIndex);
              if (childIndex == 0) return 0;
            }
            return super.getCount(childIndex);
          }

          // This column is only ever read through getCount, so computing a value from a thread is
          // not supported.
          @Override
          public long computeFor(@NotNull ProfiledThread thread, int nodeIndex) {
            throw new UnsupportedOperationException();
          }

          @Override
          @NotNull
          public String getName() {
            return isSamples ? "New Samples" : "New Time (ms)";
          }
        };
        // Uses the same index translation as newSamples, applied to invocation counts.
        final CountMetric newInvocationCount = isTracing ? new CountMetric(newCpuObserver) {
          @Override
          public long getCount(int oldChildIndex) {
            int childIndex;
            if (oldChildIndex == 0) {
              childIndex = oldChildIndex;
            } else {
              childIndex = newToOldIndexMap.get(oldChildIndex);
              if (childIndex == 0) return 0;
            }
            return super.getCount(childIndex);
          }

          @Override
          public long computeFor(@NotNull ProfiledThread thread, int nodeIndex) {
            throw new UnsupportedOperationException();
          }

          @Override
          @NotNull
          public String getName() {
            return "New Inv. Count";
          }
        } : null;

        // Bound to the merged snapshot's data but computes each value as new minus old at the same
        // index: with old 40 and new 65 it reports 25, and a negative result means the newer
        // snapshot used less.
        final TimeMetric sampleDiffs = new TimeMetric(mergedSnapshot.getObserverOrFail()) {
          @Override
          public boolean isStatic() {
            return false;
          }

          @Override
          public boolean isTotalOnly() {
            return true;
          }

          @Override
          @NotNull
          public String getName() {
            return isSamples ? "Sample Diff" : "Time Diff (ms)";
          }

          @Override
          public long getCount(int index) {
            return newSamples.getCount(index) - oldSamples.getCount(index);
          }
        };
        // Reads newInvocationCount and oldInvocationCount, which are set whenever isTracing is
        // true, and this metric is itself created only in that case.
        final CountMetric invocationCountDiffs = isTracing ? new CountMetric(mergedSnapshot.getObserverOrFail()) {
          @Override
          @NotNull
          public String getName() {
            return "Inv. Count Diff";
          }

          @Override
          public boolean isTotalOnly() {
            return true;
          }

          @Override
          public long getCount(int index) {
            return newInvocationCount.getCount(index) - oldInvocationCount.getCount(index);
          }
        } : null;
        // Sets the column order: differences first, then old and new values. When not tracing, the
        // three invocation-count slots are null; the array is passed through
        // ArrayUtils.removeNulls, leaving the three time columns.
        final Metric[] metrics = ArrayUtils.removeNulls(new Metric[]{
          sampleDiffs, oldSamples, newSamples,
          invocationCountDiffs, oldInvocationCount, newInvocationCount});
        final ActionGroup actions = MenuBuilder.compactMenu(application);
        final SampleKind kind = SampleKind.CPU;
        SelectableItem treeItem = new SelectableItem();
        treeItem.setText("Call tree – All threads merged");
        treeItem.setIcons(new ItemIcons(icons.callTreeIcon));
        panel.registerButton(treeItem, () -> {
          return new CallTreePanel2(application, mergedSnapshot,
                                    false, true, metrics, null, "cpu-diff-call-tree",
                                    new ReportName("Snapshot comparison"),
                                    actions,
                                    CallTreePanel2.allThreadsMerged,
                                    "No difference", true, kind);
        });
        SelectableItem mListItem = new SelectableItem();
        mListItem.setText("Method list");
        mListItem.setIcons(new ItemIcons(icons.methodListIcon));
        // Builds the method list as the main view of a TabbedDetailsPane, with back traces,
        // callees and merged callees as detail tabs that all share the same metrics.
        panel.registerButton(mListItem, () -> {
          List<Tab> tabs = Arrays.asList(
            new CpuBackTracesView(application, mergedSnapshot, metrics),
            new CalleeListView(application, mergedSnapshot, kind, metrics, null, "cpu-diff-callee-list", noMethodsMessage,
                               MenuBuilder.compactMenu(application),
                               new TopicEntry(HelpTopics.CPU_CALLEE_LIST_VIEW, "Callee list: find out " +
                                                                               "which methods were called from certain methods")),
            new MergedCalleesView(application, mergedSnapshot, metrics)
          );
          AllocationPanel traceList = new AllocationPanel(application, mergedSnapshot, kind, metrics, null, "cpu-diff-method-list",
                                                          new ReportName("Snapshot comparison"),
                                                          actions, AllocationPanel.DEFAULT_TITLE,
                                                          "No difference", true);
          TabbedDetailsPane pane = new TabbedDetailsPane(traceList, tabs, application.getSettingsRegistry());
          return pane.getComponent();
        });

      }
      selector.addItem(new SeparatorPanel());
      MessagePanel memorySection = new MessagePanel();
      memorySection.setText("Memory");
      selector.addItem(memorySection);
      if (isSamples) {
        String message = "There are no objects in these\nHPROF snapshots.";
        panel.addTitle(message);
      } else {
        final HeapSnapshot oldHeapSnap = olderSnap.getMemoryPart();
        final HeapSnapshot newHeapSnap = newerSnap.getMemoryPart();
        final StatisticsBase oldStatistics;
        final StatisticsBase newStatistics;
        // Per-class statistics over every reachability level are used only when both snapshots
        // have a memory part. Otherwise ClassSizeTotals is built from each whole snapshot.
        if (oldHeapSnap != null && newHeapSnap != null) {
          final ReachabilityLevel[] reachabilityLevels = ReachabilityLevel.values();
          oldStatistics = new SelectedClassStatistics(oldHeapSnap, reachabilityLevels);
          newStatistics = new SelectedClassStatistics(newHeapSnap, reachabilityLevels);
        } else {
          oldStatistics = new ClassSizeTotals(olderSnap);
          newStatistics = new ClassSizeTotals(newerSnap);
        }
        SelectableItem item3 = new SelectableItem();
        item3.setText("Classes");
        item3.setIcons(new ItemIcons(icons.classesIcon));
        panel.registerButton(item3, () -> {
          return new FlatDiffPanel(application, oldStatistics, newStatistics);
        });
        SelectableItem item4 = new SelectableItem();
        item4.setText("Classes and packages");
        item4.setIcons(new ItemIcons(icons.packagesIcon));
        panel.registerButton(item4, () -> {
          return new TreeDiffPanel(application, oldStatistics, newStatistics);
        });
      }

      selector.addItem(new SeparatorPanel());
      MessagePanel exceptionsSection = new MessagePanel();
      exceptionsSection.setText("Exceptions");
      selector.addItem(exceptionsSection);
      // Exception views require that neither snapshot is a plain HPROF or PHD snapshot and that
      // the pair is not in the legacy format; otherwise only a message is shown.
      if (!olderSnap.isHprofVanilla() && !newerSnap.isHprofVanilla()
          && !olderSnap.isPhd() && !newerSnap.isPhd() && !isSamples) {
        // Same column order as the CPU views: the difference over the merged instance data, then
        // old, then new. Only the new metric receives newToOldIndexMap, matching the index
        // translation used for CPU.
        final java.util.List<ExceptionCountMetric> metrics = new ArrayList<>();
        metrics.add(new ExceptionCountMetric(mergedSnapshot.getInstanceInfos(), null) {
          @Override
          public boolean isStatic() {
            return false;
          }

          @Override
          public boolean isTotalOnly() {
            return true;
          }

          @Override
          @NotNull
          public String getName() {
            return "Count Diff.";
          }
        });
        metrics.add(new ExceptionCountMetric(olderSnap.getInstanceInfos(), null) {
          @Override
          @NotNull
          public String getName() {
            return "Old Count";
          }
        });
        metrics.add(new ExceptionCountMetric(newerSnap.getInstanceInfos(), newToOldIndexMap) {
          @Override
          @NotNull
          public String getName() {
            return "New Count";
          }
        });
        SelectableItem item5 = new SelectableItem();
        item5.setText("Exception classes");
        item5.setIcons(new ItemIcons(icons.exceptionsIcon));
        panel.registerButton(item5, () -> {
          ExceptionsPanel panel2 = new ExceptionsPanel(application, mergedSnapshot,
                                                       metrics.toArray(new ExceptionCountMetric[0]),
                                                       "Nothing matches the filter");
          panel2.showBackTraces();
          return panel2;
        });
      } else {
        panel.addTitle("One of the snapshots does not\ncontain exception profiling results.");
      }

      GridBagPanelBuilder builder = new GridBagPanelBuilder(3);
      // A three-column header grid with one row for the baseline and one for the newer snapshot;
      // addLabel fills the third column of each row.
      builder.add(textLabel("Old snapshot (the baseline):")).setAnchor(13).setInsetRight(10);
      // The second argument is true exactly when the row holds firstSnapshot, so the hint always
      // marks the snapshot the menu was opened from, whether it turned out older or newer.
      builder.add(snapshotLabel(olderSnap, isOlderFirst));
      builder.addLabel();
      builder.add(textLabel("New snapshot:")).setAnchor(13).setInsetRight(10);
      builder.add(snapshotLabel(newerSnap, !isOlderFirst));
      builder.addLabel();

      builder.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(1.0), Spacing.scale(1.0),
                                                        Spacing.scale(1.0), Spacing.scale(1.0)));
      panel.setCurrentComponent(builder.createPanel());
      panel.selectFirstIfNone();
      panel.fireEvent(SampleKind.CPU);

      ContextUtil.attachBinding(panel, new TopicEntry(HelpTopics.COMPARE_SNAPSHOTS, "Snapshot comparison"));
      // Recorded only after the panel is fully assembled and before it is shown.
      openComparisons.put(panel, mergedSnapshot);
      // The comparison tab goes into the pane of the snapshot the menu was opened from, so that
      // pane is expected to exist.
      TabbedPane pane = application.getMainWindow().getTabPanel().findPane(firstSnapshot);
      if (pane == null) Checks.fail();
      FocusStateStack.saveStateOf(context);
      // The tab title names the other snapshot, because the tab already lives in firstSnapshot's
      // pane.
      pane.addTab("Comparison with " + FileUtils.getDisplayName(secondSnapshot.getSnapshotFileOrFail().getName()), panel);
    }

    private JComponent textLabel(@NotNull String text) {
      TextBuilder label = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
      label.appendText(text);
      return label;
    }

    /**
     * Shows the file's display name, followed by a hint when isOlder is true; callers use that
     * flag to mark the snapshot the comparison was started from.
     */
    private JComponent snapshotLabel(@NotNull SnapshotDatabase snap, boolean isOlder) {
      TextBuilder label = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
      label.appendText(FileUtils.getDisplayName(snap.getSnapshotFileOrFail().getName()));
      if (isOlder) {
        label.appendGap(Spacing.GAP_SMALL);
        label.append("← this snapshot", TextStyles.HINT);
      }
      return label;
    }

    private class ObjectCompareTab extends PageDialog {
      @NotNull
      private final ReachabilityPanel scopeSelector;

      public ObjectCompareTab() {
        scopeSelector = new ReachabilityPanel(application.getSettingsRegistry(), "compare-snapshot", "Compare objects of these reachability scopes:");
        add(scopeSelector);
        getOkAction().setText2("Compare");
      }
    }
  }
}
