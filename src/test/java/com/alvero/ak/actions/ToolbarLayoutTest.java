/*
 * Builds a toolbar from a group holding a text action, a separator and an icon action, and checks
 * that each action gets a button peer whose enabled state comes from prepare and is renewed by
 * updateActions.
 */
package com.alvero.ak.actions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.CrossIcon;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

/**
 * The toolbars that dialogs and views build from action groups.
 */
class ToolbarLayoutTest {
  @Test
  void buttonsPerActionAndEnabledAfterPrepare() {
    // A one-element array lets the anonymous action read a flag that the test changes later.
    boolean[] allowed = {true};
    ToolbarAction text = new ToolbarAction() {
      {
        setText2("Remove{R}");
      }

      @Override
      public void prepare(@NotNull DataContext context) {
        setEnabled(allowed[0]);
      }

      @Override
      public void perform(@NotNull DataContext context) {
      }
    };
    ToolbarAction icon = new ToolbarAction() {
      {
        setIcon(new CrossIcon(8, Color.BLACK));
      }

      @Override
      public void perform(@NotNull DataContext context) {
      }
    };
    ToolbarLayout toolbar = new ToolbarLayout(new ActionGroup(text, ActionGroup.SEPARATOR, icon), BoxLayout.Y_AXIS);
    // The text action's peer is a JButton; the icon-only action's peer is a ToolbarButton.
    assertTrue(text.getPeer() instanceof JButton);
    assertTrue(icon.getPeer() instanceof ToolbarButton);
    assertTrue(text.getPeer().isEnabled());
    allowed[0] = false;
    toolbar.updateActions();
    assertFalse(text.getPeer().isEnabled());
  }
}
