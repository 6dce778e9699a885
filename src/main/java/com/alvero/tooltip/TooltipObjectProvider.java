package com.alvero.tooltip;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Determines the object requiring a tooltip for the given mouse event.
 * If null is returned, nothing is shown.
*/
public interface TooltipObjectProvider {

    /**
     * The event argument must not be null, unlike the result.
     */
    @Nullable
    Object getTooltipObject(@NotNull MouseEvent event);

}
