package com.alvero.ui.actions;

/**
 * How a nested ActionGroup shows in a menu: NONE puts its actions in line with the others, POPUP
 * makes it a submenu under the group's name.
 */
public enum Visibility {
  NONE,
  POPUP
}
