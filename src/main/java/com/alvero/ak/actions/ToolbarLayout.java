package com.alvero.ak.actions;

import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/**
 * A row (axis BoxLayout.X_AXIS) or column (BoxLayout.Y_AXIS) of the group's actions: a
 * ToolbarButton for an action with an icon, a push button with its text otherwise. Each action's
 * peer is its button. While shown, the actions are prepared again every 300 ms, so the buttons
 * follow the state of the window (selection, focus).
 */
public class ToolbarLayout extends JPanel {
  private final @NotNull ActionGroup group;
  private final @NotNull Timer timer = new Timer(300, e -> updateActions());

  public ToolbarLayout(@NotNull ActionGroup group, int axis) {
    this.group = group;
    setLayout(new BoxLayout(this, axis));
    setOpaque(false);
    boolean vertical = axis == BoxLayout.Y_AXIS || axis == BoxLayout.PAGE_AXIS;
    for (ToolbarAction action : group.getActions()) {
      if (getComponentCount() > 0) add(vertical ? Box.createVerticalStrut(4) : Box.createHorizontalStrut(2));
      if (action.getType() == ToolbarAction.ActionType.SEPARATOR) {
        JSeparator separator = new JSeparator(vertical ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL);
        separator.setMaximumSize(vertical ? new Dimension(Integer.MAX_VALUE, 2) : new Dimension(2, Integer.MAX_VALUE));
        add(separator);
        continue;
      }
      JComponent button;
      // Popup items (the profiling toggles) get their icon only in prepare.
      if (action.getSmallIcon() != null || action instanceof PopupAction) {
        button = new ToolbarButton(action);
      } else {
        button = new JButton(action);
        button.setFocusable(action.isFocusable());
        if (vertical) button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
      }
      button.setAlignmentX(Component.LEFT_ALIGNMENT);
      button.setAlignmentY(Component.CENTER_ALIGNMENT);
      action.setPeer(button);
      add(button);
    }
  }

  public final void setMargins(@NotNull Insets margins) {
    setBorder(BorderFactory.createEmptyBorder(margins.top, margins.left, margins.bottom, margins.right));
  }

  /**
   * Prepares every action with the data context of this toolbar.
   */
  public final void updateActions() {
    DataContext context = ContextUtil.createContext(this);
    for (ToolbarAction action : group.getActions()) {
      if (action.getType() != ToolbarAction.ActionType.SEPARATOR) action.prepare(context);
    }
  }

  @Override
  public void addNotify() {
    super.addNotify();
    updateActions();
    timer.start();
  }

  @Override
  public void removeNotify() {
    timer.stop();
    super.removeNotify();
  }
}
