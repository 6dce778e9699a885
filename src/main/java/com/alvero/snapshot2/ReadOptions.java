/*
 * Carries read settings: a mapping object plus a set of ReadFlag values that the reading code can
 * query with hasFlag.
 */
package com.alvero.snapshot2;

import com.alvero.obfuscator.ObfuscationMapping;

import java.util.Arrays;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class ReadOptions {

    @NotNull
    public final ObfuscationMapping options;
    private final HashSet<ReadFlag> flagSet = new HashSet<>();

    /**
     * Passing the same flag more than once has no extra effect, because flags are kept in a set.
     */
    public ReadOptions(@NotNull ObfuscationMapping options, @NotNull ReadFlag... flags) {
        this.options = options;
        flagSet.addAll(Arrays.asList(flags));
    }

    @NotNull
    public static ReadOptions defaults() {
        return new ReadOptions(ObfuscationMapping.createEmpty());
    }

    public enum ReadFlag {
        IGNORE_MEM_PART,
        KEEP_PER_THREAD_ROOTS;
    }

    @NotNull
    public ReadOptions withFlag(@NotNull ReadFlag flag) {
        flagSet.add(flag);
        return this;
    }

    public boolean hasFlag(@NotNull ReadFlag flag) {
        return flagSet.contains(flag);
    }
}
