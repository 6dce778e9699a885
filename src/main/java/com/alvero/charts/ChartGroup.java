/*
 * Declares a titled group with a sort rank and an emptiness check; EMPTY is a shared zero-length
 * array.
 */
package com.alvero.charts;

import org.jetbrains.annotations.NotNull;

public interface ChartGroup {
    ChartGroup[] EMPTY = {};

    @NotNull
    String getTitle();

    int getSortRank();

    boolean isEmpty();

}
