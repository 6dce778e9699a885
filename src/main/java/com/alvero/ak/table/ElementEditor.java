package com.alvero.ak.table;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits a cell with the column's CellRenderer component. Using a button in that component ends
 * the edit; the value is the renderer's key (for a check box column, its state).
 */
abstract class ElementEditor<T> extends AbstractCellEditor implements TableCellEditor {
  private static final String WIRED_KEY = "ElementEditor.wired";

  protected final @NotNull TreeTable<T> table;
  protected final @NotNull CellRenderer<T> renderer;
  protected final @NotNull JPanel viewport = new JPanel(null);
  protected @Nullable JComponent component;
  protected int viewportX;
  private final @NotNull ActionListener stopListener = e -> stopCellEditing();

  ElementEditor(final @NotNull TreeTable<T> table, final @NotNull CellRenderer<T> renderer) {
    this.table = table;
    this.renderer = renderer;
    viewport.setOpaque(false);
  }

  /**
   * How much of the node is cut off at the cell's left edge; the component is moved left by it.
   */
  final void setViewportX(final int x) {
    viewportX = x;
    layoutComponent();
  }

  /**
   * The width the component gets in a viewport of the given width.
   */
  protected abstract int componentWidth(int viewportWidth);

  protected final void layoutComponent() {
    final JComponent c = component;
    if (c == null) return;
    c.setBounds(-viewportX, 0, componentWidth(viewport.getWidth()) , viewport.getHeight());
    c.validate();
  }

  @Override
  public boolean isCellEditable(final EventObject e) {
    return e == null || e instanceof MouseEvent;
  }

  @Override
  public Component getTableCellEditorComponent(final JTable jTable, final Object value, final boolean isSelected, final int row, final int column) {
    final T element = table.getTreeModel().toElement(value);
    viewport.removeAll();
    viewportX = 0;
    component = element != null ? renderer.createComponent(element) : null;
    if (component != null) {
      wireButtons(component);
      viewport.add(component);
    }
    viewport.setBackground(table.getRowBackground(row, true));
    return new JPanel(null) {
      {
        setOpaque(false);
        add(viewport);
      }

      @Override
      public void doLayout() {
        viewport.setBounds(0, 0, getWidth(), getHeight());
        layoutComponent();
      }
    };
  }

  private void wireButtons(final @NotNull Component c) {
    if (c instanceof AbstractButton && ((AbstractButton)c).getClientProperty(WIRED_KEY) == null) {
      ((AbstractButton)c).putClientProperty(WIRED_KEY, Boolean.TRUE);
      ((AbstractButton)c).addActionListener(stopListener);
    }
    if (c instanceof Container) {
      for (final Component child : ((Container)c).getComponents()) {
        wireButtons(child);
      }
    }
  }

  @Override
  public Object getCellEditorValue() {
    return renderer.getKey();
  }
}
