/*
 * Base for array items: it holds an optional raw value and a styled type label, and leaves element
 * count and non-null element lookup to subclasses.
 */
package com.alvero.ak.objects;

import com.alvero.ui.StyledText;
import com.alvero.heap.stats.Item;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ArrayValue implements Item {
    @Nullable
    private final Object value;

    @NotNull
    private final StyledText type;

    protected ArrayValue(@Nullable final Object value, @NotNull final StyledText type) {
        this.value = value;
        this.type = type;
    }

    @NotNull
    public final StyledText getType() {
        return this.type;
    }

    @Nullable
    public final Object getValue() {
        return value;
    }

    public abstract int size();

    @NotNull
    public abstract Item getElement(int index);
}
