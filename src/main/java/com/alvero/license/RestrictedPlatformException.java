/*
 * Signals a license used on a restricted platform, passing the license and a description to its
 * base class.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public final class RestrictedPlatformException extends LicenseHolder {

    public RestrictedPlatformException(@NotNull License2 license, @NotNull String description) {
        super(license, description);
    }
}
