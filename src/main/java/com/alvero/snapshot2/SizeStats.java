/*
 * Mutable holder pairing a total size with an item count.
 */
package com.alvero.snapshot2;

public class SizeStats {
    public long totalSize;
    public int count;
}
