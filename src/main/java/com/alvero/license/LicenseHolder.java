/*
 * Defines a license exception that also carries the License2 it concerns, so handlers of runChecks
 * failures can reach that license through getLicense.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public class LicenseHolder extends LicenseException {
    @NotNull
    private final License2 license;

    protected LicenseHolder(@NotNull License2 license, @NotNull String message) {
        super(message);
        // These checks run after super(message), since Java requires the superclass constructor
        // call to come first.
        if (license == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (message == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        this.license = license;
    }

    @NotNull
    public License2 getLicense() {
        License2 license2 = this.license;
        if (license2 == null) throw new IllegalStateException("Method must not return null");
        return license2;
    }
}
