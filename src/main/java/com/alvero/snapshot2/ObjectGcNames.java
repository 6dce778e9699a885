/*
 * Classifies JVM garbage collector names as young or old generation, either by exact name or by
 * the substrings Young and Old. It also builds a short description from a list of one or two
 * collector names.
 */
package com.alvero.snapshot2;

import com.alvero.util.MathUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Classifies garbage collector names reported by the JVM.
 */
public class ObjectGcNames {

    private ObjectGcNames() {
        //no instances
    }

    public static boolean isYoungGen(@NotNull String gcName) {
        return "Copy".equals(gcName) || // Serial GC
               "PS Scavenge".equals(gcName) || // Parallel GC
               "J9 GC".equals(gcName) || // IBM J9 GC
               "Dynamic GC".equals(gcName) ||
               "Mark and Sweep".equals(gcName) ||
               "ParNew".equals(gcName) || // Concurrent Mark&Sweep GC
               gcName.contains("Young");
    }

    public static boolean isOldGen(@NotNull String gcName) {
        return "MarkSweepCompact".equals(gcName) || // Serial GC
               "PS MarkSweep".equals(gcName) || // Parallel GC
               "ConcurrentMarkSweep".equals(gcName) || // Concurrent Mark&Sweep GC
               gcName.contains("Old");
    }

    @Nullable
    public static String describeGc(@NotNull List<String> gcNames) {
        int count = gcNames.size();
        if (count != 1 && count != 2)
            return null;
        // Sorting works on a copied array, so the caller's list keeps its order.
        String[] names = gcNames.toArray(new String[0]);
        // Only the first name is tested for these prefixes.
        if (names[0].startsWith("G1 "))
            return "G1";
        if (names[0].startsWith("Shenandoah "))
            return "Shenandoah";
        if (names[0].startsWith("ZGC "))
            return "ZGC";
        // Orders by rank: old generation 0, young 1, anything else 2. The Parallel check below
        // therefore expects the old-generation name first. For example, PS Scavenge and PS
        // MarkSweep in either order give Parallel GC, and ParNew with ConcurrentMarkSweep gives
        // ConcurrentMarkSweep + ParNew.
        Arrays.sort(names, (s1, s2) -> MathUtil.compare(gcGenerationOf(s1), gcGenerationOf(s2)));
        if (count == 2 && names[0].equals("PS MarkSweep") && names[1].equals("PS Scavenge"))
            return "Parallel GC";
        return count == 1 ? names[0] : names[0] + " + " + names[1];
    }

    private static int gcGenerationOf(@NotNull String gcName) {
        if (isOldGen(gcName))
            return 0;
        if (isYoungGen(gcName))
            return 1;
        return 2;
    }
}
