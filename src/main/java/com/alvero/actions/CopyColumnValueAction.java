/*
 * Builds a popup submenu with one entry per visible column of the selected tree-table row;
 * choosing an entry copies that column's CSV-formatted value to the clipboard. Nothing is added
 * when the focused component is not a TreeTable or has no selected row.
 */
package com.alvero.actions;

import com.alvero.ui.SwingUtils;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.actions.Visibility;
import com.alvero.ak.context.DataContext;
import com.alvero.export.ExportFormat;
import com.alvero.export.ExportUtils;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.StringUtils;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class CopyColumnValueAction extends ActionGroup {
  public CopyColumnValueAction() {
    setText2("Copy Column Value");
    setDescription("Copy value of a particular column");
  }

  /**
   * Clears first so that entries from an earlier selection never remain. The nested group copies
   * this group's own presentation and receives the column entries, and only then is visibility set
   * to POPUP.
   */
  @Override
  public final void prepare(@NotNull DataContext context) {
    clear();
    JComponent component = context.getComponent();
    if (!(component instanceof TreeTable)) return;
    TreeTable table = (TreeTable)component;
    Object value = table.getSelectedObject();
    if (value == null) return;
    ActionGroup group = new ActionGroup();
    group.copyFrom(this);
    setVisibility(Visibility.POPUP);
    for (final ColumnDefinition column : (List<ColumnDefinition>)table.getVisibleColumns()) {
      // Each cell is formatted once here. The menu label truncates it to 50 characters or shows
      // "<empty>" for an empty string, but perform copies the full text.
      final String text = ExportUtils.formatCell(value, column, ExportFormat.CSV);
      ToolbarAction action = new ToolbarAction() {
        {
          setText2((text.isEmpty() ? "<empty>" : StringUtils.truncate(text, 50)) + " (" + column.myName + ")");
        }

        @Override
        public void perform(@NotNull DataContext context) {
          SwingUtils.copyToClipboard(text);
        }
      };
      group.add(action);
    }
    add(group);
  }
}
