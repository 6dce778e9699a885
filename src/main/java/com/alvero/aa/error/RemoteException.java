/*
 * Checked exception that pairs a message and optional cause with a non-null ErrorOrigin, exposed
 * as the public final field origin.
 */
package com.alvero.aa.error;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteException extends Exception {
    @NotNull
    public final ErrorOrigin origin;

    public RemoteException(@NotNull ErrorOrigin origin, @NotNull String message) {
        this(origin, message, null);
    }

    public RemoteException(@NotNull ErrorOrigin origin, @NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
        this.origin = origin;
    }
}
