/*
 * Builds the thread states view: a control column on the west and a tabbed split in the center,
 * both driven by one FilteredObjectSet created from the session and snapshot database. Each
 * control turns its current value into a column filter, pattern filter, sorter or flag on that
 * model. The model's change listener refreshes the matched-thread summary. Escape is bound against
 * the model's static selection references.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.telemetry.ClearSelectionAction;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.FilterField;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.TextStyles;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.ValueRenderer;
import com.alvero.ui.ComboBox;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.alarms.ColorPolicy;
import com.alvero.ak.alarms.TableTreePanel;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringArraySetting;
import com.alvero.util.ArrayUtils;
import com.alvero.util.MathUtil;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThreadStatesPanel extends JPanel {
  
  @NotNull private final SessionComponent session;
  /**
   * Shared by both halves. The controls write filters and sorting into it, and the timeline, stack
   * trace and estimate panels are all built from it.
   */
  @NotNull private final FilteredObjectSet model;
  @NotNull private final StatesSplitPanel splitPane;
  
  public ThreadStatesPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase database) {
    super(new BorderLayout());
    com.alvero.statistics.UsageStatistics.registerComponent(this);
    this.session = session;

    // This must be assigned before ControlPanel is constructed, because that constructor reads
    // model and session through the outer instance.
    model = new FilteredObjectSet(session, database);

    ControlPanel controlPanel = new ControlPanel(model.visibility);
    add(controlPanel, BorderLayout.WEST);
    
    splitPane = new StatesSplitPanel();
    add(splitPane, BorderLayout.CENTER);

    // Pushes the controls' starting state into the model, so the model begins in step with what
    // the controls show.
    controlPanel.applyFilter();
    controlPanel.applySort();

    // Registered after the initial apply calls, so the summary is first written on an update
    // delivered after this point. It reads the thread table, which splitPane already holds by
    // then.
    model.addListener(new FilteredObjectSet.ChangeListener2() {
      @Override
      public void onUpdate(@NotNull FilteredObjectSet.UpdateKind kind) {
        controlPanel.updateSummary();
      }
    });
    
    ClearSelectionAction.bindEscapeKey(this, model.staticRefs);
  }

  /**
   * A vertical GridBag column of control blocks. row advances once per block so each one lands on
   * the next grid row, and the final tree block takes all the remaining vertical weight.
   */
  private final class ControlPanel extends JPanel {
    @NotNull private final TextBuilder summary = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    @NotNull private final ComboBox<ThreadListFilter> stateCombo;
    @NotNull private final JCheckBox internalThreadsBox;
    @NotNull private final FilterField threadFilter;
    @NotNull private final ComboBox<NamedComparator> sortCombo;
    @NotNull private final ComboBox<String> orderCombo;

    public ControlPanel(@NotNull final ColorPolicy visibility) {
      super(new GridBagLayout());

      int row = 0;

      {
        GridBagPanelBuilder b = new GridBagPanelBuilder(Integer.MAX_VALUE);
        b.add(SwingUtils.createSectionLabel("Show"));
        b.addLabel();
        summary.setFont(Fonts.getSmallFont());
        b.add(summary);
        JPanel panel = b.createOpaquePanel();
        panel.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(0.5), Spacing.scale(1.0), Spacing.scale(0.5), Spacing.scale(1.0)));
        add(panel, new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL));
      }

      {
        GridBagPanelBuilder b = new GridBagPanelBuilder(Integer.MAX_VALUE);
        stateCombo = SwingUtils.createComboBox(ThreadListFilter.values());
        // The list starts on live and finished threads. Each later selection rebuilds the whole
        // ThreadFilter through applyFilter.
        stateCombo.setSelectedItem(ThreadListFilter.LIVE_AND_FINISHED);
        SwingUtils.onSelectionChange(stateCombo, this::applyFilter);
        b.add(stateCombo);
        b.addLabel();
        add(b.createOpaquePanel(), new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, Spacing.scale(2.0), Spacing.scale(0.5), 0)));
      }

      {
        GridBagPanelBuilder b = new GridBagPanelBuilder(Integer.MAX_VALUE);
        internalThreadsBox = SwingUtils.createCheckBox("JVM and agent internal threads{J}");
        // Toggling internal threads also goes through applyFilter, so it is combined with the
        // current state selection and thread pattern.
        internalThreadsBox.addActionListener(event -> applyFilter());
        b.add(internalThreadsBox);
        b.addLabel();
        add(b.createOpaquePanel(), new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, Spacing.scale(2.0), Spacing.scale(0.5), 0)));
      }

      {
        // Idle states are handled by the model's own flag rather than by ThreadFilter. The box
        // starts from the model's current value, not from a fixed default.
        final JCheckBox filterBox = SwingUtils.createCheckBox("Idle states{d}");
        filterBox.setSelected(model.isFilterEnabled());
        add(filterBox, new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, Spacing.scale(2.0), Spacing.scale(2.0), 0)));
        filterBox.addActionListener(event -> model.setFilterEnabled(filterBox.isSelected()));
      }

      {
        add(SwingUtils.createSectionLabel("Filter"), new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, Spacing.scale(1.0), Spacing.scale(0.5), Spacing.scale(1.0))));
        SettingsRegistry settings = session.getSettingsRegistry();
        GridBagPanelBuilder b = new GridBagPanelBuilder(2);

        // The pattern is kept in the settings registry under its own key. Every matcher change
        // rebuilds the full ThreadFilter with the other controls' current values.
        threadFilter = new FilterField(null, new StringArraySetting(settings, "states-and-events.filter.thread"), true, false) {
          @Override
          protected void onMatcherChanged(@Nullable Matcher matcher) {
            applyFilter();
          }
        };
        GridBagPanelBuilder.Cell threadLabel = b.add(SwingUtils.createLabel("by thread{r}", threadFilter.getEditor()));
        threadLabel.setInsetBottom(Spacing.scale(0.5)).setInsetRight(Spacing.scale(0.5));
        threadLabel.setAnchor(Anchor.EAST);
        b.addHorizontal(threadFilter).setInsetBottom(Spacing.scale(0.5));

        // Unlike the thread pattern, a method pattern becomes a separate PatternFilter on the
        // model, and a null matcher is passed on as a null PatternFilter.
        final FilterField methodFilter = new FilterField(null, new StringArraySetting(settings, "states-and-events.filter.method"), true, false) {
          @Override
          protected void onMatcherChanged(@Nullable Matcher matcher) {
            PatternFilter patternFilter = matcher != null ? new PatternFilter(model.myDb, matcher) : null;
            model.setPatternFilter(patternFilter);
          }
        };
        GridBagPanelBuilder.Cell methodLabel = b.add(SwingUtils.createLabel("by method{e}", methodFilter.getEditor()));
        methodLabel.setInsetRight(Spacing.scale(0.5));
        methodLabel.setAnchor(Anchor.EAST);
        b.addHorizontal(methodFilter);
        add(b.createOpaquePanel(), new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, Spacing.scale(2.0), Spacing.scale(2.0), Spacing.scale(1.0))));
      }

      {
        JComponent label = SwingUtils.createSectionLabel("Sort");
        add(label, new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, Spacing.scale(1.0), Spacing.scale(0.5), Spacing.scale(1.0))));
        GridBagPanelBuilder b = new GridBagPanelBuilder(Integer.MAX_VALUE);
        // The comparator list contains a null entry between the name-based and time-based
        // comparators.
        sortCombo = new ComboBox<>(ArrayUtils.toItems(new NamedComparator[] {
          new CpuTimeComparator(),
          new NameComparator(),
          null,
          new StartTimeComparator(),
          new EndTimeComparator()
        }));
        b.add(SwingUtils.createLabel("by thread{b}", sortCombo));
        // The renderer displays each comparator by its myName, for example "Start Time".
        sortCombo.setRenderer(new ThreadRenderer());
        SwingUtils.onSelectionChange(sortCombo, this::applySort);
        b.add(sortCombo).setInsetLeft(Spacing.scale(0.5));
        // Index 0 means ascending and index 1 descending. applySort relies on this order, and the
        // list starts on descending.
        orderCombo = new ComboBox<>(new String[]{"\u2191 Ascending", "\u2193 Descending"});
        orderCombo.setSelectedIndex(1);
        SwingUtils.onSelectionChange(orderCombo, this::applySort);
        b.add(orderCombo).setInsetLeft(Spacing.scale(0.5));
        b.addLabel();
        add(b.createOpaquePanel(), new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, Spacing.scale(2.0), Spacing.scale(2.0), Spacing.scale(1.0))));

        {
          final JCheckBox checkBox = SwingUtils.createCheckBox("Show events{w}");
          checkBox.setFont(label.getFont());
          checkBox.setForeground(label.getForeground());
          // This check box toggles the model's full-scan flag and starts from its current value.
          // It copies the section label's font and color so it looks like a heading.
          checkBox.setSelected(model.isFullScan());
          add(checkBox, new GridConstraints(0, row++, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, Spacing.scale(1.0), Spacing.scale(0.5), Spacing.scale(1.0))));
          checkBox.addActionListener(event -> model.setFullScan(checkBox.isSelected()));
        }
      }

      {
        // Only the tree's scroll view is added to the column. The panel itself is configured to
        // show details and to skip its first load.
        TableTreePanel tree = new TableTreePanel(session, model.myDb, null, visibility);
        tree.setShowDetails(true);
        tree.setConfiguring(true);
        tree.setFirstLoad(false);

        TreeScrollPane treeView = tree.treeView;
        // The width is taken from the controls added so far, and the height is 0. This gives the
        // tree no preferred height, so it only fills the space left over through weighty 1.0.
        Dimension preferredSize = getPreferredSize();
        treeView.setPreferredSize(new Dimension(preferredSize.width, 0));
        // row is not incremented because this is the last block.
        add(treeView, new GridConstraints(0, row, 1, 1, 1.0, 1.0, Anchor.WEST, Fill.BOTH));
      }

      setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 0, 1));
    }

    @Override
    public void updateUI() {
      // Runs on every look-and-feel change, so the panel background follows the current theme
      // after super has reset the UI.
      super.updateUI();

      setBackground(Theme.panel.background);
    }

    /**
     * Rebuilds the summary between reset and commit. For example, 1 matched row out of 12 items
     * reads "Matched 1 thread out of 12", and 3 rows read "Matched 3 threads out of 12". The first
     * number comes from the timeline table and the second from the model.
     */
    private void updateSummary() {
      summary.reset();
      summary.append("Matched ", TextStyles.PLAIN);
      int threadCount = splitPane.threadTable.getMatchedThreadCount();
      int totalCount = model.getItemCount();
      String suffix = " thread";
      if (threadCount != 1) {
        suffix += "s";
      }
      summary.append(Integer.toString(threadCount), TextStyles.EMPHASIS).append(suffix, TextStyles.PLAIN)
             .append(" out of ", TextStyles.PLAIN)
             .append(Integer.toString(totalCount), TextStyles.EMPHASIS);
      summary.commit();
    }

    /**
     * Each call replaces the whole column filter, which ThreadRow.matchesFilters then checks by
     * slot. A change in any one of the three controls therefore takes effect together with the
     * other two.
     */
    void applyFilter() {
      ThreadFilter filter = new ThreadFilter(model.myDb, threadFilter.getMatcher(), internalThreadsBox.isSelected(), stateCombo.getSelectedValue());
      model.setColumnFilter(filter);
    }

    /**
     * For a descending order, the selected comparator is wrapped in ReversedComparator. With CPU
     * time descending, the CPU comparison is negated so larger values come first.
     */
    void applySort() {
      final boolean ascending = orderCombo.getSelectedIndex() == 0;
      final NamedComparator selected = sortCombo.getSelectedValue();
      final NamedComparator comparator = ascending ? selected : new ReversedComparator(selected);
      model.setSorter(comparator);
    }
  }

  /**
   * setRatio(0.62) divides the space between the timeline table and the selection details tabs,
   * both of which read from the shared model.
   */
  private class StatesSplitPanel extends TabbedPane2 {
    @NotNull private final TimelinePanel threadTable;

    public StatesSplitPanel() {
      super(TabbedPane2.TabPlacement.TOP_AND_BOTTOM);
      setRatio(0.62);

      threadTable = new TimelinePanel(model);
      setFirstComponent(threadTable);

      // The stack traces panel is not added on its own. It becomes the details panel's stack trace
      // view, next to the CPU estimation view.
      StackTracesPanel stackTraces = new StackTracesPanel(session, model);

      SelectionModel selection = model.staticRefs;
      SelectionDetailsPanel details = new SelectionDetailsPanel(session, selection);
      details.setStackTraceView(stackTraces);
      details.setCpuEstimationView(new EstimatePanel(session, model).getComponent());
      setSecondComponent(details.getTabs());
    }
  }

  /**
   * Carries an empty name because it only wraps the combo's selected comparator inside applySort
   * and is never listed in the combo.
   */
  private static final class ReversedComparator extends NamedComparator {

    @NotNull private final NamedComparator delegate;

    public ReversedComparator(@NotNull NamedComparator delegate) {
      super("");
      this.delegate = delegate;
    }

    public int compareRows(@NotNull ThreadRow thread1, @NotNull ThreadRow thread2) {
      // Negating the delegate's result flips the order, so a pair that compares -1 under the
      // delegate compares 1 here.
      return -delegate.compare(thread1, thread2);
    }

    @Override
    public int compare(@NotNull ThreadRow info1, @NotNull ThreadRow info2) {
      return compareRows(info1, info2);
    }

  }

  private static final class NameComparator extends NamedComparator {

    public NameComparator() {
      super("Name");
    }

    public int compareRows(@NotNull ThreadRow thread1, @NotNull ThreadRow thread2) {
      // Orders rows by their range names using MathUtil.compareStrings.
      return MathUtil.compareStrings(thread1.info.range.getName(), thread2.info.range.getName());
    }

    @Override
    public int compare(@NotNull ThreadRow info1, @NotNull ThreadRow info2) {
      return compareRows(info1, info2);
    }

  }

  private static final class GroupNameComparator extends NamedComparator {

    public GroupNameComparator() {
      super("Group Name");
    }

    public int compareRows(@NotNull ThreadRow thread1, @NotNull ThreadRow thread2) {
      return MathUtil.compareStrings(thread1.info.range.getGroupName(), thread2.info.range.getGroupName());
    }

    @Override
    public int compare(@NotNull ThreadRow info1, @NotNull ThreadRow info2) {
      return compareRows(info1, info2);
    }
  }

  private static final class StartTimeComparator extends NamedComparator {

    public StartTimeComparator() {
      super("Start Time");
    }

    public int compareRows(@NotNull ThreadRow thread1, @NotNull ThreadRow thread2) {
      return MathUtil.compareLongs(thread1.info.range.getStartTime(), thread2.info.range.getStartTime());
    }

    @Override
    public int compare(@NotNull ThreadRow info1, @NotNull ThreadRow info2) {
      return compareRows(info1, info2);
    }
  }
  
  private static final class EndTimeComparator extends NamedComparator {

    public EndTimeComparator() {
      super("End Time");
    }

    /**
     * With end times 0 and 500, the first becomes Long.MAX_VALUE and sorts after 500 in ascending
     * order. Two unfinished threads compare as equal.
     */
    public int compareRows(@NotNull ThreadRow thread1, @NotNull ThreadRow thread2) {
      // an end time of 0 means the thread has not finished, so it sorts last
      long end1 = thread1.info.range.getEndTime();
      if (end1 == 0) {
        end1 = Long.MAX_VALUE;
      }
      long end2 = thread2.info.range.getEndTime();
      if (end2 == 0) {
        end2 = Long.MAX_VALUE;
      }
      return MathUtil.compareLongs(end1, end2);
    }

    @Override
    public int compare(@NotNull ThreadRow info1, @NotNull ThreadRow info2) {
      return compareRows(info1, info2);
    }
  }

  /**
   * Orders rows by info.lastTimestamp(), the thread's CPU time so far (ns).
   */
  private static final class CpuTimeComparator extends NamedComparator {

    public CpuTimeComparator() {
      super("CPU Time");
    }

    public int compareRows(@NotNull ThreadRow thread1, @NotNull ThreadRow thread2) {
      return MathUtil.compareLongs(thread1.info.lastTimestamp(), thread2.info.lastTimestamp());
    }

    @Override
    public int compare(@NotNull ThreadRow info1, @NotNull ThreadRow info2) {
      return compareRows(info1, info2);
    }
  }

  /**
   * Renders each sort-combo entry by its myName. The Object overload casts the value to
   * NamedComparator and delegates to the typed method.
   */
  private static final class ThreadRenderer extends ValueRenderer {
    protected void renderValue(@NotNull NamedComparator object) {
      appendText(object.myName);
    }

    @Override
    protected void renderValue(@NotNull Object object) {
      renderValue((NamedComparator) object);
    }
  }

}
