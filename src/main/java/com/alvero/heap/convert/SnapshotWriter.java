/*
 * Serializes a SnapshotDatabase into a binary snapshot file in one pass, all inside the
 * constructor. The file holds a fixed header, then a property map, then a description record for
 * each table type from 32 up to the table limit, then categories 0 to 19 in order. Each category
 * has a marker byte, its number, a record count, and for each record an index or key, a TAG_NULL
 * or TAG_VALUE marker and a body whose layout depends on the category. Most categories come from
 * table objects; seven come from dedicated database buffers and have their own writers. All values
 * go through DataOutputStream, so numbers are big-endian.
 */
package com.alvero.heap.convert;

import com.alvero.ui.ProgressMonitor;
import com.alvero.util.RecordArray;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.WrappedException;
import com.alvero.util.Assertions;
import com.alvero.util.RecordList;
import com.alvero.collections.primitive.LongList;
import com.alvero.snapshot2.RowCounts;
import com.alvero.snapshot2.ReferenceIndex;
import com.alvero.snapshot2.SizeStats;
import com.alvero.snapshot2.TimeStats;
import com.alvero.snapshot2.ClassStats;
import com.alvero.snapshot2.ObjectStats;
import com.alvero.snapshot2.Counter;
import com.alvero.snapshot2.Span;
import com.alvero.snapshot2.ValueStats;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.snapshot2.PackedIds;
import com.alvero.snapshot2.ThreadCounters;
import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.IndexBuffer;
import com.alvero.snapshot2.IndexRange;
import com.alvero.snapshot2.TwoLongBuffers;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.NonZeroLongBuffer;
import com.alvero.snapshot2.LongIds;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SnapshotWriter {
    @NotNull
    private final SnapshotDatabase myDb;

    /**
     * These markers are written after each record index: TAG_NULL means no body follows, and
     * TAG_VALUE means the category's body follows.
     */
    private static final int TAG_NULL = 0;
    private static final int TAG_VALUE = 1;

    /**
     * All writing happens here. FileOutputStream creates or truncates the target, and
     * try-with-resources closes the stream even when a write fails, which leaves a partial file.
     * The constructed object keeps only myDb.
     */
    public SnapshotWriter(@NotNull SnapshotDatabase db, @NotNull File target, @NotNull String sessionName,
            @Nullable String platform, @Nullable String agentVersion,
            long startTime, long sessionId, long snapshotFlags) throws IOException {
        if (db == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (target == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (sessionName == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        myDb = db;

        ProgressMonitor progressMonitor = ProgressMonitor.getInstance();

        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            writeHeader(stream);

            // A '%' byte and two ints, 0 and -1, sit between the header and the property map.
            stream.writeByte('%');
            stream.writeInt(0);
            stream.writeInt(-1);

            // HashMap iteration order decides the order in which properties are written, so a
            // reader must treat them as unordered. agent_version and platform are left out when
            // they are null.
            HashMap<String, String> p = new HashMap<String, String>();
            p.put("header", "Acme Analyzer Java snapshot, https://www.acme.example\n");
            p.put("snapshot_version", Integer.toString(90));
            p.put("created_by_version", "Acme Console 2021.6-b257");
            if (agentVersion != null) {
                p.put("agent_version", agentVersion);
            }
            if (platform != null) {
                p.put("platform", platform);
            }
            p.put("session_id", Long.toString(sessionId));
            p.put("session_name", sessionName);
            p.put("snapshot_flags", Long.toString(snapshotFlags));
            p.put("creation_time_ms", Long.toString(startTime));
            p.put("sizeof_pointer", "4");
            p.put("oid_count", "0");

            // The property block is TAG_VALUE, then the entry count, then each key and value as a
            // length-prefixed string.
            stream.writeByte(TAG_VALUE);
            stream.writeInt(p.size());
            for (Map.Entry<String, String> entry : p.entrySet()) {
                writeString(stream, entry.getKey());
                writeString(stream, entry.getValue());
            }

            int maxId = db.getTableLimit();
            // Writes one '\3' record per table type from 32 to getTableLimit() - 1, holding the
            // type and its description. None are written when the limit is 32 or less.
            for (int type = 32; type < maxId; type++) {
                stream.write('\3');
                stream.writeInt(type);
                writeString(stream, db.getTable(type).getDescription());
            }

            // Writes categories 0 to 19 inclusive, reporting progress as i out of 19.
            for (int i = 0; i <= 19; i++) {
                writeCategory(stream, i);
                progressMonitor.setProgress(i, 19L);
             }
        }
    }

    /**
     * A string is written as the byte count from StringUtils.toBytes followed by the bytes. Null
     * is written as length -1 with no bytes, so it differs from an empty string, which has length
     * 0.
     */
    private void writeString(@NotNull DataOutputStream stream, @Nullable String s) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (s == null) {
            stream.writeInt(-1);
            return;
        }
        byte[] bytes = StringUtils.toBytes(s);
        stream.writeInt(bytes.length);
        stream.write(bytes);
    }

    /**
     * The header is the 18-byte signature (checked by assertion), a zero byte, the int 4 and the
     * current time in milliseconds, so headers written at different times differ.
     */
    private static void writeHeader(DataOutputStream output) throws IOException {
        byte[] bytes = StringUtils.toBytes("ACMEPRO_FILE_60000");
        if (bytes.length != 18) Assertions.fail();
        output.write(bytes);//first 18 bytes -- signature

        output.write(0);

        output.writeInt(4);
        output.writeLong(System.currentTimeMillis());
    }   
        
    /**
     * Writes the '\2' marker and the category number. Categories 13, 3, 5, 7, 18, 17 and 19 go to
     * their own writers, which write their own count. Every other category is written from
     * tableByIndex: the count, then for each row its index, a tag and a body chosen by the
     * category.
     */
    private void writeCategory(DataOutputStream output, int category) throws IOException {
        output.write('\2');//category record
        output.writeInt(category);
        if (category == 13) {
            writeArrayObjects(output);
            return;
        }
        if (category == 3) {
            writeIdIndex(output);
            return;
        }
        if (category == 5) {
            writeLongPairs(output);
            return;
        }
        if (category == 7) {
            writeIntQuads(output);
            return;
        }
        if (category == 18) {
            writeLongIndex(output);
            return;
        }
        if (category == 17) {
            writeIntLongMap(output, myDb.callCounts);
            return;
        }
        if (category == 19) {
            writeIntLongMap(output, myDb.allocObjectCounts);
            return;
        }
        RecordList table = myDb.tableByIndex(category);
        int count = table.size();
        output.writeInt(count);        
        for (int i = 0; i < count; i++) {
            output.writeInt(i);
            Object val = table.get(i);
            if (val == null) {
                output.writeInt(TAG_NULL);
                continue;
            }

            output.writeInt(TAG_VALUE);
            // The cases cover exactly the table categories the constructor loop reaches (0, 1, 2,
            // 4, 6, 8 to 12, 14 to 16). default fires only for another number, and then only after
            // the index and tag are already written. A row value of the wrong class likewise stops
            // the write partway with a ClassCastException.
            switch (category) {
                case 0:
                    writeString(output, (String) val);
                    break;
                case 1:
                    ThreadCounters threadCounters = (ThreadCounters) val;
                    output.writeInt(threadCounters.count);
                    output.writeInt(threadCounters.depth);
                    output.writeInt(threadCounters.maxDepth);
                    output.writeInt(threadCounters.recordId);
                    output.writeLong(threadCounters.startTime);
                    output.writeInt(threadCounters.flags);
                    output.writeLong(threadCounters.totalTime);
                    output.writeLong(threadCounters.maxTime);
                    break;
                case 2:
                    ClassStats classCounter = (ClassStats) val;
                    output.writeInt(classCounter.instances);
                    output.writeInt(classCounter.shallowSize);
                    output.writeInt(classCounter.depth);
                    output.writeInt(classCounter.retainedCount);
                    output.writeInt(classCounter.retainedSize);
                    output.writeInt(classCounter.classWeight);
                    break;
                case 6:
                    TimeStats timeCounter = (TimeStats) val;
                    output.writeInt(timeCounter.count);
                    output.writeInt(timeCounter.depth);
                    output.writeLong(timeCounter.totalTime);
                    break;
                case 4:
                    ObjectStats objectCounter = (ObjectStats) val;
                    output.writeInt(objectCounter.allocations);
                    output.writeInt(objectCounter.allocatedBytes);
                    output.writeInt(objectCounter.maxDepth);
                    output.writeInt(objectCounter.depth);
                    output.writeLong(objectCounter.timestamp);
                    output.writeLong(objectCounter.myCount);
                    break;
                // Category 8 rows carry only the tag and no body.
                case 8:
                    break;
                case 10:
                    Span timeSpan = (Span) val;
                    output.writeLong(timeSpan.start);
                    output.writeLong(timeSpan.end);
                    output.writeLong(timeSpan.step);
                    break;
                case 9:
                    ValueStats valueCounter = (ValueStats) val;
                    output.writeInt(valueCounter.rowCount);
                    output.writeLong(valueCounter.byteCount);
                    break;
                case 11:
                    SizeStats sizeCounter = (SizeStats) val;
                    output.writeInt(sizeCounter.count);
                    output.writeLong(sizeCounter.totalSize);
                    break;
                case 12:
                    Counter longCounter = (Counter) val;
                    output.writeInt(longCounter.count);
                    output.writeInt(longCounter.myValue);
                    break;
                case 14:
                    RowCounts counters = (RowCounts) val;
                    output.writeInt(counters.classCount);
                    output.writeInt(counters.instanceCount);
                    output.writeInt(counters.arrayCount);
                    output.writeInt(counters.totalCount);
                    output.writeLong(counters.myCount);
                    break;
                case 15:
                    IndexBuffer intBuffer = (IndexBuffer) val;
                    output.writeInt(intBuffer.count);
                    output.writeInt(intBuffer.offset);
                    // The array length goes before the elements so a reader knows how many ints
                    // follow.
                    output.writeInt(intBuffer.indices.length);
                    for (int value : intBuffer.indices) {
                        output.writeInt(value);
                    }
                    break;
                case 16:
                    IndexRange range = (IndexRange) val;
                    output.writeInt(range.startIndex);
                    output.writeInt(range.endIndex);
                    break;
                default:
                    throw new UnexpectedTypeException(category);
            }
        }
    }

    /**
     * Writes the cpuProfile buffer as index, tag and two longs. A row whose two values are both 0
     * is written as TAG_NULL, so a real zero pair cannot be told apart from an empty row.
     */
    private void writeLongPairs(@NotNull DataOutputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        TwoLongBuffers buffer = myDb.cpuProfile;
        int count = buffer.size();
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            stream.writeInt(i);
            long l0 = buffer.firstValueAt(i);
            long l1 = buffer.secondValueAt(i);
            if (l0 == 0 && l1 == 0) {
                stream.writeInt(TAG_NULL);
            } else {
                stream.writeInt(TAG_VALUE);
                stream.writeLong(l0);
                stream.writeLong(l1);
            }
        }
    }

    /**
     * Every frame row is written as present, with forward ref, ref count, back ref and weak ref in
     * that order.
     */
    private void writeIntQuads(@NotNull DataOutputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        ReferenceIndex frames = myDb.frames;

        int count = frames.size();
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            stream.writeInt(i);
            stream.writeInt(TAG_VALUE);
            stream.writeInt(frames.getForwardRef(i));
            stream.writeInt(frames.getRefCount(i));
            stream.writeInt(frames.getBackRef(i));
            stream.writeInt(frames.getWeakRef(i));
        }
    }

    /**
     * Writes the count from size(), then for each entry its int key, TAG_VALUE and long value; the
     * count must equal the number of entries forEach visits. The lambda cannot throw IOException,
     * so an IOException is wrapped in WrappedException, and that unchecked exception escapes this
     * method instead.
     */
    private void writeIntLongMap(@NotNull final DataOutputStream stream,
            @NotNull NonZeroLongBuffer counts) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (counts == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        stream.writeInt(counts.size());
        counts.forEach((key, value) -> {
            try {
                stream.writeInt(key);
                stream.writeInt(TAG_VALUE);
                stream.writeLong(value);
                return true;
            } catch (IOException e) {
                throw new WrappedException(e);
            }
        });
    }

    /**
     * Writes tfiValues: a value of 0 becomes TAG_NULL, and any other value is split by LongIds
     * into two ints, low then high. writeLongIndex uses the same layout for allocPoints.
     */
    private void writeIdIndex(@NotNull DataOutputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        LongList values = myDb.tfiValues;

        int count = values.size();
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            stream.writeInt(i);
            long value = values.get(i);
            if (value == 0) {
                stream.writeInt(TAG_NULL);
            } else {
                stream.writeInt(TAG_VALUE);
                stream.writeInt(LongIds.lowInt(value));
                stream.writeInt(LongIds.highInt(value));
            }
        }
    }

    private void writeLongIndex(@NotNull DataOutputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        LongList sourcePoints = myDb.allocPoints;

        int count = sourcePoints.size();
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            stream.writeInt(i);
            long value = sourcePoints.get(i);
            if (value == 0) {
                stream.writeInt(TAG_NULL);
            } else {
                stream.writeInt(TAG_VALUE);
                stream.writeInt(LongIds.lowInt(value));
                stream.writeInt(LongIds.highInt(value));
            }
        }
    }

    /**
     * Records run from getMinIndex() to getLimit() - 1 with their real ids written, so the count
     * is limit - minId, which is 0 when the two are equal. Each present ThreadSnapshot writes the
     * starts length, then the entries length or -1 when it has no capacity, then the buckets, the
     * start/end pairs and the entries as line, method, state and a long timestamp.
     */
    private void writeArrayObjects(@NotNull DataOutputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        RecordArray timeline = myDb.telemetry;
        int minId = timeline.getMinIndex();
        int limit = timeline.getLimit();
        stream.writeInt(limit - minId);
        for (int i = minId; i < limit; i++) {
            stream.writeInt(i);
            ThreadSnapshot threadTimeline = (ThreadSnapshot) timeline.get(i);
            if (threadTimeline == null) {
                stream.writeInt(TAG_NULL);
            } else {
                stream.writeInt(TAG_VALUE);
                stream.writeInt(threadTimeline.starts.length);
                stream.writeInt(threadTimeline.hasCapacity ? threadTimeline.entries.length : -1);

                // Exactly 12 bucket ints are written, so buckets needs at least 12 elements or an
                // ArrayIndexOutOfBoundsException follows.
                for (int limit1 = 12, j = 0; j < limit1; j++) {
                    stream.writeInt(threadTimeline.buckets[j]);
                }
                // ends is read at the same indices as starts, so it needs at least starts.length
                // elements.
                for (int j = 0; j < threadTimeline.starts.length; j++) {
                    stream.writeInt(threadTimeline.starts[j]);
                    stream.writeInt(threadTimeline.ends[j]);
                }
                for (CallSite el : threadTimeline.entries) {
                    stream.writeInt(el.lineNumber);
                    stream.writeInt(el.methodId);
                    stream.writeInt(el.state);
                    stream.writeLong(el.timestamp);
                }
            }
        }
    }
}
