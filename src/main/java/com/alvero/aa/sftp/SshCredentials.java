/*
 * Holds SSH login data as AuthParams, with fields serialized under the names user, key and
 * passPhrase; copy builds a separate instance carrying the same values.
 */
package com.alvero.aa.sftp;

import com.google.gson.annotations.SerializedName;
import com.alvero.remote.AuthParams;
import com.alvero.util.PasswordCodec;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The pass phrase is stored only in PasswordCodec-encoded form. The user can change through setUser,
 * while the key is fixed.
 */
final public class SshCredentials implements AuthParams {
    @NotNull
    @SerializedName("user")
    private String user;
    @NotNull
    @SerializedName("key")
    public final String key;
    @NotNull
    @SerializedName("passPhrase")
    private final String passPhrase;

    /**
     * The caller's array is zeroed after encoding, so keep a separate copy if the bytes are still
     * needed.
     */
    public SshCredentials(@NotNull String user, @NotNull String key, @NotNull byte[] passPhrase) {
        this.user = user;
        this.key = key;
        this.passPhrase = PasswordCodec.encode(passPhrase);
        Arrays.fill(passPhrase, (byte) 0);
    }

    @NotNull
    public final byte[] getPassPhrase() {
        return PasswordCodec.decode(passPhrase);
    }

    @Override
    @NotNull
    public String getUser() {
        return user;
    }

    @Override
    public void setUser(@NotNull String user) {
        this.user = user;
    }

    /**
     * Decodes the pass phrase and passes it to the constructor, which re-encodes it and zeroes the
     * decoded array.
     */
    @NotNull
    public SshCredentials copy() {
        return new SshCredentials(user, key, getPassPhrase());
    }

    @NotNull
    @Override
    public AuthParams copyParams() {
        return copy();
    }
}
