/*
 * Builds a checked license from decoded license data, its server key and its license key. The
 * locked state and an activation number come from the key and from the comma-separated flag
 * string. Six checks are registered in the constructor, and the caller triggers them afterwards
 * through runChecks.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public final class License extends License2 {

    @NotNull
    private final ServerKey licenseData;

    @NotNull
    private final LicenseKey key;

    /**
     * Zero when no activation_ flag yields a value; the field stays mutable for subclasses and the
     * package.
     */
    protected int activation;

    private boolean locked;

    public License(@NotNull ServerKey licenseData, @NotNull LicenseKey licenseKey, @NotNull LicenseData info) {
        super(info);

        this.licenseData = licenseData;
        this.key = licenseKey;
        // Either lock source is enough. The flag test is a substring scan of the whole flag
        // string, not a match on one token.
        this.locked = licenseKey.isLocked() || licenseFlags.contains("locked");

        // The flags are split on commas so the lookup works on single tokens, such as an
        // activation_ entry.
        Integer a = findIntValue(licenseFlags.split(","), "activation_");
        this.activation = (a != null) ? (int)a : 0;

        // Each check receives this license, so it sees the flags, key and lock state set just
        // above.
        this.addCheck(new HostIdCheck(this));
        this.addCheck(new PidRestrictionCheck(this));
        this.addCheck(new TokenCheck(this));
        this.addCheck(new SupportPeriodCheck(this));
        this.addCheck(new ExpiryCheck(this));
        this.addCheck(new PlatformCheck(this));
    }

    @NotNull
    public final ServerKey getLicenseData() {
        return licenseData;
    }

    @NotNull
    public final LicenseKey getKey() {
        return key;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Lets callers override the lock state that the constructor derived.
     */
    public final void setLocked(boolean b) {
        locked = b;
    }
}
