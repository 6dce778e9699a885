/*
 * Packs an item and a thread id into one long. It can set bit 31 as a flag, and it reads the parts
 * back.
 */
package com.alvero.snapshot2;

public final class PackedIds {

    private static final long FLAG_BIT = (long) 1 << 31;

    private PackedIds() {
    }

    public static long packKey(int item, int threadId) {
        return ByteUtils.composeLong(item, threadId);
    }

    public static long packFlaggedKey(int item, int threadId) {
        return packKey(item, threadId) | FLAG_BIT;
    }

    /**
     * Clears bit 31 before taking the low int, so a flagged key gives back the item without the
     * flag. Items must therefore fit in 31 bits.
     */
    public static int keyIndex(long packedKey) {
        return (int) (packedKey & ~FLAG_BIT);
    }

    public static int keyThread(long packedKey) {
        return (int) (packedKey >> 32);
    }

    public static boolean hasFlag(long packedKey) {
        return (packedKey & FLAG_BIT) != 0;
    }
}
