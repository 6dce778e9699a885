/*
 * Wraps normalized key text together with a lock marker. parse reads raw text, where a line
 * beginning with #shls_lock marks the key as locked. serialize writes the key back with that
 * marker and the text wrapped.
 */
package com.alvero.license;

import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseKey {

    @NotNull
    private final String text;

    private final boolean locked;

    public LicenseKey(@NotNull String text, boolean locked) {
        this.text = text;
        this.locked = locked;
    }

    @NotNull
    public String getText() {
        return text;
    }

    public boolean isLocked() {
        return locked;
    }

    @Nullable
    public static LicenseKey parse(@NotNull String s) {
        boolean locked = false;
        // Any line whose trimmed text starts with the marker locks the key, wherever it appears.
        // The whole input, marker line included, is still passed to normalization.
        for (String ln : s.split("\n")) {
            if (ln.trim().startsWith("#shls_lock")) {
                locked = true;
            }
        }

        String normalized = LogReader.normalize(s);
        if (LogReader.isValid(normalized)) {
            return new LicenseKey(normalized, locked);
        }

        // Invalid text gives null instead of an exception, so callers must check the result.
        return null;
    }

    @NotNull
    public final String serialize() {
        StringBuilder sb = new StringBuilder();
        if (locked) {
            sb.append("#shls_lock");
        }
        // key text is written wrapped at 60 columns
        StringUtils.appendTo(sb, StringUtils.join(StringUtils.wrap(LogReader.normalize(text), 60), "\n", false), "\n");
        return sb.toString();
    }
}
