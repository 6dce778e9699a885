/*
 * An immutable pair of a link label and the Runnable it triggers, as error rows use it.
 */
package com.alvero.monitor;

import org.jetbrains.annotations.NotNull;

public class LabeledAction {
    public final @NotNull String label;
    public final @NotNull Runnable action;

    public LabeledAction(@NotNull String label, @NotNull Runnable action) {
        this.label = label;
        this.action = action;
    }
}
