/*
 * Writes a two-column CSV of stack traces from a snapshot database, with one row for each frame id
 * in the given marker set holding the id and the full call chain. writeTo writes the quoted header
 * first, then the rows. Each trace is built by following getCaller links from the frame until the
 * id 0 is reached.
 */
package com.alvero.export;

import com.alvero.AppConfig;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public final class StackTraceExport {
    private final @NotNull SnapshotDatabase myDb;
    private final @NotNull ObjectKey stackTraces;

    public StackTraceExport(final @NotNull SnapshotDatabase db, final @NotNull ObjectKey stackTraces) {
        if (db == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (stackTraces == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        myDb = db;
        this.stackTraces = stackTraces;
    }

    public void writeTo(final Writer w) throws IOException {
        writeHeader(w);
        writeRows(w);
    }

    private void writeHeader(final Writer w) throws IOException {
        w.append("\"frame\",\"stack_trace\"");
        w.append(AppConfig.LINE_SEPARATOR);
    }

    private void writeRows(final Writer w) throws IOException {
        BitMarkerIterator it = stackTraces.iterator();
        while (it.advance()) {
            // The marker value is the innermost frame id; it also serves as the first column.
            int stack = it.getMyValue();
            w.append("\"");
            w.append(Integer.toString(stack));
            w.append("\",\"");
            w.append(stackTraceText(stack));
            w.append("\"");
            w.append(AppConfig.LINE_SEPARATOR);
        }
    }

    /**
     * Walks outward from the innermost frame, one line per frame joined by "\n" rather than the
     * platform separator, so the trace stays inside one quoted CSV field. Frame 0 ends the chain,
     * so a stack of 0 yields an empty string. A frame without method info gets a placeholder
     * naming its id, and the walk continues to its caller.
     */
    private @NotNull String stackTraceText(int stack) {
        final StringBuilder sb = new StringBuilder();
        while (stack != 0) {
            final MethodInfo m = myDb.getMethod(stack);
            if (m == null) {
                sb.append("<frame ");
                sb.append(stack);
                sb.append(" : no method info available>");
            } else {
                // Each line is the class's full name, a dot, the method name and the signature
                // descriptor with nothing between them.
                sb.append(m.getClassRef().getFullName());
                sb.append(".");
                sb.append(m.getName());
                sb.append(m.getSignatureRef().getDescriptor());
            }
            sb.append("\n");
            stack = myDb.getCaller(stack);
        }
        String result = sb.toString();
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }
}
