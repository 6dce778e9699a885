/*
 * Collects output in memory in a ByteList.
 */
package com.alvero.snapshot2.io;

import com.alvero.collections.primitive.ByteList;

public final class MemoryOutput extends BufferedOutput {
    private final ByteList data = new ByteList();

    @Override
    public void flush() {
        for (int i = 0; i < position; i++) {
            data.add(buffer[i]);
        }

        position = 0;
    }

    public void clear() {
        // Pending buffer bytes are moved into data first, so clear discards them too.
        flush();
        data.clear();
    }

    /**
     * Returns the live list; bytes still in the buffer appear in it only after flush.
     */
    public ByteList getData() {
        return data;
    }
}
