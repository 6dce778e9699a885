/*
 * Turns key text into checked License objects and handles the tasks around them. loadLicense
 * normalizes and validates the text, decodes it through a native routine, builds a License and
 * runs its checks. loadValidLicense also rejects keys meant for a license server. Other helpers
 * save a license to a file with a comment header, classify token strings, describe restricted
 * platforms and post an activation notice. The shared activationLock object is only a marker, so
 * each new notice replaces the previous one.
 */
package com.alvero.license;

import com.alvero.Natives;
import com.alvero.codec.Encoding;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.util.FileIO;
import com.alvero.util.StringUtils;
import com.alvero.util.TimeCodec;
import com.alvero.util.UnexpectedTypeException;

import java.io.File;
import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseManager {

    /**
     * Used as both key and value in notification data, so reportActivation can find and dismiss
     * its earlier notice by identity.
     */
    @NotNull
    private static final Object activationLock = new Object();

    @NotNull
    public static License loadLicense(@NotNull String licenseKey) throws LicenseLoadException, LicenseValidationException, InvalidTokenException, HostMismatchException, LicenseHolder {
        // Locked keys are not read on this path, and the LicenseKey below keeps the raw,
        // unnormalized text and is always unlocked.
        LicenseData info = parseLicense(licenseKey, false);
        ServerKey serverKey = new ServerKey(info.version);
        LicenseKey key = new LicenseKey(licenseKey, false);
        License license = new License(serverKey, key, info);
        license.runChecks();
        return license;
    }

    @NotNull
    public static License loadValidLicense(@NotNull String licenseKey) throws LicenseException {
        License l = loadLicense(licenseKey);
        // Floating keys and keys with the license-server feature are refused here, because they
        // belong on the server.
        if (l.isFloating() || l.hasShlsFeature()) {
            throw new LicenseException("Invalid key. This key should be installed to the license server.");
        }
        return l;
    }

    @NotNull
    public static LicenseData parseLicense(@NotNull String s, boolean readLockedKey) throws InvalidTokenException, HostMismatchException {
        String normalized = LogReader.normalize(s);
        if (!LogReader.isValid(normalized)) {
            throw new InvalidTokenException();
        }

        try {
            // The decoder turns each string into bytes and passes the caller's readLockedKey
            // choice on to the native routine.
            return LicenseData.parse(normalized, us -> Natives.dmapdcm(Encoding.toBytes(us), readLockedKey));
        } catch (InvalidObjectException e) {
            // A format failure during decoding is reported as a host mismatch, with a default
            // message when the exception has none.
            String message = StringUtils.orDefault(e.getMessage(), "Bad format");
            throw new HostMismatchException(message);
        }
    }

    public static boolean isRestrictedPlatform(@NotNull String platform) {
        // Matching is by prefix. For example, "aix-ppc64" and "linux-ppc-le" are restricted, while
        // "linux-x64" is not.
        return platform.startsWith("aix-") || platform.startsWith("linux-ppc-");
    }

    public static boolean requiresAdvancedSupport(@NotNull License2 license, @NotNull String platform) {
        // True only for a restricted platform whose flag string lacks "supadv" anywhere as a
        // substring.
        return isRestrictedPlatform(platform) && !license.licenseFlags.contains("supadv");
    }

    @NotNull
    public static String platformName(@NotNull String platform) {
        if (platform.startsWith("aix-")) {
            return "AIX";
        }
        if (platform.startsWith("linux-ppc-")) {
            return "Linux PPC";
        }
        // Any other platform string comes back unchanged.
        return platform;
    }

    public static void saveLicense(@NotNull File file, @NotNull License license) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Created by ").append("AlveRo YouMonitor 2021.6-b257").append("\n");
        // The header lines start with '#', and they record the product and the time of saving.
        sb.append("# On ").append(TimeCodec.DATE_TIME.format(TimeCodec.now())).append("\n");

        ServerKey key = license.getLicenseData();

        // A floating license writes its server key and adds the license key only when locked. A
        // seat license always writes both.
        if (license.isFloating()) {
            sb.append("# Floating license").append("\n");
            sb.append(key.serialize()).append("\n");
            if (license.isLocked()) {
                sb.append(license.getKey().serialize());
            }
        } else {
            sb.append("# Seat license").append("\n");
            sb.append(key.serialize()).append("\n");
            sb.append(license.getKey().serialize());
        }

        FileIO.writeText(file, sb.toString());
    }

    @NotNull
    public static TokenStatus classifyToken(@NotNull String s) {
        // A lone asterisk counts as valid without asking the native check.
        if (s.equals("*")) {
            return TokenStatus.VALID_TOKEN;
        }

        int status = Natives.tryToken(s);
        // The native codes 0, 1 and 2 map to the three statuses. Any other code throws, with the
        // code and the input in the message.
        switch (status) {
            case 0: {
                return TokenStatus.NOT_A_TOKEN;
            }
            case 1: {
                return TokenStatus.VALID_TOKEN;
            }
            case 2: {
                return TokenStatus.INVALID_CHECKSUM;
            }
            default: {
                throw new UnexpectedTypeException(status + " " + s);
            }
        }
    }

    @NotNull
    public static String advancedSupportMessage(@NotNull String profilerName, @NotNull String platform) {
        // Puts the profiler name and the readable platform name first, then asks for a license
        // with advanced support.
        return profilerName + " " +
                platformName(platform) + "\nyou need a license with advanced support level.\n\n" +
                "To get evaluation license for this advanced platform,\nor if you have questions, please contact sales@vendor.example";
    }

    public static void reportActivation(@Nullable License license, @NotNull NotificationManager notifications) {
        // Any earlier notice is dismissed first, so passing null simply clears it.
        notifications.dismissByData(activationLock);

        if (license == null) {
            return;
        }

        NotificationModel model = new NotificationModel(Severity.SUCCESS);
        model.putData(activationLock, activationLock);
        // A license with a support end date that is not unpaid is treated as an evaluation, and
        // its end date is shown. Every other license gets the plain message.
        boolean eval = license.supportEnd != null && !license.isUnpaid();
        String message;
        if (eval) {
            message = "<b>Congratulations!</b> Your evaluation copy has been successfully\n" +
                    "activated. You can evaluate AlveRo YouMonitor\n" +
                    "until <b>" + TimeCodec.DATE_ONLY.format(license.supportEnd) + "</b>.";
        } else {
            message = "<b>Congratulations!</b> Your copy of AlveRo YouMonitor\n" +
                    "has been successfully activated.";
        }
        model.setMessage(message);
        notifications.show(model);
    }
}
