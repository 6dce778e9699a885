/*
 * Immutable value key pairing a start and end index with a TimeConverter. Equality compares the
 * two indices first and only then the converter, and hashCode combines the same three values, so
 * keys that are equal also hash alike.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.ad.model.TimeConverter;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

final class CacheKey {
    final int startIndex;
    final int endIndex;
    @NotNull
    final TimeConverter info;

    /**
     * The converter must be non-null, because equals and hashCode dereference it without checking.
     */
    public CacheKey(final int startIndex, final int endIndex, @NotNull final TimeConverter info) {
        if (info == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.info = info;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CacheKey key = (CacheKey) o;

        if (startIndex != key.startIndex) {
            return false;
        }
        if (endIndex != key.endIndex) {
            return false;
        }
        return info.equals(key.info);

    }

    @Override
    public int hashCode() {
        return MathUtil.hash(startIndex, endIndex, info.hashCode());
    }
}
