/*
 * Shows exception statistics in a tree table, with a BackTracesPanel below it. A single root gives
 * grouped mode, switched between class and thread by a combo box. Any other number of roots gives
 * a flat table that hides rows with a zero count in the first root. Selecting a row, toggling the
 * caught-exceptions check box, or a change reported by the database source each lead to
 * showBackTraces. That method collects the filtered exception records, marks their throw-frame
 * indices on a database cursor, and hands the cursor to the back-traces panel.
 */
package com.alvero.exceptions;

import com.alvero.actions.MenuBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.ide.PluginInstallSteps;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassKey;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ComboBox;
import com.alvero.ui.Fill;
import com.alvero.ui.FilterManager;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.ThreadLabels;
import com.alvero.ui.ValueRenderer;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ui.render.icons.TitledIcon;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.Checks;
import com.alvero.util.EventThreadGuard;

import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExceptionsPanel extends JPanel implements ComponentSource<ExceptionRow> {
  @NotNull
  private final Icon classIcon;
  @NotNull
  private final Icon threadIcon;
  @NotNull
  private final Icon daemonIcon;

  private static final boolean enabled = true;

  @NotNull
  private final TreeTable<ExceptionRow> table;
  @NotNull
  private final ExceptionTableModelBase tree;
  @NotNull
  private final BackTracesPanel backTraces;
  @NotNull
  private final ComboBox<Category> groupBox;

  /**
   * Registered with the database source only between addNotify and removeNotify, so the panel
   * reacts to source changes only while it is in a displayed hierarchy.
   */
  @NotNull
  private final FilterManager.FilterListener refresher;
  /**
   * Its length decides the mode, and the row filter reads roots[0].
   */
  @NotNull
  private final ExceptionCountMetric[] roots;
  @NotNull
  private final SnapshotDatabase myDb;
  /**
   * Created late in the constructor. Code that runs earlier sees null here, which is why
   * isCaughtHidden checks for it.
   */
  @NotNull
  private final JCheckBox showCaught;

  public ExceptionsPanel(@NotNull SessionComponent sc, @NotNull SnapshotDatabase db,
                         @NotNull String statePrefix) {
    // Wraps the database's instance infos in a single root, so this panel starts in grouped mode
    // with the Group by controls shown.
    this(sc, db, new ExceptionCountMetric[] {new ExceptionCountMetric(db.getInstanceInfos(),
        null)}, statePrefix);
  }

  public ExceptionsPanel(@NotNull SessionComponent sc, @NotNull SnapshotDatabase db,
                         @NotNull ExceptionCountMetric[] roots, @NotNull String tablePrefix) {
    super(new GridBagLayout());
    Checks.checkNonEmpty(roots);
    EventThreadGuard.checkOffEventThread();
    Icons icons = sc.getIcons();
    classIcon =
        new TitledIcon(icons.classIcon, "Exception class");
    threadIcon =
        new TitledIcon(icons.threadIcon, "Exception thread");
    daemonIcon =
        new TitledIcon(icons.daemonThreadIcon, "Exception daemon thread");
    this.myDb = db;
    this.roots = roots;
    // The model is flat exactly when the panel has more than one root.
    this.tree = new ExceptionTableModelBase(db, this, this.roots, new TraceLabeler()) {
      @Override
      protected boolean isFlat() {
        return hasMultipleRoots();
      }
    };

    table = new TreeTableBuilder<ExceptionRow>()
      .withProvider(tree)
      .withName(tablePrefix)
      .withSortModeName("Exception statistics")
      .withAutoExpand()
      .withSettings(sc.getSettingsRegistry(), "exceptions")
      .build();

    // In flat mode a row is kept only if its value in roots[0] is non-zero, counted with the
    // current caught-hidden flag. For example, with two roots a row whose roots[0] count is 0 is
    // hidden. With one root every row passes.
    this.table.applyUpdate(row -> {
      if (hasMultipleRoots()) {
        long value = row.getValue(ExceptionsPanel.this.roots[0], isCaughtHidden());
        if (value == 0) {
          return false;
        }
      }

      return true;
    });

    groupBox = SwingUtils.createComboBox(new Category[] {new Category("Exception Class", classIcon),
        new Category("Exception Thread", threadIcon)});
    groupBox.setRenderer(new CategoryRenderer());
    onSelectionChange();
    groupBox.setSelectedIndex(0);
    // The grouping controls appear only in grouped mode, because flat mode has nothing to group.
    if (!hasMultipleRoots()) {
      add(SwingUtils.createLabel("Group by{G}", groupBox),
          new GridConstraints(
          0, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(5, 10, 5, 10)));
      add(groupBox, new GridConstraints(1, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE,
          new Insets(5, 0, 5, 5)));
    }
    // Rows are matched by their key string. Every selection change redraws the back traces.
    new TableSelectionListener<ExceptionRow>(table) {
      @Override
      @NotNull
      protected Object getKey(@NotNull ExceptionRow row) {
        return row.getKeyString();
      }

      @Override
      protected void selectionChanged(@Nullable ExceptionRow row) {
        showBackTraces();
      }
    };
    showCaught = SwingUtils.createCheckBox("Show exceptions thrown and caught inside filtered methods{e}");
    showCaught.setSelected(true);
    showCaught.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        // Toggling changes which records count, so the old selection is dropped and the back
        // traces are rebuilt.
        clearSelection();
        showBackTraces();
      }
    });
    add(showCaught,
        new GridConstraints(4, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(5, 5, 5, 0)));
    final TabbedPane2 tabs = new TabbedPane2(TabbedPane2.TabPlacement.TOP_AND_BOTTOM);
    tabs.setRatio(0.4);
    tabs.setFirstComponent(new TreeScrollPane(table));
    backTraces = new BackTracesPanel(sc, myDb, this);
    tabs.setSecondComponent(backTraces);
    add(tabs, new GridConstraints(0, 2, 6, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    refresher = () -> {
      clearSelection();
      showBackTraces();
    };
    ActionGroup actionGroup = new ActionGroup();
    actionGroup.addSeparator("File");
    actionGroup.add(MenuBuilder.fileMenuItems(sc));
    actionGroup.addSeparator("Tools");
    actionGroup.add(new PluginInstallSteps(sc));
    // Supplies the selected class name as the table's text value for context actions.
    ContextUtil.putValue(table, DataKeys.TextKey, this::getMethodName);
    PopupMenus.setActionGroup(table, actionGroup);
  }

  /**
   * When the grouping changes, this re-finds the previously selected row. A root is matched by
   * equal method first, or failing that by equal location; then a child of that root with the
   * other field equal is preferred. For example, a row with thread T and class C, after switching
   * to class grouping, selects the root whose location is C, then its child whose method is T. If
   * no child matches, the root itself is selected.
   */
  private void onSelectionChange() {
    SwingUtils.onSelectionChange(groupBox, new Runnable() {
      public void run() {
        // The selection is captured before clearSelection, which would otherwise lose it.
        ExceptionRow selected = table.getSelectedObject();

        clearSelection();
        // find the previously selected row again in the new grouping
        if (selected != null) {
          ExceptionRow matched = null;
          for (ExceptionRow row : (ExceptionRow[]) tree.getRoots()) {
            if (Objects.equals(row.method, selected.method)) {
              matched = row;
              for (ExceptionRow next : (ExceptionRow[]) tree.getChildren(row)) {
                if (Objects.equals(next.location, selected.location)) {
                  matched = next;
                  break;
                }
              }
              break;
            }
            else if (Objects.equals(row.location, selected.location)) {
              matched = row;
              for (ExceptionRow next : (ExceptionRow[]) tree.getChildren(row)) {
                if (Objects.equals(next.method, selected.method)) {
                  matched = next;
                  break;
                }
              }
              break;
            }
          }
          if (matched != null) {
            table.selectObject(matched);
          }
        }
      }
    });
  }

  /**
   * Exactly one root means grouped mode; any other count is treated as flat.
   */
  private boolean hasMultipleRoots() {
    return roots.length != 1;
  }

  public boolean isCaughtHidden() {
    // the table filter may ask before the check box is created
    if (showCaught == null) {
      return false;
    }

    // The box starts selected, so caught exceptions are shown by default and hidden only once the
    // user unchecks it.
    return !showCaught.isSelected();
  }

  private static final class CategoryRenderer extends ValueRenderer<Category> {
    @Override
    protected void renderValue(@NotNull Category value) {
      appendIcon(value.icon);
      appendGap(Spacing.GAP_SMALL);
      appendText(value.text);
    }
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this;
  }

  @Override
  @NotNull
  public TreeTable<ExceptionRow> getTreeTable() {
    return table;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Paired with the removal in removeNotify, so the database source never keeps a listener on a
    // panel that is no longer displayed.
    myDb.getSource().addListener(refresher);
  }

  @Override
  public void removeNotify() {
    myDb.getSource().removeListener(refresher);
    super.removeNotify();
  }

  private static final class Category {
    @NotNull
    private final String text;
    @NotNull
    private final Icon icon;

    public Category(@NotNull String name, @NotNull Icon icon) {
      this.text = name;
      this.icon = icon;
    }
  }

  /**
   * Returns the selected row's method field, or null when no row is selected. showBackTraces and
   * the back-traces columns both use it as the thread filter.
   */
  @Nullable
  public ProfiledThread getSelectedThread() {
    ExceptionRow treeNode = table.getSelectedObject();
    return treeNode != null ? treeNode.method : null;
  }

  @Nullable
  public ClassKey getSelectedMethod() {
    ExceptionRow treeNode = table.getSelectedObject();
    return treeNode != null ? treeNode.location : null;
  }

  /**
   * Rows with byMethod set show the class icon and the class display name of their location. Other
   * rows show their thread, using the daemon icon when the thread's sampled flag is set.
   */
  private final class TraceLabeler extends CellRendererBase<ExceptionRow> {
    @Override
    protected final void render(@NotNull CellContext<? extends ExceptionRow> context) {
      ExceptionRow fData = context.value;
      if (fData.byMethod) {
        ClassKey fInfo = fData.location;
        appendIcon(classIcon);
        appendGap(Spacing.GAP_SMALL);
        appendText(fInfo.getClassFile().getDisplayName());
      }
      else {
        ProfiledThread fData1 = fData.method;
        ThreadLabels.appendThread(fData1, this,
            fData1.sampled ? daemonIcon : threadIcon);
        appendGap(Spacing.GAP_SMALL);
      }
    }
  }

  public void showBackTraces() {
    // With no selected row the records filter would have nothing to narrow on, so the hint is
    // shown instead.
    if (table.getSelectedObject() == null) {
      backTraces.showHint();
      return;
    }

    ProfiledThread selectedThread = getSelectedThread();
    ClassKey selectedClass = getSelectedMethod();

    ArrayList<ExceptionRecord> records =
        myDb.getInstanceInfos().getFilteredRecords(selectedThread, selectedClass, isCaughtHidden());

    // Each matching record's throw-frame index is marked on the cursor. BackTracesPanel shows the
    // hint instead of a tree when the resulting key is empty.
    ObjectKey index = myDb.getCursor();
    for (ExceptionRecord record : records) {
      index.mark(record.throwFrame.getIndex());
    }

    backTraces.show(index, roots);
  }

  private void clearSelection() {
    table.clearModel();
  }

  public void reload() {
    // Records load on the calling thread. The table reset and redraw are then queued on the Swing
    // event thread.
    myDb.getInstanceInfos().loadRecords();
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        clearSelection();
        showBackTraces();
      }
    });
  }

  public boolean isGroupedByClass() {
    // A null box only occurs while the constructor runs; it counts as grouping by class, as does
    // index 0.
    return groupBox == null || groupBox.getSelectedIndex() == 0;
  }

  @Nullable
  private String getMethodName() {
    ExceptionRow panel = getTreeTable().getSelectedObject();
    // Only class rows that have a location yield a name. Thread rows and an empty selection give
    // null.
    if (panel == null || panel.location == null || !panel.byMethod) {
      return null;
    }
    return panel.location.getClassFile().getDisplayName();
  }
}
