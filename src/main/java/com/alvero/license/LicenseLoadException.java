/*
 * Load failure that carries the License it concerns, so a handler can still inspect that license.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public final class LicenseLoadException extends LicenseException {

    @NotNull
    public final License license;

    public LicenseLoadException(@NotNull String description, @NotNull License license) {
        super(description);
        this.license = license;
    }
}
