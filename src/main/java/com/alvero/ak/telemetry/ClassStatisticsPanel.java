/*
 * Shows a live table of per-class instance counts and shallow sizes read from a SnapshotDatabase.
 * A RecordUpdater calls refreshData, which copies the database's instanceCounts into the shared
 * entries map under that map's lock. On the Swing event thread it then passes totals to the
 * columns and clears the table model, so the table reloads through snapshotEntries. When the
 * database has a controller, a time bar lets the user mark current values, and from then on two
 * extra columns show each class's change since the mark.
 */
package com.alvero.ak.telemetry;

import com.alvero.actions.MenuBuilder;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.obfuscator.ClassRef;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.snapshot2.TimeStats;
import com.alvero.heap.stats.ClassKey;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.PopupMenus;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ui.actions.ProfilerContext;
import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.export.ReportName;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.objects.TypeOrderComparator;
import com.alvero.ak.diff.view.ClassIdComparator;
import com.alvero.ak.diff.view.CountValueColumn;
import com.alvero.ak.diff.view.ObjectLabelRenderer;
import com.alvero.ak.diff.view.ShallowSizeCell;
import com.alvero.ak.diff.view.ShallowSizeComparator;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.NodeFilter;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.util.Counter;
import com.alvero.util.Assertions;
import com.alvero.util.RecordEntry;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Comparator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClassStatisticsPanel extends JPanel {
  @NotNull
  private final SessionComponent session;
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final IntKeyedMap<ClassEntry> entries = new IntKeyedMap<ClassEntry>();
  @NotNull
  private final StatisticsTable table;

  /**
   * Set by markCurrentValues; until then the delta columns leave their cells unset.
   */
  private boolean deltaActive;
  /**
   * Name-resolver version seen by the last refresh; a different version makes refreshData rebuild
   * every entry.
   */
  private int lastGeneration;

  public ClassStatisticsPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @Nullable ToolbarRowFactory toolbar,
                              @Nullable ProfilerContext context) {
    super(new GridBagLayout());
    UsageStatistics.registerComponent(this);

    this.session = session;
    this.myDb = db;
    // Starts at the current version, so the first refresh does not count as a mapping change.
    lastGeneration = db.getNameResolver().version;

    ProfilerController controller = db.getController();
    // The time bar and the delta columns exist only when there is a controller, and then both
    // toolbar and context must be non-null or Assertions.fail is reached.
    if (controller != null) {
      if (toolbar == null) Assertions.fail();
      JPanel timeBar = new JPanel(new GridBagLayout());

      if (context == null) Assertions.fail();
      timeBar.add(context.getComponent(), new GridConstraints(1, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 5, 0, 0)));

      final JButton button = SwingUtils.createPushButton("Mark Current Values");
      SwingUtils.configureButton(button);
      button.setFocusable(false);

      timeBar.add(button, new GridConstraints(2, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 10, 0, 0)));
      button.addActionListener(event -> markCurrentValues());
      // An empty label with weight 1.0 takes the spare width, which keeps the context component
      // and the button at the left.
      timeBar.add(new JLabel(), new GridConstraints(3, 1, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE));
      add(timeBar, new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(5, 0, 5, 0)));
    }

    table = new StatisticsTable(new StatisticsModel(controller != null), MenuBuilder.fileToolsMenu(session));
    final TreeScrollPane scrollPane = new TreeScrollPane(table);
    add(scrollPane, new GridConstraints(0, 1, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));

    // Supplies the selected row's full class name as its text value, or null when the selection is
    // not a class entry holding a ClassKey.
    ContextUtil.putValue(table, DataKeys.TextKey, () -> {
      Object sel = table.getSelectedObject();
      if (sel instanceof ClassEntry) {
        Object key = ((ClassEntry)sel).payload;
        if (key instanceof ClassKey) {
          return ((ClassKey)key).getClassFile().getFullName();
        }
      }
      return null;
    });
  }

  /**
   * Copies each entry's current count and size into its marks, so every delta reads zero until a
   * later refresh changes the values. It then enables the delta columns and clears the model so
   * the table redraws.
   */
  private void markCurrentValues() {
    synchronized (entries) {
      Object[] all = entries.values();
      for (int i = 0, length = all.length; i < length; i++) {
        ClassEntry entry = (ClassEntry)all[i];
        entry.markedCount = entry.count;
        entry.markedSize = entry.totalSize;
      }
    }
    deltaActive = true;
    table.clearModel();
  }



  /**
   * Builds a panel with no toolbar or context, which only works for a database without a
   * controller. It refreshes once right away and returns just the table.
   */
  @NotNull
  public static TreeTable<ObjectInfo> createPanel(@NotNull final SessionComponent session, @NotNull final SnapshotDatabase db) {
    ClassStatisticsPanel panel = new ClassStatisticsPanel(session, db, null, null);
    panel.table.refreshData();
    return panel.table;
  }

  private final class StatisticsTable extends TreeTable<ObjectInfo> {
    public StatisticsTable(@NotNull final ObjectInfoList model, @NotNull final ActionGroup menu) {
      super(model, model.getColumnModel(), "No class matches the specified pattern", new ReportName("Class instance statistics"));
      setColumnSettingsKey(session.getSettingsRegistry(), "class-instance-telemetry");
      setRootHandlesVisible(false);
      PopupMenus.setActionGroup(this, menu);

      // Registers with the database so that each update passing getFlags runs refreshData.
      new RecordUpdater<ThreadSnapshot>(myDb, this) {
        // Returns 64 for an unconditional reason, or for a user-initiated one while the table is
        // on screen; any other reason returns 0.
        @Override
        public int getFlags(@NotNull Set<? extends UpdateReason> reason) {
          //noinspection ConstantConditions
          return reason.contains(UpdateReason.UNCONDITIONAL) || (isShowing() && reason.contains(UpdateReason.INITIATED_BY_USER))
                 ? 64 : 0;
        }

        @Override
        protected void performUpdate(@NotNull Set<? extends UpdateReason> reason) {
          refreshData();
        }
      };
    }

    /**
     * Merges the database counts into entries under the lock and touches the table model only
     * afterwards, on the event thread.
     */
    public void refreshData() {
      final Counter acc = new Counter();
      final Counter shallowAcc = new Counter();

      synchronized (entries) {
        ObfuscationMapping stringModel = myDb.getNameResolver();
        // a changed name mapping requires the entries to be recreated with fresh class keys
        boolean flush = lastGeneration != stringModel.version;
        lastGeneration = stringModel.version;

        // Each record maps an int key to a TimeStats whose depth is the instance count, totalTime
        // the shallow size, and count the string id of the class name.
        for (RecordEntry entry : myDb.instanceCounts) {
          final int objectCount = entry.getKey();
          final TimeStats statistics = (TimeStats)entry.getData();
          final int instanceCount = statistics.depth;
          // Negative sizes are clamped to 0.
          final long shallowSize = Math.max(statistics.totalTime, 0);

          // The totals also include records that are later skipped for a missing name.
          acc.add(instanceCount);
          shallowAcc.add(shallowSize);

          ClassEntry classEntry = entries.get(objectCount);
          // An existing entry is updated in place and keeps its ClassKey and marks.
          if (classEntry != null && !flush) {
            classEntry.count = instanceCount;
            classEntry.totalSize = shallowSize;
          }
          else {
            String name = myDb.getString(statistics.count);
            // A record whose name is missing is skipped, which leaves any existing entry for that
            // key as it was.
            if (name == null) continue;
            final ClassRef ref = new ClassRef(myDb, name);
            // Rebuilding keeps the old marks. For example, with markedCount 100, a flush after a
            // name-mapping change still shows a delta of 20 when the new count is 120.
            entries.put(objectCount,
                        new ClassEntry(ClassKey.forClass(ref), instanceCount, shallowSize, (classEntry != null ? classEntry.markedCount : 0),
                                       (classEntry != null ? classEntry.markedSize : 0)));
          }
        }
      }

      // The column totals and the model reset run later on the event thread, after the lock is
      // released.
      SwingUtils.invokeLater(new Runnable() {
          @Override
          public void run() {
            final StatisticsTable table = ClassStatisticsPanel.this.table;
            StatisticsModel model = ((StatisticsModel)table.getTreeModel());
            model.countColumn.setDelay(acc.get());
            model.sizeColumn.setBaseShallow(shallowAcc.get());
            table.clearModel();
          }
        });
    }
  }

  /**
   * One table row. count and totalSize come from ObjectInfo, and the marks hold the values saved
   * by markCurrentValues.
   */
  private static final class ClassEntry extends ObjectInfo {
    //Mutable and changed by different threads (main and EDT)
    public int markedCount;
    public long markedSize;

    public ClassEntry(@NotNull final ClassKey classKey, final int count, final long totalShallowSize, final int markedCount,
                      final long markedTotalSize) {
      super(classKey, count, totalShallowSize, -1L, Integer.MIN_VALUE, Long.MIN_VALUE);
      this.markedCount = markedCount;
      this.markedSize = markedTotalSize;
    }

    /**
     * Growth since the mark: count 120 with markedCount 100 gives 20. Before any mark, markedCount
     * is 0, so the delta equals the count.
     */
    public int countDelta() {
      return count - markedCount;
    }

    public long sizeDelta() {
      return totalSize - markedSize;
    }
  }

  private final class StatisticsModel extends ObjectInfoList {
    @NotNull
    public final CountValueColumn countColumn = new CountValueColumn();

    @NotNull
    public final ShallowSizeCell sizeColumn = new ShallowSizeCell();

    /**
     * The two delta columns are added only in incremental mode, which the panel turns on when the
     * database has a controller.
     */
    public StatisticsModel(final boolean incremental) {
      super(new ChangedEntryFilter());
      addColumn(new ColumnDefinition<ObjectInfo>("Name", new TypeOrderComparator(),
                                                 new ObjectLabelRenderer(session.getIcons(), true)));
      addSortedColumn(new ColumnDefinition<ObjectInfo>("Objects", new ClassIdComparator(), countColumn, "Number of objects"));
      addColumn(new ColumnDefinition<ObjectInfo>("Shallow Size", new ShallowSizeComparator(), sizeColumn,
                                                 "Shallow size of objects (in bytes)"));
      if (incremental) {
        addColumn(new ColumnDefinition<ObjectInfo>("Objects (+/-)", Comparator.comparingInt(o -> ((ClassEntry)o).countDelta()),
                                                   new CountDeltaColumn(), "Differences in number of objects"));
        addColumn(new ColumnDefinition<ObjectInfo>("Size (+/-)", Comparator.comparingLong(o -> ((ClassEntry)o).sizeDelta()),
                                                   new SizeDeltaColumn(), "Differences in shallow size of objects (in bytes)"));
      }
    }

    @NotNull
    protected ClassEntry[] snapshotEntries() {
      synchronized (entries) {
        return entries.toArray(new ClassEntry[entries.size()]);
      }
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      return snapshotEntries();
    }
  }

  /**
   * Hides rows whose count, size and both deltas are all zero, so a class that dropped to zero
   * stays visible while its delta is nonzero.
   */
  private static final class ChangedEntryFilter implements NodeFilter {
    public boolean hasChanges(@NotNull final ObjectInfo entry) {
      ClassEntry statisticsEntry = (ClassEntry)entry;
      return statisticsEntry.count != 0 || statisticsEntry.countDelta() != 0 || statisticsEntry.totalSize != 0 ||
             statisticsEntry.sizeDelta() != 0;
    }

    @Override
    public boolean accept(@NotNull final Object element) {
      return hasChanges((ObjectInfo)element);
    }
  }

  /**
   * Shows countDelta once deltaActive is set; before the first mark the cell is left unset.
   */
  private final class CountDeltaColumn extends ColumnCalculator {
    public CountDeltaColumn() {
      super(true);
    }

    protected void update(@NotNull final ObjectInfo statisticsEntry) {
      if (deltaActive) setValue(((ClassEntry)statisticsEntry).countDelta());
    }

    @Override
    protected void calculate(@NotNull final Object statisticsEntry) {
      update((ObjectInfo)statisticsEntry);
    }
  }

  /**
   * Works like CountDeltaColumn, but for sizeDelta.
   */
  private final class SizeDeltaColumn extends ColumnCalculator {
    public SizeDeltaColumn() {
      super(true);
    }

    protected void update(@NotNull final ObjectInfo statisticsEntry) {
      if (deltaActive) setValue(((ClassEntry)statisticsEntry).sizeDelta());
    }

    @Override
    protected void calculate(@NotNull final Object statisticsEntry) {
      update((ObjectInfo)statisticsEntry);
    }
  }
}
