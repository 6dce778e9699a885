/*
 * Holds a mutable long total and caches its formatted text on first use. add() clears the cache,
 * so the next getFormattedValue formats the new sum once and reuses it until the next add.
 */
package com.alvero.classlookup;

import com.alvero.ak.telemetry.ValueFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CountValue {
    private long myValue;
    @Nullable
    private String cachedText;

    public CountValue(final long myValue) {
        this.myValue = myValue;
    }

    public long getValue() {
        return this.myValue;
    }

    /**
     * Even adding 0 drops the cached text.
     */
    public void add(final long amount) {
        this.myValue += amount;
        this.cachedText = null;
    }

    @NotNull
    public String getFormattedValue() {
        String text = this.cachedText;
        if (text == null) {
            text = ValueFormatter.format(this.myValue);
            this.cachedText = text;
        }
        final String myValue = text;
        if (myValue == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return myValue;
    }
}
