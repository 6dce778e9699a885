/*
 * Static factories for widgets the license pages share: a label restyled through a FontCache built
 * from that label, and a button that slides the wizard back to its choice page.
 */
package com.alvero.license.ui;

import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.ActionButton;
import com.alvero.ui.FontCache;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public final class Components {
  @NotNull
  public static JLabel createLabel(@NotNull String text) {
    JLabel component = new JLabel(text);
    FontCache fontCache = new FontCache(component);
    // The cache is seeded with the label's own font before styledFont derives the replacement
    // font.
    fontCache.setFont(component.getFont());
    component.setFont(fontCache.styledFont(8));
    return component;
  }

  @NotNull
  public static ActionButton createEnterKeyButton(@NotNull LicenseWizard wizard) {
    ActionButton button = new ActionButton("enter another license key");
    button.addActionListener(event -> wizard.showPage(wizard.getChoicePage(), AbstractTabPane.Transition.SLIDE_TO_RIGHT));
    return button;
  }
}
