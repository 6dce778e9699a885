/*
 * Packs a method id and a line number into one long, and reads back its low and high 32-bit
 * halves.
 */
package com.alvero.snapshot2;

public class LongIds {

    private LongIds() {
    }
    public static long packKey(int methodId, int line) {
        return ByteUtils.composeLong(methodId, line);
    }

    public static int lowInt(long packedKey) {
        return (int) packedKey;
    }

    public static int highInt(long packedKey) {
        return (int) (packedKey >> 32);
    }

}
