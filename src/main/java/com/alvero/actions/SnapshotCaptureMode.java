/*
 * Lists the choices for what happens when a snapshot is captured. Each constant carries a numeric
 * code, a menu label and a description, and the capture menu shows them in declaration order.
 */
package com.alvero.actions;

import org.jetbrains.annotations.NotNull;

public enum SnapshotCaptureMode {
    ASK_TO_OPEN_SNAPSHOT(1, "Ask to Open Snapshot", "Show dialog before opening captured snapshot"),
    OPEN_SNAPSHOT(2, "Open Snapshot", "Immediately open captured snapshot");

    /**
     * Numeric identifier for each mode: 1 for asking first, 2 for opening at once. Kept apart from
     * the enum order.
     */
    private final int code;
    @NotNull
    private final String name;
    @NotNull
    private final String description;

    SnapshotCaptureMode(int code, @NotNull String name, @NotNull String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    public int getCode() {
        return this.code;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    @NotNull
    public String getDescription() {
        return this.description;
    }
}
