/*
 * Callback for selection changes; the item is null when a group's selection is cleared.
 */
package com.alvero.ak.ui;

import org.jetbrains.annotations.Nullable;

public interface SelectionListener {
    default void onItemSelected(@Nullable SelectableItem item) {
    }
}
