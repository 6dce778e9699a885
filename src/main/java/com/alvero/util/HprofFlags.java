/*
 * Turns a bit mask into a readable list of flag names. Each instance holds a non-empty array of
 * named masks that share no bits, and their union forms knownMask. describe appends the name of
 * every flag whose mask overlaps the input, then reports any leftover bits as UNKNOWN. DEFAULT is
 * built from a mask-to-name map sorted by mask, KNOWN from a fixed list.
 */
package com.alvero.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import com.alvero.controller.FlagNames;
import org.jetbrains.annotations.NotNull;

public final class HprofFlags {
  public static final HprofFlags DEFAULT = new HprofFlags(FlagNames.defaults());
  public static final HprofFlags KNOWN = new HprofFlags(
    new Flag("WITH_HEAP", 1L),
    new Flag("WITH_TRACING_RESULTS", 8L),
    new Flag("HPROF", 16L),
    new Flag("ON_SHUTDOWN", 32L),
    new Flag("OIDS_ARE_INDICES", 512L),
    new Flag("ON_EVENT", 1L << 12),
    new Flag("EXTRACTED_PERFORMANCE", 1L << 13),
    new Flag("AGENT_ATTACHED", 1L << 14),
    new Flag("AGENT_LOADED_ON_START", 1L << 15)
  );

  private final long knownMask;
  private final Flag[] flags;

  public HprofFlags(@NotNull final HashMap<Long, String> nameToFlag) {
    this(toFlagArray(nameToFlag));
  }

  public HprofFlags(@NotNull final Flag... flags) {
    Checks.checkElements(flags);
    if (flags.length == 0) {
      Checks.fail();
    }

    long check = 0;
    for (HprofFlags.Flag flag : flags) {
      // Rejects any two flags sharing a bit, e.g. masks 3 then 1 throw on the second; a mask of 0
      // always passes this check.
      if ((check & flag.myMask) != 0) {
        throw new IllegalArgumentException("intersecting masks are not allowed");
      }
      check |= flag.myMask;
    }

    this.knownMask = check;
    this.flags = flags;
  }

  public String describe(final long mask) {
    // A zero mask gets its own text because no flag would match it.
    if (mask == 0) return "mask=0";

    final StringBuilder result = new StringBuilder();
    for (Flag flag : flags) {
      // A multi-bit flag matches if any of its bits overlap; each name is followed by a space,
      // including the last.
      if ((mask & flag.myMask) != 0) result.append(flag.myName).append(' ');
    }
    // With KNOWN, mask 9 gives "WITH_HEAP WITH_TRACING_RESULTS " and mask 3 gives "WITH_HEAP
    // UNKNOWN=2", since bit 2 belongs to no flag.
    final long unknownMask = mask & ~knownMask;
    if (unknownMask != 0) result.append("UNKNOWN=").append(unknownMask);

    return result.toString();
  }

  @NotNull
  private static Flag[] toFlagArray(@NotNull HashMap<Long, String> nameToFlag) {
    ArrayList<Flag> flags = new ArrayList<>();
    for (Map.Entry<Long, String> entry : nameToFlag.entrySet()) {
      flags.add(new Flag(entry.getValue(), entry.getKey()));
    }
    // Sorting by mask makes describe list names in ascending bit order whatever the HashMap
    // iteration order.
    flags.sort(Comparator.comparingLong(a -> a.myMask));
    final Flag[] result = flags.toArray(new Flag[0]);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public static final class Flag {
    public Flag(final String name, final long mask) {
      myName = name;
      myMask = mask;
    }

    /**
     * True when any bit of this flag's mask is set in the argument, not only when all are.
     */
    public boolean covers(final long flags) {
      return (flags & myMask) != 0L;
    }

    private final String myName;
    private final long myMask;
  }
}
