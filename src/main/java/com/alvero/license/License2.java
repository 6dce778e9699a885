/*
 * Wraps a LicenseData record as an immutable license view. The constructor copies its strings,
 * turns millisecond fields into Instant values, and uses the flags string to decide which stored
 * end date becomes the subscription end and which the support end. Most boolean queries test the
 * flags string by substring. Callers register LicenseAction checks with addCheck and later run
 * them in order with runChecks. Static helpers pull prefixed values out of string arrays.
 */
package com.alvero.license;

import com.alvero.util.Assertions;
import com.alvero.util.StringUtils;

import java.time.Instant;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class License2 {
    @NotNull
    protected final LicenseData data;

    @NotNull
    private final String hostId;

    @NotNull
    protected final String version;

    @NotNull
    protected final String licenseFlags;

    @NotNull
    protected final String edition;

    @NotNull
    public final String customerName;

    private final boolean supportAdvanced;

    @NotNull
    public final Instant startTime;

    @Nullable
    private final Instant subscriptionEnd;

    @Nullable
    public final Instant supportEnd;

    @NotNull
    private final ArrayList<LicenseAction> checks = new ArrayList<>();

    public License2(@NotNull LicenseData data) {
        if (data == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.data = data;
        this.version = data.version;
        this.hostId = data.hostId;
        this.customerName = data.customerName;
        this.licenseFlags = data.licenseFlags;
        this.edition = data.edition;

        // Flags are matched by substring, not as separate tokens, so any flags text containing
        // supadv anywhere turns this on; the other flag queries below work the same way.
        this.supportAdvanced = this.licenseFlags.contains("supadv");

        this.startTime = Instant.ofEpochMilli(data.myStartMs);

        // A stored value of 0 means the date is absent and maps to null rather than to the epoch
        // instant.
        Instant s = (data.subscriptionEndMs != 0L) ? Instant.ofEpochMilli(data.subscriptionEndMs) : null;
        Instant t = (data.supportEndMs != 0L) ? Instant.ofEpochMilli(data.supportEndMs) : null;

        // This call works only because licenseFlags is already assigned above; calling
        // getLicenseType before that assignment would hit a null field.
        LicenseType licenseType = getLicenseType();

        // The evaluation flag is tested before the license type, so an evaluation license takes
        // this branch even if its flags also contain subscription, and it then never has a
        // subscription end.
        if (this.licenseFlags.contains("evaluation")) {
            this.subscriptionEnd = null;
            this.supportEnd = s;
        } else if (licenseType.isPerpetual()) {
            this.subscriptionEnd = t;
            this.supportEnd = s;
        } else if (licenseType.isSubscription()) {
            this.subscriptionEnd = s;
            this.supportEnd = null;
        } else {
            throw new IllegalStateException();
        }
    }

    public final void addCheck(@NotNull LicenseAction check) {
        if (check == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.checks.add(check);
    }

    /**
     * Runs the registered checks in the order they were added; the first one that throws stops the
     * loop, and the later checks do not run.
     */
    public final void runChecks() throws LicenseLoadException, UnsupportedPlatformException2, InvalidTokenException, HostMismatchException, LicenseHolder {
        for (LicenseAction a : this.checks) {
            a.run();
        }
    }

    @NotNull
    public final LicenseData getData() {
        LicenseData licenseData = this.data;
        if (licenseData == null) throw new IllegalStateException("Method must not return null");
        return licenseData;
    }

    @NotNull
    public final String getHostId() {
        String hostId = this.hostId;
        if (hostId == null) throw new IllegalStateException("Method must not return null");
        return hostId;
    }

    @NotNull
    public String getVersion() {
        String version = this.version;
        if (version == null) throw new IllegalStateException("Method must not return null");
        return version;
    }

    public boolean isSupportAdvanced() {
        return this.supportAdvanced;
    }

    public boolean isFloating() {
        return isFloatingFlag(this.licenseFlags);
    }

    /**
     * Static so the flag can be tested on a raw flags string without building a license.
     */
    public static boolean isFloatingFlag(@NotNull String licenseFlags) {
        if (licenseFlags == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        return licenseFlags.contains("floating");
    }

    public boolean isFree() {
        return this.licenseFlags.contains("free");
    }

    public boolean isUnpaid() {
        return isUnpaidFlag(this.licenseFlags);
    }

    public static boolean isUnpaidFlag(@NotNull String licenseFlags) {
        if (licenseFlags == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        return licenseFlags.contains("unpaid");
    }

    public boolean hasSupportEnd() {
        return (this.supportEnd != null);
    }

    @NotNull
    public final LicenseType getLicenseType() {
        // Any flags string containing subscription yields SUBSCRIPTION; every other string,
        // including an empty one, yields PERPETUAL.
        LicenseType licenseType = (this.licenseFlags.contains("subscription")) ? LicenseType.SUBSCRIPTION : LicenseType.PERPETUAL;
        if (licenseType == null) throw new IllegalStateException("Method must not return null");
        return licenseType;
    }

    public boolean hasShlsFeature() {
        return this.licenseFlags.contains("shls");
    }

    @Nullable
    public final Instant getSubscriptionEnd() {
        return this.subscriptionEnd;
    }

    @NotNull
    public final Instant requireSubscriptionEnd() {
        // Throws with no message when the end is absent; use getSubscriptionEnd where absence is
        // allowed.
        if (this.subscriptionEnd == null) throw new IllegalStateException();
        Instant instant = this.subscriptionEnd;
        if (instant != null) return instant;
        throw new IllegalStateException("Method must not return null");
    }

    @Nullable
    public final Instant getSupportEnd() {
        return this.supportEnd;
    }

    @NotNull
    public final Instant requireSupportEnd() {
        if (this.supportEnd == null) throw new IllegalStateException();
        Instant instant = this.supportEnd;
        if (instant != null) return instant;
        throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public final Instant getExpiration() {
        // Prefers the support end; only when it is null does the subscription end count, and
        // having neither is treated as a failed assertion.
        if (this.supportEnd != null) {
            Instant instant = this.supportEnd;
            if (instant != null) {
                return instant;
            }
        } else {
            if (this.subscriptionEnd == null) Assertions.fail();

            Instant instant = this.subscriptionEnd;
            if (instant != null) {
                return instant;
            }
        }
        throw new IllegalStateException("Method must not return null");
    }

    @Nullable
    protected static String findValue(@NotNull String[] items, @NotNull String pattern) {
        if (items == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (pattern == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        // The first item that starts with the pattern wins, and only the text after the pattern is
        // returned, e.g. items {"a=1", "max=5"} with pattern "max=" give "5"; an empty pattern
        // matches the first item whole, and a null item throws NullPointerException.
        for (String item : items) {
            if (item.startsWith(pattern)) {
                return item.substring(pattern.length());
            }
        }
        return null;
    }

    @Nullable
    public static Integer findIntValue(@NotNull String[] items, @NotNull String pattern) {
        if (items == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (pattern == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        // No matching item gives null without parsing; otherwise the remainder goes to
        // StringUtils.parseInteger, whose result is returned as is.
        String value = findValue(items, pattern);
        if (value == null) {
            return null;
        }
        Integer result = StringUtils.parseInteger(value);
        return result;
    }
}
