/*
 * Keeps a polled value that subclasses supply through fetchValue. refresh ignores null or equal
 * results; otherwise it passes the new value to setValue, which stores it and then calls
 * onValueChanged with the old and new values.
 */
package com.alvero.ak.ad.model;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ObservedValue<Type> {
    
    @NotNull
    protected Type value;
    
    public final void refresh() {
        Type newValue = fetchValue();
        if (newValue == null || Objects.equals(newValue, value)) {
            return;
        }
        setValue(newValue);
    }
    
    @NotNull
    protected abstract Type getDefaultValue();
    
    @Nullable
    protected abstract Type fetchValue();

    protected void onValueChanged(@NotNull Type oldValue, @NotNull Type newValue) {
        if (oldValue == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (newValue == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
    }

    protected void setValue(@NotNull Type newValue) {
        if (newValue == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        Type oldValue = value;
        value = newValue;
        onValueChanged(oldValue, newValue);
    }

    /**
     * getDefaultValue runs here, before any subclass constructor body, so overrides must not
     * depend on subclass fields.
     */
    protected ObservedValue() {
        value = getDefaultValue();
    }
}
