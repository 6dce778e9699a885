/*
 * Reads the header of a snapshot file and exposes its version, flags, creation time and format.
 * open first tries HprofLoader metadata, which builds an HPROF_ALVERO header from a key/value map.
 * Otherwise it reads up to 64 leading bytes and recognises a plain HPROF dump, a PHD dump, a
 * Node.js heap snapshot, or the older binary format, whose fields it then reads in file order.
 * validate, called separately, rejects unsupported versions and headers that contain a carriage
 * return.
 */
package com.alvero.snapshot2;

import com.alvero.controller.FlagNames;
import com.alvero.heap.convert.DataFileReader;
import com.alvero.heap.convert.HprofLoader;
import com.alvero.heap.convert.PhdReader;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.heapsnapshot.HeapSnapshotLoader;
import com.alvero.ui.FallbackIcon;
import com.alvero.ui.Icons;
import com.alvero.util.FileUtils;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SnapshotHeader {

    @Nullable
    public final String agentVersion;

    @NotNull
    public final String createdByVersion;

    @Nullable
    public final String platform;

    public final long sessionId;

    @NotNull
    public final DumpFormat format;

    public final int snapshotVersion;

    /**
     * Bit set tested by the has/is queries below. Bit 1L marks a memory snapshot.
     */
    public long snapshotFlags;

    /**
     * -1 means the header held no creation time. getCreationTime then falls back to the file's
     * modification time.
     */
    public final long creationTimeMs;

    @NotNull
    public final String sessionName;

    /**
     * Only the metadata path fills oidCount and sizeofPointer. The byte path leaves both at 0.
     */
    public final int oidCount;

    public final int sizeofPointer;

    /**
     * True when the header text contains a carriage return. validate turns this into an error.
     */
    private final boolean crlfCorrupted;

    public static final int LATEST_VERSION = 90;

    /**
     * Versions 81 and 85 through 90 are accepted. 82 to 84 and anything below 81 are not.
     */
    private static boolean isModernVersion(int snapshotVersion) {
        switch (snapshotVersion) {
            case 81:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
                return true;
        }
        return false;
    }

    public static long getCreationTime(@NotNull File file, @NotNull SnapshotHeader header) {
        if (header.creationTimeMs != -1) {
            return header.creationTimeMs;
        }
        else {

            return file.lastModified();
        }
    }

    public String getCreatedBy() {
        return StringUtils.removePrefix(createdByVersion, "Created by ");
    }

    @Nullable
    public String getRemoteAgentVersion() {
        return agentVersion;
    }

    /**
     * Allocations were being recorded when the snapshot was captured.
     */
    public boolean hasAllocations() {
        return (snapshotFlags & FlagNames.ALLOCATION_RECORDING) != 0;
    }

    public boolean isMemorySnapshot() {
        return (snapshotFlags & 1L) != 0;
    }

    public boolean hasSampledAllocationStacks() {
        return (snapshotFlags & FlagNames.SAMPLED_ALLOCATION_STACKS) != 0;
    }

    /**
     * True only for HPROF headers with bit 1L clear, which are those where the byte path found the
     * hasUnixUTC bit.
     */
    public boolean isPlainHprof() {
        return format == DumpFormat.HPROF_VANILLA && !isMemorySnapshot();
    }

    /**
     * HPROF CPU samples are counts of hits rather than times.
     */
    public boolean isLegacyFormat() {
        return format == DumpFormat.HPROF_VANILLA;
    }

    boolean isAtLeast85() {
        return snapshotVersion >= 85;
    }

    boolean isAtLeast87() {
        return snapshotVersion >= 87;
    }

    boolean isAtLeast88() {
        return snapshotVersion >= 88;
    }

    /**
     * Only versions accepted by validate have a size here: 81 gives 16 and 85 or later gives 19.
     * The version 0 set for HPROF, PHD and Node dumps throws.
     */
    int getObjectIdSize() {

        if (snapshotVersion == 81) return 16;
        if (snapshotVersion >= 85) return 19;
        throw new UnexpectedTypeException(snapshotVersion);

    }

    public enum AttachMode {
        ATTACHED,
        LOADED_ON_START,
        UNKNOWN
    }

    public AttachMode getAttachMode() {
        // ATTACHED is checked first, so it wins when both bits are set.
        if ((snapshotFlags & 0x4000L) != 0) {
            return AttachMode.ATTACHED;
        }
        if ((snapshotFlags & 0x8000L) != 0) {
            return AttachMode.LOADED_ON_START;
        }
        return AttachMode.UNKNOWN;
    }

    public void validate() {
        // HPROF, PHD and Node dumps are never rejected here. The version check comes before the
        // line-ending check.
        if (format == DumpFormat.HPROF_VANILLA || format == DumpFormat.PHD || format == DumpFormat.NODE_JS) {

        }
        else if (!isModernVersion(snapshotVersion) || format == DumpFormat.ALVERO_PRE_V2014) {
            throw new ProfilerException("The snapshot cannot be opened because\n" + "it was captured with incompatible profiler version.\n" + "\n" + "Current version: Corvid Profiler 2021.6-b257\n" + "Snapshot captured with: " + getCreatedBy() + "\n");
        }
        else if (crlfCorrupted) {
            throw new ProfilerException("The snapshot is invalid.\n" + "\n" + "Most likely, the snapshot file has been transferred from a remote machine via ftp or similar tool\n" + "in text mode instead of binary mode, which resulted in data corruption.\n" + "\n" + "Please use binary mode when transferring snapshots because they are binary files.");
        }
    }

    @NotNull
    public final Icon getIcon(@NotNull Icons icons) {
        if (isMemorySnapshot()) {
            return icons.memorySnapshotIcon;
        }
        return icons.snapshotIcon;
    }

    @NotNull
    public static SnapshotHeader open(File file) {
        HashMap<String, String> metadata = HprofLoader.readMetadata(file);
        if (metadata != null) return new SnapshotHeader(metadata);
        try (DataFileReader reader = new DataFileReader(file, 1024)) {
            return new SnapshotHeader(reader);
        } catch (IOException e) {
            throw new ProfilerException("Cannot read the snapshot", e);
        }
    }

    /**
     * Every key except agent_version, platform and creation_time_ms must be present: a missing
     * "header" fails at contains, and a missing numeric key fails in parseInt or parseLong. The
     * header text must contain "Java".
     */
    private SnapshotHeader(@NotNull HashMap<String, String> headerMap) {
        format = DumpFormat.HPROF_ALVERO;
        String headerStr = headerMap.get("header");
        if (!headerStr.contains("Java")) {
            throw new ProfilerException("Not a Corvid Profiler snapshot");
        }
        crlfCorrupted = headerStr.contains("\r");
        snapshotVersion = Integer.parseInt(headerMap.get("snapshot_version"));
        createdByVersion = Objects.requireNonNull(headerMap.get("created_by_version"));
        agentVersion = headerMap.get("agent_version");
        platform = headerMap.get("platform");
        sessionId = Long.parseLong(headerMap.get("session_id"));
        sessionName = headerMap.get("session_name");
        String creationTimeMsStr = headerMap.get("creation_time_ms");
        creationTimeMs = creationTimeMsStr != null ? Long.parseLong(creationTimeMsStr) : -1L;
        snapshotFlags = Long.parseLong(headerMap.get("snapshot_flags"));
        sizeofPointer = Integer.parseInt(headerMap.get("sizeof_pointer").trim());
        oidCount = Integer.parseInt(headerMap.get("oid_count").trim());
    }

    private SnapshotHeader(DataFileReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        byte[] array = new byte[64];
        int len = 0;

        // read the textual header up to the EOF marker (0x1a) or the buffer size
        while (true) {
            int i = reader.readUnsignedByte();
            // A 0x1a byte ends the header only when the first byte is not 'J', and never on the
            // first byte itself. A header starting with 'J' therefore always fills all 64 bytes.
            if (len > 0 && array[0] != 'J' && i == 0x1a) {
                break;
            }
            sb.append((char) i);
            array[len++] = (byte) i;

            if (sb.length() == array.length) {
                break;
            }
        }
        oidCount = 0;
        sizeofPointer = 0;
        String fmt = sb.toString();
        if (fmt.startsWith("JAVA PROFILE")) {
            format = DumpFormat.HPROF_VANILLA;
            boolean hasUnixUTC = false;
            final int offset = 31;

            // Because the 'J' header fills 64 bytes, this stream holds the 33 bytes after offset
            // 31. Only when the first byte is 14 and the second int is 6 is the next int tested
            // for bit 2. Running out of bytes leaves hasUnixUTC false.
            try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(array, offset, len - offset))) {
                int b = dis.readByte();
                if (b == 14) {
                    dis.readInt();
                    int byteCount = dis.readInt();
                    if (byteCount == 6) {
                        int bits = dis.readInt();
                        if ((bits & 2) != 0) {
                            hasUnixUTC = true;
                        }
                    }
                }
            } catch (IOException ignored) {
            }
            // The two HPROF cases differ only in their label and in bit 1L: 0 here, so
            // isMemorySnapshot is false, and 1 in the other branch.
            if (hasUnixUTC) {
                createdByVersion = "built-in JVM profiler HPROF";
                agentVersion = null;
                creationTimeMs = -1L;
                snapshotFlags = 0;
            }
            else {
                createdByVersion = "built-in JVM dumper (HPROF format snapshot)";
                agentVersion = null;
                creationTimeMs = -1L;
                snapshotFlags = 1;
            }

            platform = null;
            sessionName = "";
            sessionId = 0;
            snapshotVersion = 0;
            crlfCorrupted = false;
            return;
        }

        // PHD and Node.js headers are marked as memory snapshots with version 0, which validate
        // lets through without a version check.
        if (PhdReader.alwaysMatches(fmt)) {
            format = DumpFormat.PHD;
            createdByVersion = "Portable heap dump";
            agentVersion = null;
            creationTimeMs = -1L;
            snapshotFlags = 1;
            platform = null;
            sessionName = "";
            sessionId = 0;
            snapshotVersion = 0;
            crlfCorrupted = false;
            return;
        }

        if (HeapSnapshotLoader.isSnapshotJson(fmt)) {
            format = DumpFormat.NODE_JS;
            createdByVersion = "Node.js heap snapshot";
            agentVersion = null;
            creationTimeMs = -1L;
            snapshotFlags = 1;
            platform = null;
            sessionName = "";
            sessionId = 0;
            snapshotVersion = 0;
            crlfCorrupted = false;
            return;
        }

        // Every other header must contain "Java" somewhere in its first bytes to count as the
        // older binary format.
        if (!fmt.contains("Java")) {
            throw new ProfilerException("Not a Corvid Profiler snapshot");
        }
        crlfCorrupted = fmt.contains("\r");
        format = DumpFormat.ALVERO_PRE_V2014;
        // The reader continues right after the header bytes consumed above, so the version byte
        // follows the terminator.
        snapshotVersion = reader.readUnsignedByte();
        createdByVersion = reader.readString();
        agentVersion = null;
        platform = null;
        // Each read yields the next field, so these reader calls must stay in this order to match
        // the file layout.
        sessionId = reader.readLong();
        // These two ints and the long are read only to skip to the flag field.
        reader.readInt();
        reader.readInt();
        reader.readLong();
        snapshotFlags   =       (long) reader.readLong();
        creationTimeMs   =      (long) reader.readLong();
        sessionName = reader.readString();
    }

    @NotNull
    public static Icon getIconForFile(@NotNull File file, @NotNull Icons icons) {
        if (FileUtils.exists(file)) {
            try {
                return open(file).getIcon(icons);
            }
            catch (Exception ignored) {
            }
        }
        return FallbackIcon.INSTANCE;
    }
}
