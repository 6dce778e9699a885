/*
 * Ties a license to specific processes. If the flags mention pid_ at all, the current process id
 * must appear as a whole pid_<n> token, or a host mismatch is thrown. Flags without pid_ pass
 * unchecked.
 */
package com.alvero.license;

import com.alvero.Natives;
import com.alvero.util.ArrayUtils;

import org.jetbrains.annotations.NotNull;

public final class PidRestrictionCheck implements LicenseAction {

    @NotNull
    private final License license;

    public PidRestrictionCheck(@NotNull License license) {
        this.license = license;
    }

    @Override
    public void run() throws HostMismatchException {
        String flags = license.licenseFlags;

        String[] tokens = flags.split(",");
        // a key bound to processes lists the allowed ones as pid_<n> flags
        if (flags.contains("pid_")) {
            String requiredPid = "pid_" + Natives.getPid();
            if (!ArrayUtils.contains(tokens, requiredPid)) {
                throw new HostMismatchException("License is not valid for this running instance");
            }
        }
    }
}
