/*
 * Abstract metric for a column. Subclasses supply the name, description, format mode, per-node
 * counts and per-thread values. The defaults they may override are ratio 1, default value -1, not
 * total-only, and Kind.OTHER.
 */
package com.alvero.snapshot2;

import com.alvero.ui.ColumnCalculator;

import org.jetbrains.annotations.NotNull;

public abstract class Metric {

    /**
     * A shared zero-length array for returning no metrics.
     */
    public static final Metric[] EMPTY = {};

    public static enum Kind {
        CPU_INVOCATION_COUNT,
        OWN_WEIGHT,
        AVERAGE,
        OTHER
    }

    @NotNull
    public abstract String getName();

    @NotNull
    public abstract String getDescription();

    public abstract boolean isStatic();

    public long getRatio() {
        return 1L;
    }

    public long getDefaultValue() {
        return -1L;
    }

    public boolean isTotalOnly() {
        return false;
    }

    public Kind getKind() {
        return Kind.OTHER;
    }

    @NotNull
    public abstract ColumnCalculator.FormatMode getValueMode();

    public abstract long getCount(int node);

    public abstract long computeFor(ProfiledThread thread, int index);
    
}
