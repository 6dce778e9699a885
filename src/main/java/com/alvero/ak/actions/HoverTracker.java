package com.alvero.ak.actions;

import com.alvero.ui.SwingUtils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import org.jetbrains.annotations.Nullable;

/**
 * Follows which toolbar button with a popup the pointer is over, so a pending popup hide can be
 * skipped while the pointer is still on such a button.
 */
final class HoverTracker {
  private static @Nullable WeakReference<ToolbarButton> current;
  private static boolean installed;

  private HoverTracker() {
  }

  /**
   * Called when the pointer enters a toolbar button; starts following the pointer on first use.
   */
  static void enter() {
    if (installed) return;
    installed = true;
    Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
      int id = event.getID();
      if (id != MouseEvent.MOUSE_ENTERED && id != MouseEvent.MOUSE_EXITED) return;
      ToolbarButton button = SwingUtils.findAncestorOrSelf(ToolbarButton.class, (Component)event.getSource());
      if (id == MouseEvent.MOUSE_ENTERED) {
        current = button != null ? new WeakReference<>(button) : null;
      } else if (button != null && getButton() == button) {
        current = null;
      }
    }, AWTEvent.MOUSE_EVENT_MASK);
  }

  /**
   * The button under the pointer if its action opens a popup, else null.
   */
  static @Nullable ToolbarButton getCurrent() {
    ToolbarButton button = getButton();
    return button != null && button.isShowing() && button.getAction() instanceof PopupAction ? button : null;
  }

  private static @Nullable ToolbarButton getButton() {
    WeakReference<ToolbarButton> ref = current;
    return ref != null ? ref.get() : null;
  }
}
