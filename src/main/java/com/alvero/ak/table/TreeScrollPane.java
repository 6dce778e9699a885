package com.alvero.ak.table;

import com.alvero.ui.scroll.LabeledScrollPane;

import javax.swing.JScrollBar;
import javax.swing.event.TableModelListener;

import org.jetbrains.annotations.NotNull;

/**
 * The scroll pane a TreeTable must be shown in. While the table has no rows, it shows the table's
 * empty text (or whatever was put into its label) over the empty area.
 */
public class TreeScrollPane extends LabeledScrollPane {
  private final @NotNull TreeTable<?> table;

  public TreeScrollPane(final @NotNull TreeTable<?> table) {
    super(table);
    this.table = table;
    setLabelText(table.getEmptyText());
    table.addPropertyChangeListener("emptyText", e -> setLabelText((String)e.getNewValue()));
    final TableModelListener repaintOnChange = e -> repaint();
    table.getModel().addTableModelListener(repaintOnChange);
    table.addPropertyChangeListener("model", e -> {
      if (e.getOldValue() instanceof javax.swing.table.TableModel) {
        ((javax.swing.table.TableModel)e.getOldValue()).removeTableModelListener(repaintOnChange);
      }
      ((javax.swing.table.TableModel)e.getNewValue()).addTableModelListener(repaintOnChange);
    });
  }

  public final @NotNull TreeTable<?> getTable() {
    return table;
  }

  /**
   * The scroll bar that scrolls the given model column's rows: all columns scroll together.
   */
  public final @NotNull JScrollBar getScrollBar(final int modelColumn) {
    return getVerticalScrollBar();
  }

  @Override
  protected boolean hasLabelText() {
    return super.hasLabelText() && table.getRowCount() == 0;
  }
}
