/*
 * Radio menu item that selects the dark theme through the theme manager.
 */
package com.alvero.actions;

import com.alvero.ui.theme.ThemeManager;
import com.alvero.ui2.Theme;

import org.jetbrains.annotations.NotNull;

public final class DarkThemeAction extends RadioItemAction {
    public DarkThemeAction(@NotNull ThemeManager themeManager) {
        super(themeManager, Theme.DARK);

        setText2("Dark{k}");
    }
}
