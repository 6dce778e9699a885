/*
 * Supplies a color read from a shared ThreadState on every getColor call, so later changes to that
 * state's color field show through. Black goes only to the superclass constructor.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.ColorProvider;
import com.alvero.ak.telemetry.ThreadState;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public final class ThreadColorProvider extends ColorProvider
{
    @NotNull private final ThreadState threadColors;

    public ThreadColorProvider(@NotNull ThreadState threadColors) {
        super(Color.BLACK);
        this.threadColors = threadColors;
    }

    @Override
    @NotNull
    public Color getColor() {
        return threadColors.color;
    }
}
