/*
 * Holds one fixed expiration instant, parsed once when the class initializes, using the shared
 * date-time format.
 */
package com.alvero.license;

import com.alvero.util.TimeCodec;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public final class ExpirationDates {

    @NotNull
    public static final Instant EXPIRATION = TimeCodec.DATE_TIME.parse("2021-06-28 11:00:00 +0000");
}
