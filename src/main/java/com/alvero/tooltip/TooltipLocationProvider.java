/*
 * Gives the point where a mouse event's tooltip should appear; the result may be null.
 */
package com.alvero.tooltip;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TooltipLocationProvider {
    @Nullable
    Point getTooltipLocation(@NotNull MouseEvent event);
}
