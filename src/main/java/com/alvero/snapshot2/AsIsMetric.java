/*
 * Base for metrics whose values are shown as they are; the final override stops subclasses from
 * changing the format mode.
 */
package com.alvero.snapshot2;

import com.alvero.ui.ColumnCalculator;

import org.jetbrains.annotations.NotNull;

public abstract class AsIsMetric extends Metric {

    @Override
    @NotNull
    public final ColumnCalculator.FormatMode getValueMode() {
        return ColumnCalculator.FormatMode.VALUE_AS_IS;
    }

}
