/*
 * Formats ruler tick positions as full durations in the display unit of the ruler's time-scale
 * converter, and returns no label for tick index 0.
 */
package com.alvero.ak.telemetry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link TimeRuler.LabelFormatter} that prints ruler positions as durations.
 * 
 *
 */
public final class RulerLabelFormatter implements TimeRuler.LabelFormatter {
    private final @NotNull TimeRuler ruler;

    public RulerLabelFormatter(@NotNull TimeRuler ruler) {
        if (ruler == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        this.ruler = ruler;
    }

    @Nullable
    @Override
    public String format(long value, int valueIndex) {
        // TimeRuler passes the tick counter as valueIndex, and index 0 is the tick at x = 0, so
        // the ruler origin is left unlabeled.
        if (valueIndex > 0 /* there is no value for index 0 */) {
            return ValueFormatter.formatDurationFull(value,
                    ruler.getTimeScale().getConverter().getDisplayUnit());
        } else return null;
    }
}
