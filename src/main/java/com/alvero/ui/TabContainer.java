package com.alvero.ui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tabs of views. A tab whose content takes the keyboard focus is brought forward while
 * autoSelect is on. With navigation locked (the default), the tabbed pane's own keys do not switch
 * tabs; the Select Next/Previous Tab actions unlock it for their switch.
 */
public class TabContainer extends JTabbedPane {
  /** Off while a view scrolls its content into place, so that focus moves do not switch tabs. */
  public static boolean autoSelect = true;

  private boolean navigationLocked = true;

  private final PropertyChangeListener focusListener = e -> {
    Object owner = e.getNewValue();
    if (autoSelect && owner instanceof Component && isShowing()) selectTabOf((Component)owner);
  };

  public TabContainer() {
  }

  @Override
  public void addNotify() {
    super.addNotify();
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusListener);
  }

  @Override
  public void removeNotify() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusListener);
    super.removeNotify();
  }

  private void selectTabOf(@NotNull Component component) {
    for (int i = 0; i < getTabCount(); i++) {
      Component tab = getComponentAt(i);
      if (tab != null && i != getSelectedIndex() && SwingUtilities.isDescendingFrom(component, tab)) {
        setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * Whether the Close Tab action may close the tab.
   */
  public boolean isTabClosable(int index) {
    return true;
  }

  /**
   * Whether the user may switch to the tab by clicking it.
   */
  public boolean isTabEnabled(int index) {
    return true;
  }

  @Override
  public void insertTab(@Nullable String title, @Nullable Icon icon, Component component, @Nullable String tip, int index) {
    super.insertTab(title, icon, component, tip, index);
    setEnabledAt(index, isTabEnabled(index));
  }

  public final void setNavigationLocked(boolean locked) {
    navigationLocked = locked;
  }

  public final void selectNextTab() {
    int count = getTabCount();
    if (count > 0) setSelectedIndex((getSelectedIndex() + 1) % count);
  }

  public final void selectPreviousTab() {
    int count = getTabCount();
    if (count > 0) setSelectedIndex((getSelectedIndex() - 1 + count) % count);
  }

  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    if (navigationLocked) {
      Object action = getInputMap(condition).get(ks);
      if (action instanceof String && ((String)action).startsWith("navigate")) return false;
    }
    return super.processKeyBinding(ks, e, condition, pressed);
  }
}
