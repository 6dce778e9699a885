/*
 * Holds a parsed license configuration: a required ServerKey plus an optional LicenseKey, built
 * from text that carries a #key= line. read loads a file and hands its text to parse, which scans
 * for the key, then parses the key and the whole text separately. Both return null instead of
 * throwing when the file cannot be read or the key is missing.
 */
package com.alvero.license;

import com.alvero.util.FileUtils;
import com.alvero.util.Logger2;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseConfig {
    @Nullable
    private final LicenseKey extras;

    @NotNull
    private final ServerKey key;

    public LicenseConfig(@NotNull ServerKey key, @Nullable LicenseKey extras) {
        if (key == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        this.key = key;
        this.extras = extras;
    }

    @NotNull
    public final ServerKey getKey() {
        ServerKey serverKey = this.key;
        if (serverKey == null) throw new IllegalStateException("Method must not return null");
        return serverKey;
    }

    @Nullable
    public final LicenseKey getExtras() {
        return this.extras;
    }

    public boolean isValid() {
        return this.key.isValid();
    }

    @Nullable
    public static LicenseConfig parse(@NotNull String rawConfig) {
        if (rawConfig == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        String key = "";
        // Every line is trimmed, so carriage returns and indentation do not matter, and if several
        // #key= lines appear the last one wins.
        for (String line : rawConfig.split("\n")) {
            String l = line.trim();
            if (l.startsWith("#key=")) {
                key = l.substring("#key=".length()).trim();
            }
        }

        if (key.isEmpty()) {
            Logger2.Log.warn("Cannot find key; txt=" + rawConfig);
            return null;
        }

        ServerKey serverKey = ServerKey.parse(key);
        // The extras are parsed from the whole raw text, not only from the key line.
        LicenseKey extras = LicenseKey.parse(rawConfig);
        return new LicenseConfig(serverKey, extras);
    }

    @Nullable
    public static LicenseConfig read(@NotNull File file) {
        if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        try {
            // The read message is logged even when parse returned null for a missing key; only an
            // IOException from reading gives the cannot-read message.
            LicenseConfig result = parse(FileUtils.readText(file));
            Logger2.Log.info("Read license config; file=" + file);
            return result;
        } catch (IOException e) {
            Logger2.Log.info("Cannot read license config; file=" + file);
            return null;
        }
    }
}
