/*
 * Array item backed by a fixed array of element items. The constructor rejects a null element
 * through Assertions so that getElement keeps its non-null contract; an index outside 0 to size()
 * - 1 throws ArrayIndexOutOfBoundsException.
 */
package com.alvero.ak.objects;

import com.alvero.ui.StyledText;
import com.alvero.util.Assertions;
import com.alvero.heap.stats.Item;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectArrayValue extends ArrayValue {
    private final Item[] elements;

    public ObjectArrayValue(@Nullable final Object value, @NotNull final Item[] elements, @NotNull final StyledText type) {
        super(value, type);
        Assertions.assertNoNullElements(elements);
        this.elements = elements;
    }

    @Override
    public final int size() {
        return elements.length;
    }

    @Override
    @NotNull
    public final Item getElement(final int index) {
        return elements[index];
    }
}
