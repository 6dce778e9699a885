/*
 * Four notification severities, each carrying a background and a foreground ColorPair.
 * NotificationLayout paints the balloon with the background. The model and title use the
 * foreground for text, links, the info icon and its separator. All four foreground pairs share the
 * same second colour.
 */
package com.alvero.ak.notice;

import com.alvero.ui.ColorPair;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public enum Severity {
    DANGER(new ColorPair(new Color(245, 216, 219), new Color(221, 78, 66)), new ColorPair(new Color(69, 19, 24), new Color(240, 240, 240))),
    INFO(new ColorPair(new Color(212, 236, 241), new Color(74, 152, 218)), new ColorPair(new Color(30, 83, 95), new Color(240, 240, 240))),
    SUCCESS(new ColorPair(new Color(215, 237, 218), new Color(62, 187, 139)), new ColorPair(new Color(16, 46, 19), new Color(240, 240, 240))),
    WARNING(new ColorPair(new Color(253, 243, 206), new Color(235, 156, 35)), new ColorPair(new Color(129, 100, 13), new Color(240, 240, 240)))
    ;

    @NotNull
    private final ColorPair background;
    @NotNull
    private final ColorPair foreground;

    Severity(@NotNull ColorPair background, @NotNull ColorPair foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    @NotNull
    public ColorPair getBackground() {
        return background;
    }

    @NotNull
    public ColorPair getForeground() {
        return foreground;
    }
}
