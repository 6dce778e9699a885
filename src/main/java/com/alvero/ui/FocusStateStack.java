/*
 * Records and restores the selection state of the containers around a UI component. saveState
 * walks from a component up through its parents and builds a chain of restore actions, innermost
 * container first, then pushes that chain onto a shared static stack. isRestorable checks the top
 * chain, and restoreState pops it and replays it. All state is static and held in one list with no
 * synchronization, so callers share a single stack.
 */
package com.alvero.ui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

import com.alvero.ak.context.DataContext;

public class FocusStateStack {
  /**
   * A stack whose last element is the top. Each chain lists one action per recognized ancestor,
   * ordered from the saved component outward.
   */
  private static final ArrayList<ArrayList<SavedAction>> savedStates = new ArrayList<>();

  public static void clear() {
    savedStates.clear();
  }

  public static void saveFocusedComponentState() {
    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    // If no JComponent is found (null), nothing is pushed.
    JComponent realFocusOwner = SwingUtils.findAncestorOrSelf(JComponent.class, focusOwner);

    if (realFocusOwner != null) {
      saveState(realFocusOwner);
    }
  }

  public static void saveStateOf(@NotNull DataContext context) {
    saveState(context.getComponent());
  }

  public static void saveState(@NotNull JComponent component) {
    // A chain is pushed even when no ancestor matched, so an empty chain still counts as
    // restorable and restoreState pops it doing nothing.
    ArrayList<SavedAction> chain = new ArrayList<>();

    Component parent = component;

    while (parent != null) {
      // The branches are exclusive: a container matching several types gets only the first
      // matching action.
      if (parent instanceof TabContainer) {
        final TabContainer navigationTabs = (TabContainer)parent;
        // The index is captured now, so restoring selects whatever tab sits at that position at
        // restore time.
        final int selectedTabIndex = navigationTabs.getSelectedIndex();

        chain.add(new SavedAction<>(navigationTabs, tabs -> tabs.setSelectedIndex(selectedTabIndex)));
      }
      else if (parent instanceof ButtonPanel) {
        final ButtonPanel buttonPanel = (ButtonPanel)parent;
        final int selectedButtonIndex = buttonPanel.getSelectionIndex();

        chain.add(new SavedAction<>(buttonPanel, panel -> panel.selectIndex(selectedButtonIndex)));
      }
      else if (parent instanceof TabPanel) {
        final TabPanel tabPanel = (TabPanel)parent;

        final JComponent selectedTab = tabPanel.getSelectedComponent();

        // With no selected component, this panel contributes no action.
        if (selectedTab != null) {
          // The lambda captures only this weak reference, so the saved chain does not keep the
          // selected tab reachable.
          final WeakReference<JComponent> tabRef = new WeakReference<>(selectedTab);

          chain.add(new SavedAction<>(tabPanel, panel -> {
            final JComponent selected = tabRef.get();

            if (selected != null) {
              panel.setSelectedComponent(selected);
            }
          }));
        }
      }

      parent = parent.getParent();
    }

    savedStates.add(chain);
  }

  public static boolean isRestorable() {
    if (savedStates.isEmpty()) {
      return false;
    }

    ArrayList<SavedAction> actions = savedStates.get(savedStates.size() - 1);

    for (SavedAction action : actions) {
      // Any stale action discards the whole stack, not just the top chain, so this query can have
      // a side effect.
      if (action.isTargetDisplayable() == false) {
        // got invalidated, drop
        savedStates.clear();
        return false;
      }
    }

    return true;
  }

  public static void restoreState() {
    if (savedStates.isEmpty()) {
      return;
    }

    // The chain is popped before replay, so it is consumed even if replay stops early.
    ArrayList<SavedAction> actions = savedStates.remove(savedStates.size() - 1);

    for (SavedAction action : actions) {
      // Actions already applied stay applied; e.g. in chain [panel, tabs], if tabs is gone, the
      // panel's selection was already restored.
      if (action.restoreTarget() == false) {
        // got invalidated, drop all saved states
        savedStates.clear();
        return;
      }
    }
  }

  /**
   * Pairs a weakly held container with the action that reselects its saved child; a collected or
   * undisplayable target makes the action fail.
   */
  private static class SavedAction<T extends JComponent> {
    @NotNull
    final WeakReference<T> target;

    @NotNull
    final Consumer<T> restorer;

    public SavedAction(@NotNull T target, @NotNull Consumer<T> restorer) {
      this.target = new WeakReference<>(target);
      this.restorer = restorer;
    }

    boolean isTargetDisplayable() {
      T t = target.get();
      return t != null && t.isDisplayable();
    }

    boolean restoreTarget() {
      T t = target.get();

      if (t != null && t.isDisplayable() == true) {
        restorer.accept(t);
        return true;
      }
      else {
        return false;
      }
    }
  }
}
