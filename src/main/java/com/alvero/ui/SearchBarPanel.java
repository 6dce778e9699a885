/*
 * Combines a FormatSelector for the pattern text with a search button on its right, and binds
 * Ctrl+Space so the search can be run from the keyboard.
 */
package com.alvero.ui;

import com.alvero.settings.StringArraySetting;
import com.alvero.tooltip.TooltipManager;

import java.awt.BorderLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SearchBarPanel extends JPanel {
  @NotNull public final FormatSelector formatSelector;
  @NotNull public final JButton searchButton;

  public SearchBarPanel(@NotNull StringArraySetting setting, @Nullable String tooltip) {
    super(new BorderLayout());

    formatSelector = new FormatSelector(setting, tooltip);
    add(formatSelector, BorderLayout.CENTER);

    searchButton = new SearchButton(formatSelector);
    add(searchButton, BorderLayout.EAST);

    final KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the shortcut fire while focus is on any child of the
    // selector; doClick runs the button's normal action listeners.
    formatSelector.registerKeyboardAction(e -> searchButton.doClick(),
                                          keyStroke,
                                          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    // The button's tooltip shows the shortcut text.
    TooltipManager.getInstance().setTooltipText(searchButton, SwingUtils.formatKeyStroke(keyStroke));
  }
}
