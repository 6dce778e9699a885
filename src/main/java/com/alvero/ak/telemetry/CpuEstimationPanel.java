/*
 * Estimates per-method CPU time for a time range from periodic telemetry stack samples and shows
 * it as a merged call tree. The plotter factory turns each leaf selection into a ConditionalFilter
 * and passes it through showRange to EstimationCardPanel.update. That method scans every telemetry
 * snapshot and credits each thread's gap between consecutive samples to every frame of its stack.
 * It also counts samples per frame and merges event durations in. Finally it raises parents to
 * their children's totals and picks one of three cards: no filter, empty result, or the tree.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarButton;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ui.Anchor;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.ColumnCalculator.FormatMode;
import com.alvero.ui.EmptyLabel;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.SampleKind;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.ide.PluginInstallSteps;
import com.alvero.i.callstats.CpuInterval;
import com.alvero.actions.MenuBuilder;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.collections.primitive.IntSet;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.ConditionalFilter;
import com.alvero.snapshot2.EventTable2;
import com.alvero.snapshot2.GraphTraversal;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotIterator;
import com.alvero.snapshot2.ThreadFilter;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.statistics.UsageStatistics;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CpuEstimationPanel extends JPanel {
  @NotNull public static final String TITLE = "CPU Usage Estimation";
  @NotNull public static final String ACTION_TITLE = "Estimate CPU Usage";
  @NotNull public static final String HINT_NO_RANGE = "To estimate CPU usage, select time range on the graph above";
  @NotNull public static final String HINT_NO_SAMPLES = "Impossible to estimate CPU usage for selected time range, because\n" +
      "it does not contain sufficient number of recorded stack trace samples.\n" +
      "Possibly the range is too short, or stack trace telemetry was disabled.\n" +
      "\n" +
      "Hints:\n" +
      "\n" +
      "- Select a wider range\n" +
      "\n" +
      "- Click on the graph to see nearest available stack trace\n";

  /**
   * Kept so setHeader can remove the previous NORTH component before adding a replacement.
   */
  @Nullable private JComponent header;
  @NotNull private final EstimationCardPanel view;

  @NotNull
  public static CpuEstimationPanel createForEvents(@NotNull SessionComponent component, @NotNull SnapshotDatabase db) {
    // Differs from the plotter variant only in its texts: there is no header and no selection
    // listener, so the panel stays on the no-data card until its owner calls showRange.
    return new CpuEstimationPanel(component, db, "probes.estimated.calltree",
        "To update this view, use 'Estimate CPU Usage' in popup menu in 'Events by Table', 'Event Timeline', or 'Event Call Tree' tabs",
        "Impossible to estimate CPU usage for selected event(s),\n" +
            "because there are no sufficient stack trace samples available in the event(s) time range.\n" +
            "Possibly the event(s) are too short, or stack trace telemetry was disabled.\n" +
            "\n" +
            "Hints:\n" +
            "\n" +
            "- To see the code which caused the event, see the event's stack trace, if available\n" +
            "\n" +
            "- Estimate CPU usage for an enclosing event\n" +
            "\n" +
            "- Estimate CPU usage for a nearby time range, opening the event in telemetry graph");
  }

  @NotNull
  public static CpuEstimationPanel createForPlotter(@NotNull SessionComponent component, @NotNull SnapshotDatabase db,
                                                    @NotNull SelectionModel selection) {
    CpuEstimationPanel panel = new CpuEstimationPanel(component, db, "plotter.estimated.calltree",
        "To estimate CPU usage, select time range on the graph above", HINT_NO_SAMPLES);
    ThreadCountHeader header = new ThreadCountHeader(selection);
    panel.setHeader(header);

    // Recomputes from the current leaf selection, e.g. a selection of 1200..1500 ms becomes a
    // filter of 1,200,000,000..1,500,000,000; a null selection returns to the no-data card and
    // hides the header.
    Runnable refresh = () -> {
      HoverResult range = selection.getLeafSelection();
      if (range != null) {
        // selection is in milliseconds, the filter works in nanoseconds
        ConditionalFilter filter = new ConditionalFilter(null, range.start * 1000000L, range.end * 1000000L);
        panel.showRange(filter, null);
        header.showThreadCount(filter.acceptedCount());
      }
      else {
        panel.showRange(null, null);
      }
      header.setVisible(range != null);
      header.showSelectedRange(range);
    };

    selection.addListener(new SelectionModel.SelectionListener() {
      @Override
      public void selectionChanged(@NotNull SelectionModel.SelectionEvent e) {
        // While multi-select is enabled or no leaf is selected, refresh is skipped and the
        // previous result stays on screen.
        if (!e.isMultiSelectEnabled() && selection.hasLeafSelection()) {
          refresh.run();
        }
      }
    });

    // Runs once immediately so a selection made before the listener was added is reflected.
    refresh.run();

    return panel;
  }

  /**
   * Header whose content slot holds a clear-selection button above a label reporting how many
   * threads the filter accepted.
   */
  private static class ThreadCountHeader extends RangeInfoPanel {
    private TextBuilder infoLabel;

    /**
     * buildContent assigns infoLabel, so showThreadCount works only after construction has
     * finished.
     */
    public ThreadCountHeader(@NotNull SelectionModel selection) {
      UsageStatistics.registerComponent(this);
      setContent(buildContent(selection));
    }

    public void showThreadCount(int count) {
      infoLabel.reset();
      infoLabel.append("CPU usage estimation for ").append(Integer.toString(count)).append(" threads");
    }

    @NotNull
    private JComponent buildContent(@NotNull SelectionModel selection) {
      GridBagPanelBuilder builder = new GridBagPanelBuilder(Integer.MAX_VALUE);

      builder.add(new ToolbarButton(new ClearSelectionAction(selection)))
          .setInsetBottom(Spacing.scale(.5));

      infoLabel = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
      builder.add(infoLabel);
      return builder.createOpaquePanel();
    }
  }

  public CpuEstimationPanel(
      @NotNull SessionComponent component,
      @NotNull SnapshotDatabase db,
      @NotNull String settingsKey,
      @NotNull String description,
      @NotNull String notEnoughDataMessage) {
    // settingsKey is passed through to the call tree. description is shown when there is no filter,
    // notEnoughDataMessage when the tree comes out empty.
    super(new BorderLayout());
    UsageStatistics.registerComponent(this);

    // The card panel starts on the no-data card; nothing is computed until showRange is called.
    view = new EstimationCardPanel(component, db, settingsKey);
    add(view, BorderLayout.CENTER);

    view.setNoDataMessage(description);
    view.setNotEnoughDataMessage(notEnoughDataMessage);
  }

  /**
   * Passing null just removes the current header; the method does not revalidate or repaint by
   * itself.
   */
  public final void setHeader(@Nullable JComponent newHeader) {
    if (header != null) {
      remove(header);
    }
    if (newHeader != null) {
      add(newHeader, BorderLayout.NORTH);
    }
    header = newHeader;
  }

  /**
   * A non-null root restricts crediting to methods for which root.isSetSafe holds.
   */
  public final void showRange(@Nullable ThreadFilter filter, @Nullable ObjectKey root) {
    view.update(filter, root);
  }

  /**
   * Header with a bottom border: a replaceable content slot above a small-font line summarising
   * the selected range.
   */
  public static class RangeInfoPanel extends JPanel {
    @NotNull private final JPanel contentPanel;
    @NotNull private final TextBuilder summaryLabel = new TextBuilder(TextBuilder.LabelKind.COMPONENT);

    public RangeInfoPanel() {
      super(new GridBagLayout());
      setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0));

      GridBagPanelBuilder builder = new GridBagPanelBuilder(Integer.MAX_VALUE);

      contentPanel = new JPanel(new BorderLayout());
      contentPanel.setOpaque(false);
      builder.add(contentPanel)
          .setInsetBottom(Spacing.scale(2));
      builder.addLabel();

      summaryLabel.setFont(Fonts.getSmallFont());
      builder.add(summaryLabel);

      JPanel panel = builder.createOpaquePanel();
      // Half the base gap on top, left and bottom, and a full gap on the right.
      panel.setBorder(BorderFactory.createEmptyBorder(Spacing.GAP_BASE.size / 2, Spacing.GAP_BASE.size / 2,
                                                      Spacing.GAP_BASE.size / 2, Spacing.GAP_BASE.size));
      add(panel, new GridConstraints(0, 0, 1, 1, 1, 0, Anchor.WEST, Fill.HORIZONTAL));
    }

    protected final void setContent(@NotNull JComponent content) {
      contentPanel.removeAll();
      contentPanel.add(content, BorderLayout.CENTER);
    }

    @Override
    public void updateUI() {
      super.updateUI();
      // Reapplied on every look-and-feel update so the background follows the current theme.
      setBackground(Theme.palette.background);
    }

    /**
     * Clearing first means a null range leaves the label empty; e.g. 1200..1500 ms shows start,
     * end and a duration of 300 ms.
     */
    public void showSelectedRange(@Nullable HoverResult range) {
      summaryLabel.reset();
      if (range == null) return;

      summaryLabel.append("Selected range is ", TextStyles.PLAIN);
      summaryLabel.append(ValueFormatter.formatDurationFull(range.start, TimeUnit2.MILLIS), TextStyles.VALUE);
      summaryLabel.append(" ... ", TextStyles.PLAIN);
      summaryLabel.append(ValueFormatter.formatDurationFull(range.end, TimeUnit2.MILLIS), TextStyles.VALUE);
      summaryLabel.append(", duration is ", TextStyles.PLAIN);
      summaryLabel.append(ValueFormatter.formatDurationFull(range.end - range.start, TimeUnit2.MILLIS), TextStyles.VALUE);
    }
  }

  /**
   * Card view holding the no-data message, the not-enough-data message and the estimation call
   * tree; update decides which is shown.
   */
  public static final class EstimationCardPanel extends AbstractTabPane {
    @NotNull private static final String CARD_NO_DATA = "noData";
    @NotNull private static final String CARD_NOT_ENOUGH_DATA = "notEnoughData";
    @NotNull private static final String CARD_ESTIMATION = "estimation";

    @NotNull private final SnapshotDatabase myDb;
    @NotNull private final JLabel noDataLabel;
    @NotNull private final JLabel notEnoughDataLabel;
    @NotNull private final CallTreePanel2 estimationTree;

    public EstimationCardPanel(
        @NotNull SessionComponent component,
        @NotNull SnapshotDatabase db,
        @NotNull String settingsKey) {
      myDb = db;
      // Actions handed to the call tree, grouped under File and Tools separators.
      ActionGroup actionGroup = new ActionGroup();
      actionGroup.addSeparator("File");
      actionGroup.add(MenuBuilder.fileMenuItems(component));
      actionGroup.addSeparator("Tools");
      actionGroup.add(new PluginInstallSteps(component));

      // Created with an empty TimeSeries so the tree has a metric before the first update replaces
      // its descriptors.
      estimationTree = new CallTreePanel2(
          component, db, false, true, new Metric[] { new TimeSeries(new IntLongMap(), new EventTable2()) }, null,
          settingsKey, new ReportName("Call tree (all threads merged, CPU usage estimation)"), actionGroup, null, "",
          false, SampleKind.OTHER);

      noDataLabel = new EmptyLabel(null);
      JPanel noDataPanel = new JPanel(new GridBagLayout());
      noDataPanel.add(noDataLabel, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.NONE));
      addCard(CARD_NO_DATA, noDataPanel);

      notEnoughDataLabel = new EmptyLabel(null);
      JPanel notEnoughDataPanel = new JPanel(new GridBagLayout());
      notEnoughDataPanel.add(notEnoughDataLabel, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.NONE));
      addCard(CARD_NOT_ENOUGH_DATA, notEnoughDataPanel);

      addCard(CARD_ESTIMATION, estimationTree);

      showCard(CARD_NO_DATA);

      ContextUtil.attachBinding(this, new TopicEntry(HelpTopics.CPU_USAGE_ESTIMATION, "CPU usage estimation"));
    }

    public void setNoDataMessage(@Nullable String text) {
      noDataLabel.setText(text);
    }

    public void setNotEnoughDataMessage(@NotNull String text) {
      notEnoughDataLabel.setText(text);
    }

    /**
     * Both maps are rebuilt from scratch on each call; a null filter only switches cards and
     * leaves the tree's previous descriptors in place.
     */
    public void update(@Nullable ThreadFilter filter, @Nullable ObjectKey root) {
      if (filter == null) {
        showCard(CARD_NO_DATA);
        return;
      }

      // Each thread's previous sample timestamp within the current run of consecutive in-range
      // snapshots; a value of 0 is treated as no previous sample.
      IntLongMap threadLastTime = new IntLongMap();
      IntSet filtered = new IntSet();
      // Estimated time per frame ID, summed from the gaps between a thread's samples.
      IntLongMap timeByMethodIDs = new IntLongMap();
      // Per frame, the number of snapshots in which it lay on a credited stack; key 0 counts all
      // such snapshots.
      IndexMap sampleByMethodIDs = new IndexMap();
      // Cursor borrowed from the database and cleared per snapshot to mark frames seen; it is
      // handed back after the scan.
      ObjectKey pathMarker = myDb.getCursor();

      SnapshotIterator it = myDb.getTelemetryIterator();
      while (it.hasNext()) {
        ThreadSnapshot shot = it.nextSnapshot();
        // Scaled by 1,000,000 to match the filter, whose bounds were built from milliseconds times
        // 1,000,000.
        long mark = shot.percent() * 1000000L;
        if (!filter.containsTime(mark)) {
          // An out-of-range snapshot breaks the chain, so no gap is credited across it and each
          // thread's next in-range sample only seeds its start time.
          if (!threadLastTime.isEmpty()) threadLastTime.clear();
          continue;
        }
        CallSite[] entries = shot.entries;
        filtered.clear();
        pathMarker.clear();
        for (CallSite entry : entries) {
          // The thread is taken from the entry's lineNumber field.
          int thread = entry.lineNumber;
          // A rejected sample gets no credit and does not update the thread's last time; since it
          // is not added to filtered, the thread is then dropped below.
          if (!filter.containsSample(mark, thread)) continue;

          long sampleTime = entry.timestamp;
          long prevTime = threadLastTime.get(thread);

          // E.g. samples at 100 and 130 credit 30 to the leaf frame and to each ancestor up the
          // getFrameParent chain until a negative ID.
          if (prevTime != 0) {
            // the time since this thread's previous sample goes to every frame of its current stack
            long duration = sampleTime - prevTime;
            int methodID = entry.methodId;
            // IDs of 0 or below are not credited, and with a root only methods it accepts are
            // credited; frame 0 receives time but is not marked.
            if (methodID > 0 && (root == null || root.isSetSafe(methodID))) {
              for (int id = methodID; id >= 0; id = myDb.getFrameParent(id)) {
                timeByMethodIDs.add(id, duration);
                pathMarker.markIfNonZero(id);
              }
            }
          }

          // Stored even when nothing was credited, so the thread's next sample has a start point.
          threadLastTime.put(thread, sampleTime);
          filtered.add(thread);
        }

        // A frame counts once per snapshot, however many threads had it on their stacks.
        if (!pathMarker.isEmpty()) {
          sampleByMethodIDs.add(0, 1);
          BitMarkerIterator bit = pathMarker.iterator();
          while (bit.advance()) {
            sampleByMethodIDs.add(bit.getMyValue(), 1);
          }
        }

        // forget threads that did not appear in this snapshot
        for (int thread : threadLastTime.keys()) {
          if (!filtered.contains(thread)) threadLastTime.remove(thread);
        }
      }

      // Returns the borrowed cursor once the scan is finished.
      myDb.releaseCursor(pathMarker);

      EventTable2 events = new EventTable2();
      // Event records matching the filter, kept as the time metric's tree and used to raise the
      // sampled totals.
      myDb.collectJeeRecords(events, filter);

      accumulateTotals(events, timeByMethodIDs, sampleByMethodIDs);

      // The tree's emptiness after this replacement decides which card is shown.
      estimationTree.setDescriptors(new Metric[] { new TimeSeries(timeByMethodIDs, events), new SampleSeries(sampleByMethodIDs) });
      if (estimationTree.isEmpty()) {
        showCard(CARD_NOT_ENOUGH_DATA);
      }
      else {
        showCard(CARD_ESTIMATION);
      }
    }

    /**
     * Merges event durations into the sampled estimates, then lifts each node to at least the sum
     * of its children.
     */
    private void accumulateTotals(
        @NotNull final EventTable2 events,
        @NotNull final IntLongMap timeByMethodIDs,
        @NotNull final IndexMap sampleByMethodIDs) {
      events.forEachEntry((key, shots) -> {
        // Only keys with zero in the upper 32 bits are used; the lower 32 bits are the method ID.
        if ((int) (key >> 32) == 0) {
          int methodID = (int) key;
          long time = 0;
          for (CpuInterval interval : shots) time += interval.duration;
          // E.g. intervals of 2 and 3 sum to 5, stored as 5000; the estimate is raised to this
          // value but never lowered here.
          time *= 1000;
          if (timeByMethodIDs.get(methodID) < time) timeByMethodIDs.put(methodID, time);
          for (int id = methodID; id >= 0; id = myDb.getFrameParent(id)) {
            // Gives every frame on the event's path a sample count of at least 1.
            if (sampleByMethodIDs.get(id) <= 0) sampleByMethodIDs.put(id, 1);
          }
        }
        return true;
      });

      // raise every node to at least the sum of its children and pass the result up to the parent
      new GraphTraversal(myDb) {
        // Per parent, the summed final times of the children visited so far; a node's raise is
        // complete only if all its children were visited before it.
        final IntLongMap accumulated = new IntLongMap();

        @Override
        public boolean isMatch(int methodID) {
          long time = timeByMethodIDs.get(methodID);
          long sum = accumulated.get(methodID);
          if (time < sum) {
            time = sum;
            timeByMethodIDs.put(methodID, sum);
          }
          // Frame 0 has no parent to pass its total to; e.g. children of 40 and 70 lift a parent
          // holding 90 to 110.
          if (methodID == 0) return true;
          int parent = myDb.getFrameParent(methodID);
          accumulated.add(parent, time);
          return true;
        }
      }.checkNoCycles();
    }

    /**
     * Time metric backed by the merged per-frame map; computeFor ignores the thread, so every
     * thread reports the same merged value.
     */
    public static final class TimeSeries extends Metric {
      private final IntLongMap times;
      @NotNull public final EventTable2 tree;

      public TimeSeries(IntLongMap times, @NotNull EventTable2 tree) {
        this.times = times;
        this.tree = tree;
      }

      @Override
      public long getCount(int methodID) {
        return times.get(methodID);
      }

      @Override
      public long computeFor(ProfiledThread th, int methodID) {
        return getCount(methodID);
      }

      @Override
      public long getRatio() {
        return 1000000;
      }

      @Override
      @NotNull
      public FormatMode getValueMode() {
        return FormatMode.VALUE_AS_IS;
      }

      @Override
      @NotNull
      public String getName() {
        return "Time (ms)";
      }

      @Override
      @NotNull
      public final String getDescription() {
        return "CPU time approximation";
      }

      @Override
      public final boolean isStatic() {
        return true;
      }
    }

    /**
     * Sample-count metric backed by the per-frame count map; like TimeSeries it ignores the thread
     * in computeFor.
     */
    public static final class SampleSeries extends Metric {
      private final IndexMap sampleCounts;

      public SampleSeries(IndexMap sampleCounts) {this.sampleCounts = sampleCounts;}

      @Override
      public long getCount(int methodID) {
        return sampleCounts.get(methodID);
      }

      @Override
      public long computeFor(ProfiledThread th, int methodID) {
        return getCount(methodID);
      }

      @Override
      @NotNull
      public String getName() {
        return "Samples";
      }

      @Override
      @NotNull
      public final String getDescription() {
        return "Number of time points in which corresponding stack trace has been registered";
      }

      @Override
      public final boolean isStatic() {
        return true;
      }

      @Override
      @NotNull
      public FormatMode getValueMode() {
        return FormatMode.VALUE_AS_IS;
      }
    }
  }
}
