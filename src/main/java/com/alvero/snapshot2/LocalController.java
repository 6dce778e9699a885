/*
 * Wraps each input and output stream of the profiler controller in a counting decorator, logging
 * only when a boolean setting enables it; the setting is read once at class load and is false by
 * default. Each wrapper owns a TransferStats that sums bytes and the time spent inside read or
 * write calls. On close, the wrapper logs that stream's byte count and speed, plus a per-host
 * running total kept in two static tables shared by all controllers. With logging off, every stats
 * call returns at once, so the wrappers only forward to the wrapped stream.
 */
package com.alvero.snapshot2;

import com.alvero.api.ControllerUtil;
import com.alvero.collections.primitive.PackedLong;
import com.alvero.controller.ProfilerController;
import com.alvero.util.Logger2;
import com.alvero.util.NetUtils;
import com.alvero.util.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public final class LocalController extends ProfilerController {

    private static final boolean logEnabled = Settings.getBoolean("yjp.log.controllers", false);

    /**
     * Not static, because recordBytes and report read the enclosing controller's host and
     * toString.
     */
    private final class TransferStats {

        private final boolean reading; // false = writing

        private long startTime;
        private long elapsed;
        private long bytes;

        public TransferStats(boolean reading) {
            this.reading = reading;
        }

        public void start() {
            if(!logEnabled) {
                return;
            }
            startTime = System.currentTimeMillis();
        }

        /**
         * Adds the time since the last start call, clamped at zero if the clock steps back, then
         * counts bytes toward this stream and the host totals.
         */
        public void recordBytes(int count) {
            if(!logEnabled) {
                return;
            }

            // It's incorrect to calculate elapsed time independently from byte count, but for rough logging this
            // is OK
            elapsed += Math.max(System.currentTimeMillis() - startTime, 0);

            // Only positive counts add bytes and reach the host table, so an end-of-stream -1 or
            // an empty read adds time but no bytes.
            if(count > 0) {
                bytes += count;
                if(reading) {
                    readStats.add(host, count);
                } else {
                    writeStats.add(host, count);
                }
            }
        }

        public void report() {
            if(!logEnabled) {
                return;
            }

            StringBuilder sb = new StringBuilder();

            sb.append(LocalController.this.toString());
            sb.append(':');

            sb.append(reading ? " read:  " : " write: ");
            appendBytes(sb, bytes);

            sb.append(" speed: ");
            // Zero elapsed time prints INF instead of dividing by zero.
            if(elapsed == 0) {
                sb.append("INF");
            } else {
                // Bytes per millisecond are scaled to K/s with integer division: 2,048,000 bytes
                // over 1000 ms gives 2,048,000 * 1000 / 1000 / 1024 = 2000 K/s.
                sb.append(bytes * 1000 / elapsed / 1024);
                sb.append(" K/s");
            }

            sb.append(" total for host: ");
            appendBytes(sb, reading ? readStats.getLong(host) : writeStats.getLong(host));

            Logger2.Log.info(sb.toString());
        }

        private void appendBytes(@NotNull StringBuilder sb, long bytes) {
            if(sb == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            // Whole kilobytes are truncated: 1500 bytes prints as 1 K, while 1023 prints as 1023
            // B.
            if(bytes < 1024) {
                sb.append(bytes);
                sb.append(" B");
            } else {
                sb.append(bytes / 1024);
                sb.append(" K");
            }
        }
    }

    public LocalController(@NotNull String host, int port) {
        super(host, port);

        // Logs creation and whether ControllerUtil considers this controller local.
        Logger2.Log.info(this + ": created; local=" + ControllerUtil.isLocal(this));
    }

    public LocalController(int port) {
        this(NetUtils.getLocalhost(), port);
    }

    @Override
    public String toString() {
        // Hash code in hex plus host, port and pid, used as the prefix of every log line written
        // here.
        return "LC@" + Integer.toHexString(hashCode()) + "{" + host + ":" + port + ",pid=" + getPid() + "}";
    }

    @Override
    protected InputStream wrapInputStream(@NotNull InputStream is) {
        if(is == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        return new LoggingInputStream(is);
    }

    @Override
    protected OutputStream wrapOutputStream(@NotNull OutputStream os) {
        if(os == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        return new LoggingOutputStream(os);
    }

    /**
     * For logging purposes.
     */
    @NotNull  private static final PackedLong<String> readStats = new PackedLong<String>();
    /**
     * Static, so totals build up per host across every controller and stream in the process;
     * readStats is the matching table for reads.
     */
    @NotNull  private static final PackedLong<String> writeStats = new PackedLong<String>();

    private final class LoggingInputStream extends InputStream {

        @NotNull   private final InputStream is;
        @NotNull   private final TransferStats stats = new TransferStats(true);

        public LoggingInputStream(@NotNull InputStream is) {
            if(is == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            this.is = is;
        }

        @Override
        public int read() throws IOException {
            stats.start();

            int got = is.read();

            // End of stream is passed as -1 so it adds no bytes; any byte that was read counts as
            // 1.
            stats.recordBytes(got == -1 ? -1 : 1);

            return got;
        }

        @Override
        public int read(@NotNull byte[] b) throws IOException {
            if(b == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            stats.start();

            int got = is.read(b);

            stats.recordBytes(got);
            return got;
        }

        @Override
        public int read(@NotNull byte[] b, int off, int len) throws IOException {
            if(b == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            stats.start();

            int got = is.read(b, off, len);

            stats.recordBytes(got);
            return got;
        }

        @Override
        public long skip(long n) {
            // Skipping is refused rather than delegated, so callers must read bytes to pass over
            // them.
            throw new UnsupportedOperationException();
        }

        @Override
        public int available() throws IOException {
            return is.available();
        }

        @Override
        public void close() throws IOException {
            try {
                is.close(); // close the original stream
            } finally {
                // The report runs in finally, so the log line appears even when closing the
                // wrapped stream throws.
                stats.report();
            }
        }

        @Override
        public synchronized void mark(int readLimit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized void reset() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    private final class LoggingOutputStream extends OutputStream {

        @NotNull  private final OutputStream os;
        @NotNull  private final TransferStats stats = new TransferStats(false);

        public LoggingOutputStream(@NotNull OutputStream os) {
            if(os == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            this.os = os;
        }

        @Override
        public void write(int b) throws IOException {
            stats.start();

            os.write(b);

            // Counted only after the wrapped write returns; a write that throws records nothing.
            stats.recordBytes(1);
        }

        @Override
        public void write(@NotNull byte[] b) throws IOException {
            if(b == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            stats.start();

            os.write(b);

            stats.recordBytes(b.length);
        }

        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
            if(b == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            stats.start();

            os.write(b, off, len);

            // Counts len, the requested length, once the write completes.
            stats.recordBytes(len);
        }

        @Override
        public void flush() throws IOException {
            os.flush();
        }

        @Override
        public void close() throws IOException {
            try {
                os.close(); // close the original stream
            } finally {
                stats.report();
            }
        }
    }
}
