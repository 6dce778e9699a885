/*
 * Holds one non-negative threshold, starting at Long.MAX_VALUE, and tells registered listeners
 * when it changes. setThreshold skips equal values and calls each listener in registration order,
 * passing the new value before the old one.
 */
package com.alvero.ak.ad.model;

import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RangeModel {
    
    @NotNull
    private final ArrayList<RangeListener> listeners = new ArrayList<>();

    private long threshold = Long.MAX_VALUE;

    public final long getThreshold() {
        return threshold;
    }

    /**
     * Negative values are flagged through Assertions.fail, and setting the current value again
     * sends no notification.
     */
    public final void setThreshold(long newThreshold) {
        if (newThreshold < 0) {
            Assertions.fail();
        }
        if (threshold == newThreshold) {
            return;
        }
        long oldThreshold = threshold;
        threshold = newThreshold;
        notifyThresholdChanged(newThreshold, oldThreshold);
    }

    private void notifyThresholdChanged(long newThreshold, long oldThreshold) {
        // Listeners should not add or remove listeners during this callback, because
        // ArrayList.forEach detects changes made while it iterates.
        listeners.forEach(listener -> listener.thresholdChanged(this, newThreshold, oldThreshold));
    }

    @NotNull
    public final List<RangeListener> getListeners() {
        // Returns the internal list itself, so changes made through it affect who gets notified.
        List result = listeners;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    public final void addListener(@NotNull RangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Adding the same listener twice is flagged, while removeListener on an absent listener
        // does nothing.
        if (listeners.contains(listener)) {
            Assertions.fail();
        }
        listeners.add(listener);
    }

    public final void removeListener(@NotNull RangeListener rangeListener) {
        listeners.remove(rangeListener);
    }

    public interface RangeListener {
        default void thresholdChanged(@NotNull RangeModel model, long newThreshold, long prevThreshold) {
            if (model == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }
    }
}
