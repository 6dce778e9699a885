/*
 * Radio menu item that selects the bright theme through the theme manager.
 */
package com.alvero.actions;

import com.alvero.ui.theme.ThemeManager;
import com.alvero.ui2.Theme;

import org.jetbrains.annotations.NotNull;

public final class BrightThemeAction extends RadioItemAction {
    public BrightThemeAction(@NotNull ThemeManager themeManager) {
        super(themeManager, Theme.BRIGHT);

        setText2("Bright{h}");
    }
}
