/*
 * Mutable holder of total, class, instance, array and own counts.
 */
package com.alvero.snapshot2;

public class RowCounts {
    public int totalCount;
    public int classCount;
    public int instanceCount;
    public int arrayCount;
    public long myCount;
}
