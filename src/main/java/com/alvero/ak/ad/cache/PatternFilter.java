/*
 * Precomputes which indices match a regex. It walks index 1 up to the cursor's capacity, skips
 * methods flagged isOwn, and tests "ClassName.methodName" with find, so a partial match is enough.
 * Matching indices are marked, and GraphUtils.markReachableFrom then extends the marks. isMatched
 * reads the result and rejects any index of zero or below.
 */
package com.alvero.ak.ad.cache;

import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.collections.primitive.IntKeyedMap;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

final class PatternFilter {
    @NotNull
    private final ObjectKey matchSet;
    @NotNull
    final Matcher matcher;

    PatternFilter(@NotNull final SnapshotDatabase database, @NotNull final Matcher matcher) {
        if (database == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (matcher == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        matchSet = database.getCursor();
        this.matcher = matcher;

        // Cache matcher results
        final IntKeyedMap<Boolean> cache = new IntKeyedMap<>();
        final StringBuilder sb = new StringBuilder();

        final int n = matchSet.getCapacity();
        // Index 0 is never tested, which is consistent with isMatched requiring index > 0.
        for (int i = 1; i < n; i++) {
            final MethodInfo method = database.getMethodChecked(i);
            if (method.isOwn) {
                continue;
            }
            final boolean match;
            final Boolean cached = cache.get(method.getIndex());
            if (cached != null) {
                match = cached;
            } else {
                sb.setLength(0);
                sb.append(method.getClassRef().getFullName()).append('.').append(method.getName());
                // reset(sb) reuses one matcher for every name. find accepts a substring match, so
                // the pattern "Foo" matches "a.b.Foo.bar".
                match = matcher.reset(sb).find();
                cache.put(method.getIndex(), match);
            }
            if (match) {
                matchSet.mark(i);
            }
        }

        GraphUtils.markReachableFrom(database, matchSet);
    }

    @NotNull
    ObjectKey getMatchSet() {
        return matchSet;
    }

    boolean isMatched(final int index) {
        // isSetSafe is used for the lookup, so isMatched takes any positive index, including ones
        // beyond the capacity walked in the constructor.
        return index > 0 && matchSet.isSetSafe(index);
    }
}
