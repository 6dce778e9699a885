/*
 * Checked SSH failure that carries its SshTarget, so a handler can tell which host and credentials
 * failed.
 */
package com.alvero.aa.sftp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SshException extends Exception {

    @NotNull
    public final SshTarget target;

    public SshException(@NotNull SshTarget target, @NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
        this.target = target;
    }
}
