/*
 * Wraps a single string as a tree value that is also an Item. getValue throws
 * IllegalStateException if the stored string is null.
 */
package com.alvero.calltree;

import com.alvero.heap.stats.Item;

import org.jetbrains.annotations.NotNull;

public class StringValue implements TreeValue, Item {
    private final String value;

    public StringValue(@NotNull String value) {
        this.value = value;
    }

    public @NotNull String getValue() {
        String value = this.value;
        if (value == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return value;
    }
}
