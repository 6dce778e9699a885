/*
 * Chooses the tooltip anchor for a mouse event; the result must not be null.
 */
package com.alvero.tooltip;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

public interface TooltipAnchorProvider {
    @NotNull
    TooltipAnchor getTooltipAnchor(@NotNull MouseEvent event);
}
