/*
 * Sends buffered bytes to a RandomAccessFile, either appending after its current end or truncating
 * it first.
 */
package com.alvero.snapshot2.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileOutput extends BufferedOutput {
    private final RandomAccessFile file;

    public FileOutput(RandomAccessFile file, boolean append)
            throws IOException {
        this.file = file;

        if (append) {
            this.file.seek(file.length());
        } else {
            file.setLength(0);
        }
    }

    @Override
    public void flush() throws IOException {
        // Writes only the pending bytes, then empties the buffer.
        file.write(buffer, 0, position);
        position = 0;
    }

    @Override
    public void close() throws IOException {
        // Flushes first so that pending bytes reach the file before it is closed.
        super.close();
        file.close();
    }
}
