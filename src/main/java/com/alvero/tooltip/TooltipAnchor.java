/*
 * Named positions for placing a tooltip, including frame and window corners; BOTTOM is the
 * default.
 */
package com.alvero.tooltip;

public enum TooltipAnchor {
    TOP, LEFT, BOTTOM, RIGHT,

    FRAME_BOTTOM_LEFT_CORNER,

    WINDOW_BOTTOM_LEFT_CORNER_OUTER,

    CUSTOM;

    public static TooltipAnchor defaultAnchor() {
        return BOTTOM;
    }
}
