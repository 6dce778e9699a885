/*
 * Builds a matching pair of icons from one factory: one for the normal state in the given or
 * default colours, and one all white for the selected state. SelectableItem.setIcons reads both.
 */
package com.alvero.ak.ui;

import com.alvero.ui.ColorPair;
import com.alvero.ui.laf.icons.IconFactory;

import java.awt.Color;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ItemIcons {
    /**
     * Pair used when no colours are passed to the constructor.
     */
    private static final @NotNull ColorPair DEFAULT_COLORS = new ColorPair(new Color(0, 0, 0, 165), new Color(255, 255, 255, 145));
    private static final @NotNull ColorPair WHITE_COLORS = new ColorPair(Color.WHITE, Color.WHITE);

    private @NotNull final Icon normalIcon;
    private @NotNull final Icon selectedIcon;

    public ItemIcons(@NotNull IconFactory iconFactory) {
        this(iconFactory, DEFAULT_COLORS);
    }

    public ItemIcons(@NotNull IconFactory iconFactory, @NotNull ColorPair colors) {
        normalIcon = iconFactory.createIcon(colors);
        // The selected icon ignores the colours argument and is always white.
        selectedIcon = iconFactory.createIcon(WHITE_COLORS);
    }

    @NotNull Icon getNormalIcon() {
        return normalIcon;
    }

    @NotNull Icon getSelectedIcon() {
        return selectedIcon;
    }
}
