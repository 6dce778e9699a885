/*
 * Holds a user name and an encoded password for HTTP Basic authentication, serialized by Gson as
 * "user" and "password". The constructor encodes the given password bytes with PasswordCodec and
 * zeroes the caller's array. applyTo sets the Authorization header on a request, building the
 * value on first use and caching it in a transient field so the header itself is never serialized.
 */
package com.alvero.youmonitor.repository.source;

import com.google.gson.annotations.SerializedName;
import com.alvero.util.PasswordCodec;
import com.alvero.util.StringUtils;
import com.alvero.util.http.HttpRequest;

import java.util.Arrays;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BasicAuth {

    @SerializedName("user")
    @NotNull
    private final String user;

    @SerializedName("password")
    @NotNull
    private final String encodedPassword;

    /**
     * Filled lazily by buildAuthHeader; being transient, it is null again after deserialization
     * and rebuilt on first use.
     */
    @Nullable
    private transient String cachedHeader;

    public BasicAuth(@NotNull final String user, @NotNull final byte[] password) {
        if (user == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (password == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        this.user = user;
        this.encodedPassword = PasswordCodec.encode(password);
        // Overwrites the caller's array, so its contents cannot be used after this constructor
        // returns.
        Arrays.fill(password, (byte) 0);
    }

    @NotNull
    public final byte[] getPasswordBytes() {
        // Decodes the stored password on every call; buildAuthHeader clears the array it gets
        // back.
        final byte[] result = PasswordCodec.decode(encodedPassword);
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    public String getUser() {
        final String result = this.user;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    private String buildAuthHeader() {
        if (cachedHeader == null) {
            final String user = getUser();
            final byte[] passwordBytes = getPasswordBytes();
            // The value is "Basic " plus Base64 of the "user:" bytes followed by the raw password
            // bytes; e.g. user "a" and password byte "b" encode "a:b" as "YTpi", assuming toBytes
            // yields the ASCII bytes.
            final byte[] header = StringUtils.toBytes(user + ":");
            byte[] result = new byte[header.length + passwordBytes.length];
            System.arraycopy(header, 0, result, 0, header.length);
            System.arraycopy(passwordBytes, 0, result, header.length, passwordBytes.length);
            cachedHeader = "Basic " + Base64.getEncoder().encodeToString(result);
            // Clears the decoded password and the combined buffer once encoded, leaving the
            // credentials only in the cached string.
            Arrays.fill(passwordBytes, (byte) 0);
            Arrays.fill(result, (byte) 0);
        }
        final String authHeader = cachedHeader;
        if (authHeader == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return authHeader;
    }

    void applyTo(@NotNull final HttpRequest builder) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        builder.setHeader("Authorization", buildAuthHeader());
    }
}
