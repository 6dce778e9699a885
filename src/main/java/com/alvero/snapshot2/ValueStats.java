/*
 * Adds a row count and a byte count to BaseStats.
 */
package com.alvero.snapshot2;

public class ValueStats extends BaseStats {
    public int rowCount;
    public long byteCount;
}
