package com.alvero.ui;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ContextPopupMenu;
import com.alvero.ak.actions.ToolbarAction;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context menus built from action groups: a right click (or the menu key, or Shift+F10) on the
 * component shows the group's actions, each prepared with the component's data context.
 */
public final class PopupMenus {
  private static final @NotNull ComponentMap<Point> popupLocations = new ComponentMap<>();

  private PopupMenus() {
  }

  public static void setActionGroup(@NotNull JComponent component, @NotNull ActionGroup group) {
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        maybeShow(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        maybeShow(e);
      }

      private void maybeShow(@NotNull MouseEvent e) {
        if (!e.isPopupTrigger()) return;
        if (component instanceof JTable) {
          JTable table = (JTable)component;
          int row = table.rowAtPoint(e.getPoint());
          if (row != -1 && !table.isRowSelected(row)) table.setRowSelectionInterval(row, row);
        }
        component.requestFocusInWindow();
        show(component, group, e.getPoint());
      }
    });
    AbstractAction showFromKeyboard = new AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        show(component, group, defaultLocation(component));
      }
    };
    component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "showPopupMenu");
    component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK), "showPopupMenu");
    component.getActionMap().put("showPopupMenu", showFromKeyboard);
    bindAccelerators(component, group);
  }

  /**
   * The key strokes the menu shows work while the component has the focus.
   */
  private static void bindAccelerators(@NotNull JComponent component, @NotNull ActionGroup group) {
    for (ToolbarAction action : group.getActions()) {
      if (action instanceof ActionGroup) {
        bindAccelerators(component, (ActionGroup)action);
      } else if (action.getAccelerator() != null) {
        component.getInputMap().put(action.getAccelerator(), action);
        component.getActionMap().put(action, action);
      }
    }
  }

  public static void installActions(@NotNull JComponent component, @NotNull ToolbarAction... actions) {
    setActionGroup(component, new ActionGroup(actions));
  }

  /**
   * Where the last context menu of the component was asked for, in its coordinates; null if none.
   */
  public static @Nullable Point getPopupLocation(@NotNull JComponent component) {
    return popupLocations.get(component);
  }

  private static void show(@NotNull JComponent component, @NotNull ActionGroup group, @NotNull Point point) {
    popupLocations.put(component, point);
    JPopupMenu menu = createPopupMenu(group, component);
    if (menu.getComponentCount() > 0) menu.show(component, point.x, point.y);
  }

  private static @NotNull Point defaultLocation(@NotNull JComponent component) {
    if (component instanceof JTable) {
      JTable table = (JTable)component;
      int row = table.getSelectedRow();
      if (row != -1) {
        Rectangle cell = table.getCellRect(row, 0, true);
        return new Point(cell.x + cell.width / 2, cell.y + cell.height);
      }
    }
    return new Point(component.getWidth() / 2, component.getHeight() / 2);
  }

  /**
   * A menu of the group's actions as they are for the component.
   */
  public static @NotNull JPopupMenu createPopupMenu(@NotNull ActionGroup group, @NotNull Component component) {
    return new ContextPopupMenu(group, component);
  }

  /**
   * A link button that opens a menu of the group's actions below itself.
   */
  public static @NotNull ActionButton createMenuButton(@NotNull String text, @NotNull ActionGroup group) {
    final ActionButton button = new ActionButton(text + " \u25be");
    button.addActionListener(e -> {
      final JPopupMenu menu = createPopupMenu(group, button);
      menu.show(button, 0, button.getHeight());
    });
    return button;
  }
}
