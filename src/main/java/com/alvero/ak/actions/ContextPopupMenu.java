package com.alvero.ak.actions;

import com.alvero.ak.context.ContextUtil;

import java.awt.Component;

import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;

/**
 * A popup menu of the group's actions, prepared for the given component when the menu is built.
 */
public final class ContextPopupMenu extends JPopupMenu {
  public ContextPopupMenu(@NotNull ActionGroup group, @NotNull Component component) {
    MenuFactory.fill(this, group, component, ContextUtil.createContext(component));
  }
}
