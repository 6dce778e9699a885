/*
 * Shows a dialog that lists table names in a one-column tree table, lets the user select several,
 * and asks for confirmation before accepting. The inner model and its renderer read the outer
 * dialog's tableNames and disabledTables. The constructor preselects currentTable when the model
 * contains it. onOk reads the selection, throws on an empty one, lists the names one per line in a
 * Clear/Cancel prompt, and calls the base onOk only for Clear. Callers read the chosen names
 * through getSelectedTables.
 */
package com.alvero.ak.alarms;

import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PageDialog;
import com.alvero.ui.Spacing;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

final class ClearTablesDialog extends PageDialog {

  /**
   * Model whose elements are the outer dialog's tableNames array, so it can only be built after
   * the constructor has assigned that field.
   */
  public final class TableList extends AbstractTreeModel {
    public TableList() {
      super(ArrayUtils.EMPTY_STRING_ARRAY);
      // A single Name column with a case-insensitive comparator. Any name found in disabledTables
      // is rendered with a warning icon and a note after it.
      addColumn(new ColumnDefinition<String>("Name", String.CASE_INSENSITIVE_ORDER, new CellRendererBase<String>() {
        @Override
        protected final void render(@NotNull CellContext<? extends String> cellContext) {
          final String tableName = cellContext.value;
          appendText(tableName);
          if (disabledTables.contains(tableName)) {
            appendGap(Spacing.GAP_SMALL);
            appendIcon(session.getIcons().warningIcon);
            appendGap(Spacing.GAP_SMALL);
            appendText("full - recording is stopped");
          }
        }
      }));
    }

    @NotNull
    protected String[] getTableNames() {
      return tableNames;
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      return getTableNames();
    }
  }

  @NotNull public static final String CLEAR_TITLE = "Clear Tables";

  @NotNull
  private final SessionComponent session;
  @NotNull
  private final TreeTable<String> tableListModel;
  @NotNull
  private final String[] tableNames;
  @NotNull
  private final HashSet<String> disabledTables;

  public ClearTablesDialog(@NotNull SessionComponent session, @NotNull String [] tableNames, @NotNull HashSet<String> disabledTables, @NotNull String currentTable) {
    this.session = session;
    this.tableNames = tableNames;
    this.disabledTables = disabledTables;

    // Auto-sort is turned off. This must run after the field assignments above, because TableList
    // and its renderer read tableNames and disabledTables.
    tableListModel = new TreeTableBuilder<String>().withProvider(new TableList()).withHeaderSticky().setAutoSort(false).build();
    JPanel contentPane = new JPanel(new GridBagLayout());

    add(contentPane, BorderLayout.CENTER);

    TreeScrollPane tableListPane = new TreeScrollPane(tableListModel);

    contentPane.add(new JLabel("Select tables to clear:"), new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.CENTER, Fill.BOTH));
    // Only the list gets weight 1.0 in both directions, so it takes any extra space when the
    // dialog grows.
    contentPane.add(tableListPane, new GridConstraints(0, 2, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    // A currentTable that is not in the model is only logged. Nothing is preselected and the
    // dialog still opens.
    if (!tableListModel.getTreeModel().contains(currentTable)) {
      Log.error("selected table \"" + currentTable + "\" is missing in the model: " + Arrays.asList(tableNames));
    } else {
      tableListModel.selectObject(currentTable);
    }

    setInitialFocus(tableListModel);
    getOkAction().setText2("Clear");
  }

  @NotNull
  public final List<? extends String> getSelectedTables() {
    return tableListModel.getSelectedObjects();
  }

  @Override
  public void onOk() {
    List<? extends String> selected = getSelectedTables();
    // An empty selection throws ProfilerException, so super.onOk is not reached.
    if (selected.isEmpty()) {
      throw new ProfilerException("No tables are selected");
    }
    String allTables = StringUtils.join(selected, "\n", false);
    // Index 0 is "Clear". Any other result, including "Cancel", returns without calling
    // super.onOk.
    int res = MessageDialogs.showOption("Are you sure you want to clear all rows in the following table(s):\n\n" + allTables,
        CLEAR_TITLE, new String[] { "Clear", "Cancel" }, 0);
    if (res != 0) return;
    super.onOk();
  }
}
