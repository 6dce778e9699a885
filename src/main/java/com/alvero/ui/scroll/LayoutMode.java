/*
 * Names the two scroll bar layouts a LabeledScrollPane can switch between.
 */
package com.alvero.ui.scroll;

public enum LayoutMode {
    CLASSIC, OVERLAY
}
