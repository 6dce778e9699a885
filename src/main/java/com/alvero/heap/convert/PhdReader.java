/*
 * Converts a portable heap dump file into a HeapSnapshot by parsing the file's body twice with the
 * same record decoder. readBody decodes each tagged record and reports objects, classes and
 * references to a HeapVisitor. It derives each object address from the previous one plus a
 * 4-byte-unit delta, and takes class addresses either from the record or from a small ring of
 * recent ones. The first pass visitor gathers every object address, per-class reference counts,
 * class entries and the compressed-oops decision. The second pass visitor uses that state and the
 * resulting address-to-index map to write objects, classes and references into a
 * NativeHeapSnapshot. The constructor then derives roots from the written references and builds
 * the memory part that getMemPart returns.
 */
package com.alvero.heap.convert;

import com.alvero.collections.primitive.AddressLinks;
import com.alvero.collections.primitive.AddressSet;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.collections.primitive.GroupedMap;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.PackedLong;
import com.alvero.obfuscator.FieldRef;
import com.alvero.snapshot2.BitMarker;
import com.alvero.snapshot2.Counter;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotException;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.DominatorComputation;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NativeHeapSnapshot;
import com.alvero.heap.stats.OopsWidth;
import com.alvero.heap.stats.ReferrerKey;
import com.alvero.heap.stats.RootType;
import com.alvero.heap.stats.TypeSignatures;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.BoolFlag;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a portable heap dump (.phd) file in two passes and builds the memory part of the snapshot.
 */
public class PhdReader {
    /**
     * Expected header string; Header compares the string read from the file against it, and
     * alwaysMatches looks for it after the 2-byte length prefix.
     */
    private static final String PHD_HEADER = "portable heap dump";
    /**
     * Prefixes for the synthetic field names that SecondPassVisitor gives to instance reference
     * slots and static reference slots, followed by a zero-padded index.
     */
    public static final String REF_PREFIX = "ref_";
    public static final String STATIC_REF_PREFIX = "static_ref_";

    /**
     * Database that supplies the dump file, the counters and the string indices used for field
     * names and settings.
     */
    @NotNull
    final SnapshotDatabase myDb;
    
    private final File dumpFile;
    /**
     * Copied from the header before either pass runs, because readSizeValue and every record
     * reader depend on it.
     */
    private final boolean is64Bit;
    /**
     * Null while the first pass runs, since it is only assigned after that pass has decided
     * whether compressed oops are used; readStoredObjectArray relies on this to choose its size
     * calculation.
     */
    @Nullable private final OopsWidth oopsWidth;
    /**
     * Header flag; when set, every object, array and class record carries a 2-byte value read into
     * stackTrace or flags.
     */
    private final boolean allObjectsHashed;

    /**
     * Flag object handed to the OidCollector of the first pass.
     */
    private final BoolFlag oidCache = new BoolFlag();
    
    /**
     * Result of the whole conversion; assigned at the end of the constructor and returned by
     * getMemPart.
     */
    @NotNull private final HeapSnapshot memoryPart;

    /**
     * Reads the header, runs the first pass to collect addresses and class data, runs the second
     * pass to fill the snapshot, then computes roots. Any IOException is wrapped in a
     * SnapshotException for the dump file.
     */
    public PhdReader(@NotNull SnapshotDatabase snapshotDatabase) {
        myDb = snapshotDatabase;
        dumpFile = myDb.getSnapshotFileOrFail();
        ProgressMonitor progress = ProgressMonitor.getInstance();
        // Progress fractions: the header is not reported, pass 1 fills the range 0 to 30 and pass
        // 2 fills 30 to 80.
        final int headerProgress = 0;
        final int pass1Progress = 30;
        final int pass2Progress = 80;

        try {
            // The header is read with its own reader and closed before the passes; each pass opens
            // the file again and skips the header itself.
            DataFileReader reader = new DataFileReader(dumpFile, 512);
            try {
                Header header = new Header(reader, true);
                // Versions below 6 are rejected, and the message includes the VM version string
                // from the header.
                if (header.version < 6) {
                    throw new SnapshotException(dumpFile, "Dump file version " + header.version + " is not supported.\nCreated with: " + header.vmVersion + ".");
                }
                is64Bit = header.is64Bit;
                allObjectsHashed = header.allObjectsHashed;
                // Counter 7 is filled with the string indices of the VM version setting name and
                // of the VM version read from the header.
                Counter counter = myDb.getCounter(7);
                counter.count = myDb.getStringIndex(Settings.VM_VERSION.getName(), true);
                counter.myValue = myDb.getStringIndex(header.vmVersion, true);
            } finally {
                reader.close();
            }
    
            FirstPassState firstPassState;
            ConversionSettings conversionSettings;
            progress.setRange(headerProgress, pass1Progress);
            try {
                FirstPassVisitor visitor = new FirstPassVisitor();
                // The first pass gets a RefSink that only counts stored array references and keeps
                // none of them.
                readBody(visitor, visitor.newRefSink());
                firstPassState = visitor.state;
                log("Converting OIDs...");
                // finish turns the collected object addresses into the address-to-index mapping,
                // whose size gives the object count of the snapshot.
                conversionSettings = visitor.idCollector.finish();
            } finally {
                progress.finish();
            }
            // A 64-bit dump counts as compressed only if the first pass RangeTracker triggered; a
            // 32-bit dump always gets the 32-bit width.
            oopsWidth = is64Bit ? (firstPassState.compressedOops ? OopsWidth._64_BIT_COMPRESSED : OopsWidth._64_BIT_FULL) : OopsWidth._32_BIT;
            log("" + oopsWidth.oopsName);
            int objCount = conversionSettings.getSize();
            log("" + objCount);
            // The snapshot is sized with the object count from the first pass, so every address
            // the second pass maps has a slot.
            NativeHeapSnapshot frozenSnapshot = new NativeHeapSnapshot(objCount, new TypeSignatures(4), false);
    
            SecondPassVisitor secondPassVisitor;
            int[] nonNullIndices;
            progress.setRange(pass1Progress, pass2Progress);
            try {
                secondPassVisitor = new SecondPassVisitor(firstPassState, frozenSnapshot, conversionSettings);
                // The second pass needs a real RefBuffer, because stored array references must be
                // replayed after the array itself has been visited.
                readBody(secondPassVisitor, new RefBuffer());
                // Written data is flushed before non-null indices are collected and again after
                // SnapshotBuilder.build has run.
                frozenSnapshot.flush();
                nonNullIndices = frozenSnapshot.collectNonNullIndices();

                SnapshotBuilder.build(frozenSnapshot, dumpFile, nonNullIndices, DumpFormat.PHD, null);
                frozenSnapshot.flush();
            } finally {
                progress.finish();
            }
            
            // Roots are gathered in a set and handed to HeapSnapshot as an array.
            Set<ReferrerKey> roots = new HashSet<ReferrerKey>();
            int objectNumber = frozenSnapshot.getObjectCount();
            final BitMarker fixedReferenceDetector = new BitMarker(BitMarker.generateStandaloneId(), objectNumber);
            // Each non-null index whose reference slot 1 is zero becomes a CLASS root and is
            // pre-marked. For classes, slot 1 only receives the class loader when it is not the
            // system loader, so classes of the system loader land here.
            for(int i : nonNullIndices) {
                if(frozenSnapshot.getRef(i, 1) == 0) {
                    roots.add(new ReferrerKey(i, RootType.CLASS, null, 0, 0));
                    fixedReferenceDetector.mark(i);
                }
            }
            log("roots: class: " + roots.size());
            // Marks every object that another object references; index 0 and self-references are
            // skipped, so an object that only points at itself stays unmarked.
            for (int objectIndex = 1; objectIndex < objectNumber; objectIndex++) {
                int refCount = frozenSnapshot.getRefCount(objectIndex);
                for (int refIndex = 0; refIndex < refCount; refIndex++) {
                    int refValue = frozenSnapshot.getRef(objectIndex, refIndex);
                    if(refValue == 0 || refValue == objectIndex) {
                        continue;
                    }
                    fixedReferenceDetector.mark(refValue);
                }
            }
            int count = 0;
            // Every index from 1 upward that is neither a class root nor referenced by another
            // object becomes a HELD_BY_JVM root, so each object is reachable from some root.
            for(int objIndex = 1; objIndex < objectNumber; objIndex ++) {
                if(!fixedReferenceDetector.isSet(objIndex)) {
                    roots.add(new ReferrerKey(objIndex, RootType.HELD_BY_JVM, null, 0, 0));
                    count ++;
                }
            }
            log("roots: non-referenced objects: " + count);
            // The segments list filled by the second pass visitor goes into the snapshot together
            // with the roots and the oops width.
            memoryPart = new HeapSnapshot(dumpFile, frozenSnapshot, myDb, null, nonNullIndices, roots.toArray(new ReferrerKey[0]), oopsWidth, secondPassVisitor.segments, new IndexMap(), false);
        } catch (IOException e) {
            throw new SnapshotException(dumpFile, e);
        }
    }
    
    /**
     * Decodes the whole body once and reports each record to the visitor. Parsing stops at the
     * first tag that matches no record kind, and only the end tag 3 counts as a normal finish.
     * Stored array references go through refSink.
     */
    private void readBody(@NotNull HeapVisitor visitor, @NotNull RefSink refSink) throws IOException {
        ProgressMonitor progress = ProgressMonitor.getInstance();
        long totalSize = dumpFile.length();
        int tag;
        DataFileReader reader = new DataFileReader(dumpFile);
        try {
            // Re-reads the header only to move the reader to the body; its values were already
            // taken in the constructor.
            new Header(reader, false);
            // A fresh cursor and ring are needed for each pass, because addresses are deltas and
            // class addresses depend on earlier records; both passes must derive the same
            // addresses.
            AddressCursor addressCursor = new AddressCursor();
            RecentIds recentIds = new RecentIds();
            while(true){
                long position = reader.getPosition();
                // Reaching the file length without an end tag ends the load with an IOException
                // instead of reading past the data.
                if(position >= totalSize) {
                    throw new IOException("File modified during loading");
                }
                progress.setProgress(position, totalSize);
                tag = readTag(reader);
                // Single-byte records are told apart by their highest set bit: bit 7 is a short
                // instance, bit 6 a fixed instance, bit 5 a primitive array. Tags 4, 6, 7 and 8
                // have all three bits clear and are followed by a second tag byte.
                if((tag & (1 << 7)) != 0) {
                    readInstance(reader, addressCursor, recentIds, visitor, tag);
                } else if((tag & (1 << 6)) != 0) {
                    readFixedInstance(reader, addressCursor, recentIds, visitor, tag);
                } else if((tag & (1 << 5)) != 0) {
                    readPrimitiveArray(reader, addressCursor, visitor, tag);
                } else if(tag == 4) {
                    readObjectArray(reader, addressCursor, recentIds, visitor);
                } else if(tag == 6) {
                    readClassDump(reader, addressCursor, visitor);
                } else if(tag == 7) {
                    readPrimitiveArrayRecord(reader, addressCursor, visitor);
                } else if(tag == 8) {
                    readStoredObjectArray(reader, addressCursor, refSink, visitor);
                } else {
                    // Any other value leaves the loop, and the check below accepts only tag 3.
                    break;
                }
            }
            if(tag == 3) {
                visitor.visitEnd();
            } else {
                throw new SnapshotException(dumpFile, "Unexpected body tag: " + tag);
            }
        } finally {
            reader.close();
        }
    }

    public static boolean alwaysMatches(@NotNull String str) {
        // the header string is stored after its 2-byte length
        return str.startsWith(PHD_HEADER, 2);
    }

    /**
     * Short instance record. The class address comes from the recent-class ring and is not read
     * from the file. The address delta is 2 bytes when bit 2 is set, else 1 byte. Up to 3
     * references follow, each with the width given by bits 0-1.
     */
    private void readInstance(@NotNull DataFileReader reader, @NotNull AddressCursor cursor, @NotNull RecentIds recentIds, @NotNull HeapVisitor visitor, int tag) throws IOException {
        // Bits 5-6 choose the ring slot, so this record reuses a class address stored by an
        // earlier fixed instance or object array record.
        long classAddress = recentIds.getRecent(recentIndex(tag));
        int difference;
        if(isCompactId(tag)) {
            difference = readShort(reader);
        } else {
            difference = readByte(reader);
        }
        // Example: with the cursor at 0x1000 and a delta of 4, the object is at 0x1010.
        long address = cursor.advance(difference);
        int stackTrace = 0;
        // The 2-byte value exists only when all objects are hashed; otherwise 0 is reported.
        if(allObjectsHashed) {
            stackTrace = readShort(reader);
        }
        // Bits 3-4 give the reference count (0 to 3); bits 0-1 give the width code for each
        // reference.
        int count = smallCount(tag);
        int idSize = lengthCode(tag);
        visitor.visitInstance(address, classAddress, count, stackTrace);
        for(int i = 0; i < count; i++) {
            visitor.visitReference(address, addressOf(address, readId(reader, idSize)), i);
        }
    }
    
    /**
     * Fixed instance record, chosen when bit 6 is set and bit 7 clear. It is like the short
     * instance, but the class address is read in full and up to 7 references follow, counted by
     * bits 3-5.
     */
    private void readFixedInstance(@NotNull DataFileReader reader, @NotNull AddressCursor cursor, @NotNull RecentIds recentIds, @NotNull HeapVisitor visitor, int tag) throws IOException {
        if((tag & (1 << 7)) != 0) {
            throw new SnapshotException(dumpFile, "Medium object: bits 1 must be 0");
        }
        final int difference;
        if(isCompactId(tag)) {
            difference = readShort(reader);
        } else {
            difference = readByte(reader);
        }
        final long address = cursor.advance(difference);
        // A full-width class address: 8 bytes in a 64-bit dump, 4 unsigned bytes otherwise.
        final long classAddress = readSizeValue(reader);
        // Pushing the class into the ring lets later short instance records refer to it by slot.
        recentIds.update(classAddress);
        int stackTrace = 0;
        if(allObjectsHashed) {
            stackTrace = readShort(reader);
        }
        int count = fieldCount(tag);
        visitor.visitInstance(address, classAddress, count, stackTrace);
        
        final int idSize = lengthCode(tag);
        for(int i = 0; i < count; i++) {
            visitor.visitReference(address, addressOf(address, readId(reader, idSize)), i);
        }
    }

    /**
     * Object array record for tag 4. It is reported through visitInstance, so both passes treat it
     * like an instance of its class with refCount references. The class address is pushed into the
     * ring.
     */
    private void readObjectArray(@NotNull DataFileReader reader, @NotNull AddressCursor cursor, @NotNull RecentIds recentIds, @NotNull HeapVisitor visitor) throws IOException {
        // The second tag byte carries the widths: bits 6-7 for the address delta, bits 4-5 for
        // each reference, and bit 1 for an optional 4-byte field.
        final int tag = readTag(reader);
        final long address = cursor.advance(readId(reader, idSizeCode(tag)));
        final long classAddress = readSizeValue(reader);
        recentIds.update(classAddress);
        // The 2-byte hashed value takes precedence; only without it does bit 1 of the second tag
        // add a 4-byte value.
        final int stackTrace;
        if(allObjectsHashed) {
            stackTrace = readShort(reader);
        } else if(hasSizeField(tag)) {
            stackTrace = readInt(reader);
        } else {
            stackTrace = 0;
        }
        // A negative count stops the conversion, since it would make the reference loop
        // meaningless.
        final int refCount = readInt(reader);
        if(refCount < 0) {
            throw new SnapshotException(dumpFile, "Negative reference count: " + refCount);
        }
        visitor.visitInstance(address, classAddress, refCount, stackTrace);
        final int refWidth = refSizeCode(tag);
        for (int i = 0; i < refCount; i++) {
            visitor.visitReference(address, addressOf(address, readId(reader, refWidth)), i);
        }
    }
    
    /**
     * Stored object array record for tag 8. Its references come before its size data, but
     * visitObjectArray must run first. The second pass visitReference needs currentAddress set by
     * visitObjectArray, so the references are held in refSink and replayed afterwards. Its class
     * address is not pushed into the ring.
     */
    private void readStoredObjectArray(@NotNull DataFileReader reader, @NotNull AddressCursor cursor, @NotNull RefSink refSink, @NotNull HeapVisitor visitor) throws IOException {
        int tag = readTag(reader);
        final long address = cursor.advance(readId(reader, idSizeCode(tag)));
        long classAddress = readSizeValue(reader);
        final int stackTrace;
        if(allObjectsHashed) {
            stackTrace = readShort(reader);
        } else if(hasSizeField(tag)) {
            stackTrace = readInt(reader);
        } else {
            stackTrace = 0;
        }
        final int refCount = readInt(reader);
        if(refCount < 0) {
            throw new SnapshotException(dumpFile, "Negative reference count: " + refCount);
        }
        // beginRefs must precede the addRef calls, and addRef must be called exactly refCount
        // times before visitRefs; RefBuffer checks both counts.
        refSink.beginRefs(refCount);
        final int idSize = refSizeCode(tag);
        for (int i = 0; i < refCount; i++) {
            refSink.addRef(addressOf(address, readId(reader, idSize)));
        }
        // The byte size is stored in 4-byte units, and the length follows it; the length may not
        // be smaller than the reference count.
        final long byteSize = readArrayByteSize(reader);
        final int size = readInt(reader);
        if(size < 0) {
            throw new SnapshotException(dumpFile, "Negative array length: " + size);
        }
        if(refCount > size) {
            throw new SnapshotException(dumpFile, "Array length and reference count mismatch: " + size + "" + refCount);
        }
        final long totalSize;
        final int elementCount;
        // In the first pass oopsWidth is still null, so the raw byte size and length are used. In
        // the second pass the size is rebuilt from the oops width, with element count byteSize /
        // 4.
        if(oopsWidth != null) {
            // Full 64-bit oops use 8-byte elements and a 16-byte base, or 20 when bit 1 is set;
            // the other widths use 4-byte elements and a base of 8 or 12.
            int elementSize = oopsWidth == OopsWidth._64_BIT_FULL ? 8 : 4;
            boolean hasSizeField = hasSizeField(tag);
            int objectSize;
            if(oopsWidth == OopsWidth._64_BIT_FULL) {
                objectSize = hasSizeField ? 20 : 16;
            } else {
                objectSize = hasSizeField ? 12 : 8;
            }
            // Example with compressed oops, bit 1 clear and byteSize 40: elementCount is 10 and
            // totalSize is MathUtil.align(8 + 10 * 4), that is MathUtil.align(48).
            elementCount = (int)(byteSize / 4L);
            totalSize = MathUtil.align(objectSize + elementCount * (long)elementSize);
        } else {
            totalSize = byteSize;
            elementCount = size;
        }
        // The element count goes into the refCount parameter and the reference count into the size
        // parameter; the first pass tracks the latter in its RangeTracker.
        visitor.visitObjectArray(address, classAddress, elementCount, totalSize, refCount, stackTrace);
        // stored references are reported in reverse order
        refSink.visitRefs(new RefSink.StoredRefVisitor() {
            @Override
            public void visitStoredArrayRef(long addr, int index) {
                // Example with refCount 3: buffered index 0 is reported at offset 2 and index 2 at
                // offset 0.
                visitor.visitReference(address, addr, refCount - index - 1);
            }
        });
    }

    /**
     * Primitive array record for tag 7. Bits 5-7 of the second tag give the element type; bit 4
     * selects full-width delta and length instead of single bytes.
     */
    private void readPrimitiveArrayRecord(@NotNull DataFileReader reader, @NotNull AddressCursor cursor, @NotNull HeapVisitor visitor) throws IOException {
        int tag = readTag(reader);
        PrimitiveType type = PrimitiveType.fromIndex(typeCode(tag));
        boolean isLong = isLongLength(tag);
        final long difference;
        if(isLong) {
            difference = readSizeValue(reader);
        } else {
            difference = readByte(reader);
        }
        long address = cursor.advance(difference);
        
        final int length;
        // A full-width length larger than Integer.MAX_VALUE is rejected before the cast, so length
        // always fits an int.
        if(isLong) {
            final long lengthLong = readSizeValue(reader);
            if(lengthLong > Integer.MAX_VALUE) {
                throw new SnapshotException(dumpFile, "Array length exceeds int capacity: " + lengthLong);
            }
            length = (int)lengthLong;
        } else {
            length = readByte(reader);
        }
        // The same precedence as for object arrays: the hashed 2-byte value, else an optional
        // 4-byte value when bit 1 is set, else 0.
        final int stackTrace;
        if(allObjectsHashed) {
            stackTrace = readShort(reader);
        } else if(hasSizeField(tag)) {
            stackTrace = readInt(reader);
        } else {
            stackTrace = 0;
        }
        long byteSize = readArrayByteSize(reader);
        visitor.visitPrimitiveArray(address, type, length, byteSize, stackTrace);
    }

    /**
     * Compact primitive array record, chosen by bit 5 of the first tag. Bits 2-4 give the element
     * type; bits 0-1 give one width code for both the address delta and the length.
     */
    private void readPrimitiveArray(@NotNull DataFileReader reader, @NotNull AddressCursor cursor, @NotNull HeapVisitor visitor, int tag) throws IOException {
        // Bits 6-7 must be clear here; otherwise the dispatch in readBody would not have chosen
        // this record.
        if(idSizeCode(tag) != 0) {
            throw new SnapshotException(dumpFile, "Primitive array: bits 1-2 must be 0");
        }
        PrimitiveType type = PrimitiveType.fromIndex(elementTypeCode(tag));
        // Example: a width code of 1 reads a 2-byte delta and then a 2-byte length.
        final int idSize = lengthCode(tag);
        long address = cursor.advance(readId(reader, idSize));
        final long lengthLong = readId(reader, idSize);
        // Narrow widths are read signed, so a negative length is possible and is rejected.
        if(lengthLong < 0) {
            throw new SnapshotException(dumpFile, "Negative array length: " + lengthLong);
        }
        if(lengthLong > Integer.MAX_VALUE) {
            throw new SnapshotException(dumpFile, "Array length exceeds int capacity: " + lengthLong);
        }
        int length = (int)lengthLong;
        final int stackTrace;
        if(allObjectsHashed) {
            stackTrace = readShort(reader);
        } else {
            stackTrace = 0;
        }
        long byteSize = readArrayByteSize(reader);
        visitor.visitPrimitiveArray(address, type, length, byteSize, stackTrace);
    }

    /**
     * Class record for tag 6: address delta, instance size, optional flags, full-width super class
     * address, name, then static references relative to the class address. The first pass treats
     * the first static reference as the class loader.
     */
    private void readClassDump(@NotNull DataFileReader reader, @NotNull AddressCursor cursor, @NotNull HeapVisitor visitor) throws IOException {
        int tag = readTag(reader);
        long address = cursor.advance(readId(reader, idSizeCode(tag)));
        int instanceSize = readInt(reader);
        int flags;
        // Flags come from the hashed 2-byte value, else from a 4-byte value when bit 3 of the
        // second tag is set, else they are 0.
        if(allObjectsHashed) {
            flags = readShort(reader);
        } else if(hasExtraField(tag)) {
            flags = readInt(reader);
        } else {
            flags = 0;
        }
        // Zero means no super class, which ends the chain walked in FirstPassVisitor.visitEnd.
        final long superClassAddress = readSizeValue(reader);
        final String className = readString(reader);
        // array classes get no instance size
        int classInstanceSize;
        if(className.startsWith("[")) {
            classInstanceSize = 0;
        } else {
            // Every non-array class must report a positive instance size; a zero or negative size
            // stops the conversion.
            if(instanceSize <= 0) {
                throw new SnapshotException(dumpFile, "Non-positive instance size: " + instanceSize + " class " + className);
            }
            classInstanceSize = instanceSize;
        }
        final int staticCount = readInt(reader);
        if(staticCount < 0) {
            throw new SnapshotException(dumpFile, "Negative static reference count: " + staticCount + " class " + className);
        }
        // Static references use the width from bits 4-5, and each one is resolved against the
        // class address, not against the cursor.
        final long[] staticRefAddresses = new long[staticCount];
        final int refSize = refSizeCode(tag);
        for(int i = 0; i < staticCount; i++) {
            staticRefAddresses[i] = addressOf(address, readId(reader, refSize));
        }
        visitor.visitClass(className, address, superClassAddress, flags, classInstanceSize, staticRefAddresses);
    }
    
    /**
     * Width codes: 0 reads 1 byte, 1 reads 2 bytes, 2 reads 4 bytes, 3 reads 8 bytes; any other
     * code raises UnexpectedTypeException. None of them is masked, so the value keeps whatever
     * sign the reader returns.
     */
    private static long readId(@NotNull DataFileReader reader, int method) throws IOException {
        switch (method) {
            case 0:
                return readByte(reader);
            case 1:
                return readShort(reader);
            case 2:
                return readInt(reader);
            case 3:
                return readLong(reader);
            default:
                throw new UnexpectedTypeException(method);
        }
    }

    /**
     * References are stored as signed offsets in 4-byte units from the referring object. Example:
     * from 0x1000 an offset of -2 gives 0xFF8, and an offset of 0 gives the object's own address.
     */
    private static long addressOf(long currentAddress, long newAddress) {
        return currentAddress + newAddress * 4;
    }
    
    /**
     * Full-width values are 8 bytes in a 64-bit dump; in a 32-bit dump they are 4 bytes read as
     * unsigned, so they are never negative.
     */
    private long readSizeValue(@NotNull DataFileReader reader) {
        return is64Bit ? readLong(reader) : readUnsignedInt(reader);
    }

    /**
     * Example: a stored value of 6 gives a size of 24 bytes; the unsigned read keeps the result
     * non-negative.
     */
    private long readArrayByteSize(@NotNull DataFileReader reader) {
        return readUnsignedInt(reader) * 4;
    }
    
    @NotNull
    private String readString(@NotNull DataFileReader reader) throws IOException {
        byte[] str = new byte[readUnsignedShort(reader)];
        reader.readFully(str);
        return StringUtils.fromBytes(str);
    }
    
    /**
     * Bits 6-7; example: a second tag of 0xC0 gives code 3, which is an 8-byte delta.
     */
    private static int idSizeCode(int tag){
        return (tag >> 6) & 3;
    }
    
    /**
     * Bits 5-7 of a primitive array record tag; three bits always stay within PrimitiveType.ALL.
     */
    private static int typeCode(int tag) {
        return (tag >> 5) & 7;
    }
    
    /**
     * Bits 5-6 of a short instance tag, giving ring slot 0 to 3.
     */
    private static int recentIndex(int tag) {
        return (tag >> 5) & 3;
    }

    /**
     * Bits 4-5, the width code for each reference or static reference.
     */
    private static int refSizeCode(int tag) {
        return (tag >> 4) & 3;
    }

    /**
     * Bits 3-5 of a fixed instance tag, so a count from 0 to 7.
     */
    private static int fieldCount(int tag) {
        return (tag >> 3) & 7;
    }

    /**
     * Bits 3-4 of a short instance tag, so a count from 0 to 3.
     */
    private static int smallCount(int tag) {
        return (tag >> 3) & 3;
    }
    
    /**
     * Bit 4 of a primitive array record tag.
     */
    private static boolean isLongLength(int tag) {
        return ((tag >> 4) & 1) != 0;
    }
    
    /**
     * Bit 3 of a class record tag; it adds a 4-byte flags value when objects are not hashed.
     */
    private static boolean hasExtraField(int tag) {
        return ((tag >> 3) & 1) != 0;
    }

    /**
     * Bits 2-4 of a compact primitive array tag; three bits always stay within PrimitiveType.ALL.
     */
    private static int elementTypeCode(int tag) {
        return (tag >> 2) & 7;
    }

    /**
     * Bit 2 of an instance tag: set means a 2-byte address delta, clear means 1 byte.
     */
    private static boolean isCompactId(int tag) {
        return ((tag >> 2) & 1) != 0;
    }

    /**
     * Bits 0-1; example: tag 0x85 gives code 1, which is 2-byte references.
     */
    private static int lengthCode(int tag) {
        return tag & 3;
    }
    
    /**
     * Bit 1 of an array tag, which adds a 4-byte value when objects are not hashed and, for stored
     * arrays, enlarges the computed base size.
     */
    private static boolean hasSizeField(int tag) {
        return ((tag >> 1) & 1) != 0;
    }

    private static int readByte(@NotNull DataFileReader reader) throws IOException {
        return reader.readByte();
    }

    /**
     * Tags are masked to 0 to 255, so the bit tests and tag comparisons in readBody see an
     * unsigned byte.
     */
    private static int readTag(@NotNull DataFileReader reader) throws IOException {
        return reader.readByte() & 0xFF;
    }

    private static int readShort(@NotNull DataFileReader reader) throws IOException {
        return reader.readShort();
    }
    
    /**
     * The mask makes lengths from 0 to 65535, which readString needs to size its buffer.
     */
    private int readUnsignedShort(@NotNull DataFileReader reader) throws IOException {
        return reader.readShort() & 0xFFFF;
    }

    private static int readInt(@NotNull DataFileReader reader) {
        return reader.readInt();
    }

    /**
     * Widens to long and masks, so a 4-byte value such as 0xFFFFFFFF becomes 4294967295 and not
     * -1.
     */
    private static long readUnsignedInt(@NotNull DataFileReader reader) {
        return readInt(reader) & 0xFFFFFFFFL;
    }

    private static long readLong(@NotNull DataFileReader reader) {
        return reader.readLong();
    }

    @NotNull
    public HeapSnapshot getMemPart() {
        final HeapSnapshot heapSnapshot = memoryPart;
        if (heapSnapshot == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return heapSnapshot;
    }

    /**
     * State that the first pass builds and the second pass reads; it is filled during pass 1 and
     * only read afterwards.
     */
    static class FirstPassState {
        /**
         * Class address mapped to the largest reference count of any of its instances, raised in
         * visitEnd to the maximum along the super class chain.
         */
        final CodePointTable refCounts = new CodePointTable();
        /**
         * Name and loader mapped to the class address; the second pass uses it to find array
         * classes by descriptor.
         */
        final PackedLong<ClassEntry> classesByName = new PackedLong<ClassEntry>();
        final GroupedMap<ClassEntry> classesByAddress = new GroupedMap<ClassEntry>();
        /**
         * The address of each primitive array class, keyed by element type; every type must be
         * present when pass 1 ends.
         */
        final PackedLong<PrimitiveType> primitiveClassAddresses = new PackedLong<PrimitiveType>();
        /**
         * Set by the RangeTracker trigger of the first pass; the constructor reads it to choose
         * the oops width.
         */
        boolean compressedOops;
        /**
         * Loader shared by all primitive array classes; zero means none has been seen yet.
         */
        long systemLoaderAddress;
        /**
         * Class addresses of tag-8 arrays; the second pass maps each one to the array class named
         * after it.
         */
        final AddressSet arrayObjectIds = new AddressSet();
    }

    /**
     * Collects object addresses, per-class reference counts and class information.
     */
    final class FirstPassVisitor implements HeapVisitor {
        /**
         * Receives every object, array and class address; its finish result maps addresses to
         * snapshot indices.
         */
        final OidCollector idCollector;
        /**
         * Class address mapped to its super class address; visitEnd walks these links.
         */
        @NotNull private final AddressLinks instanceLinks = new AddressLinks();

        @NotNull final FirstPassState state = new FirstPassState();
        /**
         * Gets each instance's address and reference count, and each stored array's address and
         * reference count; its trigger switches the dump to compressed oops.
         */
        final RangeTracker oopDetector = new RangeTracker(is64Bit) {
            @Override
            protected void trigger() {
                log("Compressed OOPs detected.");
                state.compressedOops = true;
            }
        };
        
        /**
         * The first pass only needs the sizes of stored arrays: beginRefs updates the totals, the
         * maximum and the count of arrays too big for RefBuffer's buffer. The references
         * themselves are dropped, so visitRefs replays nothing.
         */
        @NotNull public RefSink newRefSink() {
            return new RefSink(){
                @Override
                public void beginRefs(int refCount) {
                    // Counting here rather than in visitReference is needed because no stored
                    // reference reaches visitReference in this pass.
                    stats.totalRefs += refCount;
                    if(refCount > stats.maxRefs) {
                        stats.maxRefs = refCount;
                    }
                    if(refCount > RefBuffer.DEFAULT_CAPACITY) {
                        stats.largeArrays ++;
                    }
                }

                @Override
                public void addRef(long addr) {}

                @Override
                public void visitRefs(@NotNull StoredRefVisitor visitor) {
                }
            };
        }

        /**
         * Counters logged when the first pass ends.
         */
        final class FirstPassStats {
            private int classes;
            private int objects;
            private int primArrays;
            private int objArrays;
            private int maxRefs;
            private int largeArrays;
            private long totalRefs;
            
            @Override
            public String toString() {
                return "all_objects=" + (classes + objects + primArrays + objArrays) +
                    " classes=" + classes +
                    " objects=" + objects +
                    " prim_arrays=" + primArrays +
                    " obj_arrays=" + objArrays +
                    " (max_refs=" + maxRefs +
                    " large_arrays=" + largeArrays + ")"+
                    " obj_arrays=" + objArrays + 
                    " refs=" + totalRefs;
            }
        }
        
        private final FirstPassStats stats = new FirstPassStats();
        
        public FirstPassVisitor() {
            log("Pass 1: start");
            idCollector = new OidCollector(dumpFile, myDb, oidCache);
        }

        @Override
        public void visitInstance(long address, long classAddress, int refCount, int stackTrace) {
            idCollector.addOid(address);
            stats.objects++;
            oopDetector.updateRange(address, refCount);
            if (refCount > state.refCounts.get(classAddress)) {
                state.refCounts.put(classAddress, refCount);
            }
        }

        @Override
        public void visitPrimitiveArray(long address, @NotNull PrimitiveType type, int byteCount, long byteSize, int stackTrace) {
            idCollector.addOid(address);
            stats.primArrays ++;
        }

        @Override
        public void visitObjectArray(long address, long classAddress, int refCount, long byteSize, int size, int stackTrace) {
            idCollector.addOid(address);
            state.arrayObjectIds.add(classAddress);
            stats.objArrays++;
            oopDetector.updateRange(address, size);
        }

        @Override
        public void visitReference(long fromAddress, long toAddress, int offset) {
            stats.totalRefs ++;
        }

        @Override
        public void visitClass(@NotNull String descriptor, long address, long superClass, int flags, int instanceSize, long[] staticRefAddresses) {
            idCollector.addOid(address);
            stats.classes ++;
            instanceLinks.put(address, superClass);
            // At least one static reference is required, because the first one is read as the
            // class loader.
            if(staticRefAddresses.length < 1) {
                throw new SnapshotException(dumpFile, "Class has got no required static references: " + descriptor + " " + address);
            }
            long classLoaderAddress = staticRefAddresses[0];
            ClassEntry entry = new ClassEntry(descriptor, classLoaderAddress);
            state.classesByName.put(entry, address);
            state.classesByAddress.put(address, entry);
            final PrimitiveType type;
            // Only the eight primitive array descriptors map to a type; every other class gets
            // null and skips the checks below.
            switch (descriptor) {
                case "[Z":
                    type = PrimitiveType.BOOLEAN;
                    break;
                case "[C":
                    type = PrimitiveType.CHAR;
                    break;
                case "[F":
                    type = PrimitiveType.FLOAT;
                    break;
                case "[D":
                    type = PrimitiveType.DOUBLE;
                    break;
                case "[B":
                    type = PrimitiveType.BYTE;
                    break;
                case "[S":
                    type = PrimitiveType.SHORT;
                    break;
                case "[I":
                    type = PrimitiveType.INT;
                    break;
                case "[J":
                    type = PrimitiveType.LONG;
                    break;
                default:
                    type = null;
                    break;
            }
            if(type != null) {
                // put returns the previous address, where 0 means none, so a second class with the
                // same descriptor is rejected.
                long oldClassAddress = state.primitiveClassAddresses.put(type, address);
                if(oldClassAddress != 0) {
                    throw new SnapshotException(dumpFile, "Primitive array class redefinition: " + descriptor + " " + oldClassAddress + " -> " + address);
                }
                if(state.systemLoaderAddress == 0) {
                    state.systemLoaderAddress = classLoaderAddress;
                } else if(state.systemLoaderAddress != classLoaderAddress) {
                    throw new SnapshotException(dumpFile, "Class loader for core classes differs: " + descriptor + " " + state.systemLoaderAddress + " -> " + classLoaderAddress);
                }
            }
        }

        @Override
        public void visitEnd() {
            log("Pass 1: dump ended: " + stats);
            
            for(PrimitiveType type : PrimitiveType.ALL) {
                if(state.primitiveClassAddresses.getLong(type) == 0L) {
                    throw new SnapshotException(dumpFile, "Primitive array class address not found for " + type);
                }
            }
            
            // a class gets the largest reference count among itself and its super classes
            for(long address : state.refCounts.keys()) {
                int refCount = state.refCounts.get(address);
                final int localRefCount = refCount;
                boolean patched = false;
                long parentAddress = instanceLinks.get(address);
                // The walk ends at super class address 0; only classes that have instances are
                // keys, but any ancestor's stored count is read.
                while(parentAddress != 0L) {
                    int parentRefCount = state.refCounts.get(parentAddress);
                    if(parentRefCount > refCount) {
                        refCount = parentRefCount;
                        patched = true;
                    }
                    parentAddress = instanceLinks.get(parentAddress);
                }
                if(patched) {
                    state.refCounts.put(address, refCount);
                    log("max ref count patched: " + address + " " + state.classesByAddress.get(address).className + " " + localRefCount + " -> " + refCount);
                }
            }
            if(state.systemLoaderAddress == 0) {
                throw new SnapshotException(dumpFile, "No system class loader object found");
            }
            log("Pass 1: completed");
        }
    }

    /**
     * Key for classes by name and loader, so equal names under different loaders stay separate.
     */
    static final class ClassEntry {
        @NotNull final String className;
        final long classLoader;

        public ClassEntry(@NotNull String descriptor, long classLoaderAddress) {
            className = descriptor;
            classLoader = classLoaderAddress;
        }

        /**
         * Equal only when both loader address and name match; hashCode uses the same two values.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if((o instanceof ClassEntry)) {
                ClassEntry entry = (ClassEntry) o;
                return classLoader == entry.classLoader && className.equals(entry.className);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                new Object[] {
                    className, Long.valueOf(classLoader)
                });
        }
    }

    /**
     * The declaration order is the type code used by the dump: BOOLEAN is 0 and LONG is 7.
     */
    enum PrimitiveType {
        BOOLEAN, 
        CHAR, 
        FLOAT, 
        DOUBLE, 
        BYTE, 
        SHORT, 
        INT, 
        LONG;

        static PrimitiveType[] ALL;
        
        static {
            ALL = values();
        }
        
        @NotNull
        static PrimitiveType fromIndex(int typeCode) {
            PrimitiveType primitiveType = ALL[typeCode];
            if (primitiveType == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return primitiveType;
        }
    }

    /**
     * Holds the references of one stored array between beginRefs and visitRefs. visitRefs reports
     * each one with its position in the order it was added.
     */
    interface RefSink {
        void beginRefs(int refCount) throws IOException;
        void addRef(long addr) throws IOException;
        void visitRefs(@NotNull StoredRefVisitor visitor) throws IOException;
        interface StoredRefVisitor {
            void visitStoredArrayRef(long addr, int refIndex);
        }
    }

    /**
     * Keeps array references in memory, or in a temporary file when there are more than the buffer holds.
     */
    static class RefBuffer implements RefSink {
        /**
         * Number of references kept in memory; a larger array spills to a temporary file.
         */
        public static final int DEFAULT_CAPACITY = 524288;
        private final long[] buffer;

        /**
         * Count announced by beginRefs and count received so far; visitRefs requires them to be
         * equal.
         */
        int expectedCount;
        int writtenCount;
        File spillFile;
        AsyncFileWriter spillWriter;

        public RefBuffer(){
            this(DEFAULT_CAPACITY);
        }

        public RefBuffer(int initialCapacity) {
            buffer = new long[initialCapacity];
        }

        @Override
        public void beginRefs(int refCount) throws IOException {
            // A spill from the previous array must have been cleared by visitRefs before a new
            // array starts.
            if(spillFile != null) {
                Assertions.fail();
            }
            if(spillWriter != null) {
                Assertions.fail();
            }
            expectedCount = refCount;
            writtenCount = 0;
            // Example: 600000 references exceed 524288, so they are written as big-endian longs to
            // a new temporary file.
            if(refCount > buffer.length) {
                String fname = DominatorComputation.createTempFile(".phd_array");
                log("Will store " + refCount + " elements in " + fname);
                spillFile = new File(fname);
                spillWriter = new AsyncFileWriter(spillFile, ByteOrder.BIG_ENDIAN);
            }
        }

        @Override
        public void addRef(long addr) throws IOException {
            // Writing more than the announced count fails, and in memory this also keeps the index
            // inside the buffer.
            if(writtenCount >= expectedCount) {
                throw new IllegalStateException("Overrun: refCount=" + expectedCount + " written=" + writtenCount);
            }
            if(spillWriter != null) {
                writtenCount ++;
                spillWriter.writeLong(addr);
            } else {
                buffer[writtenCount ++] = addr;
            }
        }

        @Override
        public void visitRefs(@NotNull StoredRefVisitor visitor) throws IOException {
            if(writtenCount != expectedCount) {
                throw new IllegalStateException("Count mismatch: refCount=" + expectedCount + " written=" + writtenCount);
            }
            // The writer must be closed before the file is read back so all queued longs are on
            // disk.
            if(spillWriter != null) {
                spillWriter.close();
                DataFileReader dataFileReader = new DataFileReader(spillFile);
                try {
                    for (int refIndex = 0; refIndex < expectedCount; refIndex++) {
                        long refAddr = dataFileReader.readLong();
                        visitor.visitStoredArrayRef(refAddr, refIndex);
                    }
                } finally {
                    dataFileReader.close();
                }
                FileUtils.delete(spillFile);
            } else {
                for (int refIndex = 0; refIndex < expectedCount; refIndex++) {
                    visitor.visitStoredArrayRef(buffer[refIndex], refIndex);
                }
            }
            // Resetting here is what lets the next beginRefs pass its checks.
            expectedCount = 0;
            writtenCount = 0;
            spillFile = null;
            spillWriter = null;
        }
    }

    /**
     * Running address of the last object record; it starts at 0 for each pass, and every object
     * address is derived from it.
     */
    private static class AddressCursor {
        private long address;
        
        /**
         * Advances the current address by the given number of 4-byte units and returns it.
         */
        public long advance(long localId) {
            address += localId * 4L;
            return address;
        }
    }

    /**
     * Receives the records of one pass in file order. Each visitInstance or visitObjectArray is
     * followed by that object's visitReference calls, and visitEnd is called once at the end tag.
     */
    interface HeapVisitor {
        void visitInstance(long address, long classAddress, int size, int flags);
        void visitPrimitiveArray(long address, @NotNull PrimitiveType type, int byteCount, long byteSize, int flags);
        void visitObjectArray(long arrayAddress, long classAddress, int refCount, long byteSize, int size, int stackTrace);
        void visitReference(long fromAddress, long toAddress, int offset);
        void visitClass(@NotNull String name, long address, long classAddress, int flags, int objectSize, long[] refAddresses);
        void visitEnd();
    }

    /**
     * Writes objects, classes and references into the snapshot.
     */
    final class SecondPassVisitor implements HeapVisitor {
        /**
         * Index 0 means an address the mapping does not know, for both objects and classes.
         */
        private static final int NULL_INDEX = 0;
        private static final int NULL_CLASS_INDEX = 0;
        
        @NotNull private final FirstPassState firstPass;
        @NotNull private final NativeHeapSnapshot heapWriter;
        @NotNull private final ConversionSettings addressIndex;
        
        /**
         * Class address of a stored array's element class mapped to the index of the matching
         * array class, built in the constructor.
         */
        private final CodePointTable arrayClassIndex = new CodePointTable();
        /**
         * Lazily filled cache of class indices for primitive array classes.
         */
        private final IdentityMap<PrimitiveType> primitiveClassIndex = new IdentityMap<PrimitiveType>();
        /**
         * Index of the system loader; static class loader references equal to it are not copied to
         * slot 1.
         */
        private final int systemLoaderIndex;

        /**
         * Object whose references are being reported; reset to 0 after records without references
         * so stray references fail the assertion.
         */
        private int currentObjectIndex;
        private long currentAddress;
        /**
         * Passed to addClass for each class and then handed to HeapSnapshot.
         */
        @NotNull private final ArrayList<ClassKey> segments = new ArrayList<ClassKey>();

        /**
         * Counts references and those whose target address has no index, logged when the pass
         * ends.
         */
        final class SecondPassStats {
            private long totalRefs;
            private long unknownRefs;
            
            @Override
            public String toString() {
                return "refs: total=" + totalRefs + " unknown=" + unknownRefs + " (" + unknownRefs * 100 / totalRefs + "%)";
            }
        }

        private final SecondPassStats stats = new SecondPassStats();
        
        /**
         * Resolves array classes and the system loader index before any record is visited, so
         * failures show up before objects are written.
         */
        public SecondPassVisitor(@NotNull FirstPassState state, @NotNull NativeHeapSnapshot snapshot, @NotNull ConversionSettings addressMap) {
            log("Pass 2: start");
            firstPass = state;
            heapWriter = snapshot;
            addressIndex = addressMap;
            
            log("Handling array classes...");
            state.arrayObjectIds.forEach(new AddressSet.AddressFilter() {
                @Override
                public boolean matches(long address) {
                    ClassEntry entry = state.classesByAddress.get(address);
                    long arrayAddress = state.classesByName.getLong(new ClassEntry((entry.className.startsWith("[") ? "[" + entry.className : "[L" + entry.className + ";"), entry.classLoader));
                    if(arrayAddress == 0) {
                        throw new SnapshotException(dumpFile, "Array class address not found for " + entry.className);
                    }

                    // The array class must have been collected as an object in the first pass.
                    int arrayIndex = addressMap.toIndex(arrayAddress);
                    if(arrayIndex == NULL_CLASS_INDEX) {
                        throw new SnapshotException(dumpFile, "Index not found for object array class address: " + arrayAddress);
                    }
                    arrayClassIndex.put(address, arrayIndex);
                    return true;
                }
            });
            
            if(state.systemLoaderAddress == 0) {
                Assertions.fail();
            }
            // The system loader must be a known object, not only a nonzero address.
            systemLoaderIndex = addressMap.toIndex(state.systemLoaderAddress);
            if(systemLoaderIndex == 0) {
                Assertions.fail();
            }
        }

        @Override
        public void visitInstance(long address, long classAddress, int refCount, int stackTrace) {
            int index = addressIndex.toIndex(address);
            if(index == NULL_INDEX) {
                throw new SnapshotException(dumpFile, "Index not found for object address: " + address);
            }
            int classIndex = addressIndex.toIndex(classAddress);
            if(classIndex == NULL_CLASS_INDEX) {
                throw new SnapshotException(dumpFile, "Index not found for class address: " + classAddress);
            }
            // The hierarchy maximum from the first pass, which is at least this instance's own
            // count.
            int instanceRefs = firstPass.refCounts.get(classAddress);
            if(instanceRefs < refCount) {
                Assertions.fail();
            }
            heapWriter.setInstance(index, classIndex, 0, 0, instanceRefs);
            heapWriter.setAddress(index, is64Bit, address);
            currentObjectIndex = index;
            currentAddress = address;
        }

        @Override
        public void visitPrimitiveArray(long address, @NotNull PrimitiveType type, int byteCount, long byteSize, int stackTrace) {
            int index = addressIndex.toIndex(address);
            if(index == NULL_INDEX) {
                throw new SnapshotException(dumpFile, "Index not found for object array address: " + address);
            }
            // A miss is resolved once through the address of the primitive array class and then
            // cached.
            int classIndex = primitiveClassIndex.get(type);
            if(classIndex == NULL_CLASS_INDEX) {
                long classAddress = firstPass.primitiveClassAddresses.getLong(type);
                if(classAddress == 0) {
                    Assertions.fail();
                }
                classIndex = addressIndex.toIndex(classAddress);
                if(classIndex == NULL_CLASS_INDEX) {
                    throw new SnapshotException(dumpFile, "Index not found for primitive array class address: " + classAddress);
                }
                primitiveClassIndex.put(type, classIndex);
            }
            heapWriter.setInstance(index, classIndex, 0, byteSize, byteCount);
            heapWriter.setAddress(index, is64Bit, address);
            // Primitive arrays have no references, so the current object is cleared.
            currentObjectIndex = NULL_INDEX;
            currentAddress = 0L;
        }

        @Override
        public void visitObjectArray(long address, long classAddress, int refCount, long byteSize, int size, int stackTrace) {
            int index = addressIndex.toIndex(address);
            if(index == NULL_INDEX) {
                throw new SnapshotException(dumpFile, "Index not found for object array address: " + address);
            }

            int classIndex = arrayClassIndex.get(classAddress);
            if(classIndex == NULL_CLASS_INDEX) {
                Assertions.fail();
            }
            heapWriter.addObjectArray(index, classIndex, 0, byteSize, refCount);
            heapWriter.setAddress(index, is64Bit, address);
            currentObjectIndex = index;
            currentAddress = address;
        }

        @Override
        public void visitReference(long fromAddress, long toAddress, int offset) {
            if(currentAddress != fromAddress) {
                Assertions.fail();
            }
            int fromObjectIndex = currentObjectIndex;
            if(fromObjectIndex == NULL_INDEX) {
                Assertions.fail();
            }
            stats.totalRefs ++;
            int toObjectIndex = addressIndex.toIndex(toAddress);
            if(toObjectIndex == NULL_INDEX) {
                stats.unknownRefs ++;
                return;
            }
            // Example: offset 0 goes to slot 1; nothing here writes slot 0.
            heapWriter.setRef(fromObjectIndex, toObjectIndex, 1 + offset);
        }

        @Override
        public void visitClass(@NotNull String descriptor, long address, long classAddress, int flags, int objectSize, long[] staticRefAddresses) {
            int index = addressIndex.toIndex(address);
            if(index == NULL_INDEX) {
                throw new SnapshotException(dumpFile, "Index not found for class address: " + address);
            }
            int classIndex = addressIndex.toIndex(classAddress);
            // A missing super class index is only allowed when the super class address is 0.
            if(classIndex == NULL_INDEX && classAddress != 0L) {
                throw new SnapshotException(dumpFile, "Index not found for super class address: " + classAddress);
            }
            
            FieldRef [] staticFields = new FieldRef[staticRefAddresses.length];
            for (int staticFieldIndex = 0; staticFieldIndex < staticRefAddresses.length; staticFieldIndex++) {
                // Example: with 12 static references, index 3 gets the name static_ref_03.
                String fieldName = padIndexedName(STATIC_REF_PREFIX, staticFieldIndex, staticRefAddresses.length);
                staticFields[staticFieldIndex] = new FieldRef(myDb, fieldName);
            }
            
            // Instance fields follow the hierarchy maximum from the first pass, matching the slot
            // count each instance was written with.
            int classRefCount = firstPass.refCounts.get(address);
            FieldRef [] instanceFields = new FieldRef[classRefCount];
            for (int refFieldIndex = 0; refFieldIndex < instanceFields.length; refFieldIndex++) {
                String fieldName = padIndexedName(REF_PREFIX, refFieldIndex, classRefCount);
                instanceFields[refFieldIndex] = new FieldRef(myDb, fieldName);
            }

            // Array classes were given instance size 0 by readClassDump, so any other size here
            // stops the conversion.
            if(descriptor.startsWith("[") && objectSize != 0) {
                throw new UnexpectedTypeException(objectSize);
            }
            
            heapWriter.addClass(myDb, false, index, classIndex, 
                TypeNames.descriptorToName(descriptor), 
                0, 0, objectSize,
                staticFields, instanceFields, new int[classRefCount],
                FieldRef.EMPTY, ArrayUtils.EMPTY_ARRAY, ArrayUtils.EMPTY_INTS,
                FieldRef.EMPTY, ArrayUtils.EMPTY_INTS,
                ArrayUtils.EMPTY_ARRAY,
                ArrayUtils.EMPTY_INTS, ArrayUtils.EMPTY_INTS, segments
            );
            
            heapWriter.setAddress(index, is64Bit, address);
            // Static references whose target has no index are skipped and leave their slot unset.
            for (int staticRefIndex = 0; staticRefIndex < staticRefAddresses.length; staticRefIndex++) {
                long staticRefAddress = staticRefAddresses[staticRefIndex];
                int staticRefIndex2 = addressIndex.toIndex(staticRefAddress);
                if (staticRefIndex2 == 0) {
                    continue;
                }
                heapWriter.setRef(index, staticRefIndex2, 5 + staticRefIndex);
                // the first static reference is the class loader
                if (staticRefIndex == 0 && staticRefIndex2 != systemLoaderIndex) {
                    heapWriter.setRef(index, staticRefIndex2, 1);
                }
            }
            currentObjectIndex = NULL_INDEX;
            currentAddress = 0L;
        }

        /**
         * Pads the index with zeros to the digit width of the largest index. Example: refCount 12
         * gives width 2 from 11, so index 3 becomes ref_03 and index 11 stays ref_11.
         */
        @NotNull private String padIndexedName(@NotNull String prefix, int refIndex, int refCount) {
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append(prefix);
            // A negative difference adds no zeros, as when refCount is 1: digitCount(0) is 1 and
            // index 0 gives ref_0.
            int del = digitCount(refCount - 1) - digitCount(refIndex);
            while(del > 0) {
                nameBuilder.append('0');
                del--;
            }
            nameBuilder.append(refIndex);
            String name = nameBuilder.toString();
            if (name == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return name;
        }

        /**
         * Caps at 3, so any value of 100 or more counts as three digits.
         */
        private int digitCount(int i) {
            return i < 10 ? 1 : (i < 100 ? 2 : 3);
        }

        @Override
        public void visitEnd() {
            log("Pass 2: dump ended:\n" + stats);
        }
    }
    
    private static void log(@NotNull String message) {
        Log.info(message);
    }

    /**
     * Header parsed from the start of the file: the header string, version, flags, then tag 1,
     * option records until tag 2, and a second tag 2 that starts the body.
     */
    public class Header {
        private final int version;
        final boolean is64Bit;
        private final boolean allObjectsHashed;
        @NotNull private final String vmVersion;

        /**
         * Validates the header and leaves the reader at the first body record; printHeaders only
         * controls logging.
         */
        public Header(@NotNull DataFileReader fis, boolean printHeaders) throws IOException {
            int headerTag;
            if(printHeaders) {
                log("Reading PHD header: " + dumpFile);
            }
            String phdHeader = readString(fis);
            if(!phdHeader.equals(PHD_HEADER)) {
                throw new SnapshotException(dumpFile, "Invalid header string");
            }
            version = readInt(fis);
            if(printHeaders) {
                log("version: " + version);
            }
            int flags = readInt(fis);
            if(printHeaders) {
                log("flags: " + StringUtils.toHex(flags));
            }
            // Flag bits: 1 means a 64-bit dump, 2 means all objects hashed, 4 is only logged.
            // Example: flags 3 sets both 64-bit and hashed.
            is64Bit = (flags & 1) != 0;
            if(printHeaders) {
                log("" + is64Bit);
            }
            allObjectsHashed = (flags & 2) != 0;
            if(printHeaders) {
                log("  allObjectsHashed: " + allObjectsHashed);
            }
            boolean eaOptimized = (flags & 4) != 0;
            
            if(printHeaders) {
                log("" + eaOptimized);
            }
            
            // The header section must open with tag 1.
            headerTag = readTag(fis);
            if(headerTag != 1) {
                throw new SnapshotException(dumpFile, "Unexpected header tag instead of 1: " + headerTag);
            }
            String vmVersion = null;
            // Option records until tag 2: tag 4 holds the VM version string, and tags 1 and 3 each
            // hold two ints that are read and ignored. Any other tag stops the conversion.
            for(;;) {
                headerTag = readTag(fis);
                if(headerTag == 2) {
                    break;
                }
                switch (headerTag){
                    case 4:
                        vmVersion = readString(fis);
                        if(printHeaders) {
                            log("VM version: " + vmVersion);
                        }
                        break;
                    case 1: {
                        @SuppressWarnings("unused") int id = readInt(fis);
                        @SuppressWarnings("unused") int value = readInt(fis);
                        break;
                    }
                    case 3: {
                        @SuppressWarnings("unused") int id = readInt(fis);
                        @SuppressWarnings("unused") int value = readInt(fis);
                        break;
                    }
                    default:
                        throw new SnapshotException(dumpFile, "Unexpected header option tag: " + headerTag);
                }
            }
            // The VM version option is required, since the constructor stores it in the database.
            if(vmVersion == null) {
                throw new SnapshotException(dumpFile, "Version string is missing");
            }
            this.vmVersion = vmVersion;
            // Exactly one more tag 2 must follow, which marks the start of the body.
            headerTag = readTag(fis);
            if(headerTag != 2) {
                throw new SnapshotException(dumpFile, "Unexpected body start tag: " + headerTag);
            }
        }
    }

    /**
     * Ring of the most recently read class addresses.
     */
    static class RecentIds {
        /**
         * Slot 0 to 3 holds a class address written by update in rotation; reads use an absolute
         * slot from the record tag, not a position relative to the last write.
         */
        private static final int RING_SIZE = 4;
        final long [] recentIds = new long[RING_SIZE];
        int myIndex;
        
        /**
         * Example: after updates A, B, C, D and E the slots hold E, B, C, D, so slot 0 returns E.
         */
        public long getRecent(int index) {
            if((index < 0) || (index > RING_SIZE)) {
                throw new UnexpectedTypeException(index);
            }
            return recentIds[index];
        }
        
        /**
         * Overwrites the oldest slot and advances the write position modulo 4.
         */
        public void update(long address) {
            recentIds[myIndex] = address;
            myIndex = (myIndex + 1) % RING_SIZE;
        }
    }
}
