/*
 * Stores one class's field layout from a heap snapshot and answers lookups on it by position, by
 * name or by descriptor. The constructor works out the primitive data size, the array element type
 * and an estimated footprint once, from the arrays it is given. Call link only after the
 * superclass ClassInfo objects can be fetched from the NativeHeapSnapshot. It sets the owner of
 * each field by walking the superIndex chain, and only then builds the flow analysis and
 * attributes. Those two stay null until link runs, and they also stay null when the class has no
 * instance or primitive fields. Slots map 1 to 4 to fixed names, then to static fields, then to
 * the constant pool.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.obfuscator.ClassRef;
import com.alvero.obfuscator.FieldRef;
import com.alvero.util.Assertions;
import com.alvero.util.HprofFlags;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one class's static, instance and extra fields and its primitive fields. The flag, type and offset
 * arrays run parallel to the FieldRef arrays of the same name and are read with the same index.
 */
public final class ClassInfo {
    /**
     * Flag named ACC_TRANSIENT with the bit value 128, created once when the class loads.
     */
    public static final HprofFlags.Flag transientFlag;
    /**
     * This is the same text that getInstanceFieldName and getFieldOrLocalName return as their
     * final fallback.
     */
    private static final String unknownFieldName = "<field name is not available>";

    static {
        transientFlag = new HprofFlags.Flag("ACC_TRANSIENT", 128L);
    }

    @NotNull
    private ClassKey classKey;
    /**
     * Index of the superclass's ClassInfo in the NativeHeapSnapshot. The value 0 means there is no
     * superclass, and it ends the walk in link.
     */
    public int superIndex;
    /**
     * Read through getExtraIndexCount and getExtraIndex, and replaced whole by setExtraIndices.
     */
    private int[] extraIndices;
    private int instanceSize;
    public final FieldRef[] staticFields;
    public final FieldRef[] instanceFields;
    public final int[] instanceFieldFlags;
    public final FieldRef[] extraFields;
    private final char[] extraTypes;
    private final int[] extraOffsets;
    public final FieldRef[] primitiveFields;
    public final int[] primitiveFieldFlags;
    private final char[] primitiveFieldTypes;
    private final int[] primitiveFieldOffsets;
    final int primitiveDataSize;
    public final int estimatedSize;
    private final char elementType;
    /**
     * True only when the raw class name is exactly "byte[]".
     */
    private final boolean isByteArrayType;
    /**
     * Starts false and changes only through setResolved.
     */
    private boolean resolved;
    @Nullable
    private BaseAttribute attributes;
    @Nullable
    private FlowAnalysis flowAnalysis;

    /**
     * Keeps every array by reference without copying it, so changes a caller makes to them later
     * show through the getters. Entries at the same index in parallel arrays describe the same
     * field.
     */
    public ClassInfo(final @NotNull TypeSignatures typeSignatures,
                     final boolean largeIds,
                     final @NotNull ClassKey classKey,
                     final int instanceSize,
                     final @NotNull FieldRef[] staticFields,
                     final @NotNull FieldRef[] instanceFields,
                     final @NotNull int[] instanceFieldFlags,
                     final @NotNull FieldRef[] extraFields,
                     final @NotNull char[] extraTypes,
                     final @NotNull int[] extraOffsets,
                     final @NotNull FieldRef[] primitiveFields,
                     final @NotNull int[] primitiveFieldFlags,
                     final @NotNull char[] primitiveFieldTypes,
                     final @NotNull int[] primitiveFieldOffsets,
                     final int superIndex,
                     final @NotNull int[] extraIndices) {
        this.instanceSize = instanceSize;
        this.staticFields = staticFields;
        this.instanceFields = instanceFields;
        this.instanceFieldFlags = instanceFieldFlags;
        this.superIndex = superIndex;
        this.extraIndices = extraIndices;
        this.extraFields = extraFields;
        this.extraTypes = extraTypes;
        this.extraOffsets = extraOffsets;
        this.primitiveFields = primitiveFields;
        this.primitiveFieldFlags = primitiveFieldFlags;
        this.primitiveFieldTypes = primitiveFieldTypes;
        this.primitiveFieldOffsets = primitiveFieldOffsets;
        // primitiveDataSize is the highest end position of any primitive field, its offset plus the size of
        // its type. For example, offset 3 with a type of size 2 gives 5. With no primitive fields it stays
        // 0. primitiveFieldTypes must be at least as long as primitiveFieldOffsets.
        int primitiveDataSize = 0;
        for (int i = 0; i < primitiveFieldOffsets.length; ++i) {
            primitiveDataSize = Math.max(primitiveDataSize, primitiveFieldOffsets[i] + typeSignatures.getTypeSizeOf(primitiveFieldTypes[i]));
        }
        this.primitiveDataSize = primitiveDataSize;
        this.classKey = classKey;
        // The raw name drives the byte[] test and the element type. The name getters use the
        // simple and full names instead.
        final String className = this.classKey.getClassFile().getRawName();
        this.isByteArrayType = "byte[]".equals(className);
        // hasElementType treats a '\0' from this call as no element type.
        this.elementType = typeSignatures.getArrayElementChar(className);
        // Each static field counts as one ID, 8 bytes when largeIds is set and 4 otherwise. For
        // example, 3 static fields with largeIds give 24, two extra fields whose types each have
        // size 4 add 8, and the fixed 64 added below makes 96. With no static or extra fields the
        // estimate is 64.
        int estimatedSize = this.staticFields.length * (largeIds ? 8 : 4);
        for (final char extraType : this.extraTypes) {
            estimatedSize += typeSignatures.getTypeSizeOf(extraType);
        }
        this.estimatedSize = 64 + estimatedSize;
    }

    public final int getStaticFieldCount() {
        return this.staticFields.length;
    }

    // Slots 1..4 are fixed class references, followed by the static fields and then the constant pool.
    @NotNull
    public final String getSlotName(final int slot) {
        // Slots start at 1, so a slot of 0 or below fails the assertion.
        if (slot <= 0) {
            Assertions.fail();
        }
        switch (slot) {
            case 1: {
                return "<loader>";
            }
            case 2: {
                return "<signers>";
            }
            case 3: {
                return "<protection domain>";
            }
            case 4: {
                return "classValueMap";
            }
            default: {
                // For example, with 2 static fields, slot 5 names static field 0, slot 6 names
                // field 1, and slot 7 and above give "<constant pool>". A null entry gives
                // "<unknown static field>".
                final int staticIndex = slot - 5;
                if (staticIndex < this.staticFields.length) {
                    final FieldRef staticField = this.staticFields[staticIndex];
                    return (staticField != null) ? staticField.getName() : "<unknown static field>";
                }
                return "<constant pool>";
            }
        }
    }

    public final boolean isConstantPoolIndex(final int slot) {
        // Uses the same boundary as getSlotName. With 2 static fields, slots 7 and above count as
        // constant-pool slots.
        return slot >= 5 + this.staticFields.length;
    }

    @Nullable
    public final FieldRef getStaticField(final int index) {
        // Only the upper bound is checked. The index must not be negative, and an index past the
        // end gives null.
        return (index < this.staticFields.length) ? this.staticFields[index] : null;
    }

    public final void setExtraIndices(final @NotNull int[] extraIndices) {
        this.extraIndices = extraIndices;
    }

    @NotNull
    public final String getClassName() {
        return this.classKey.getClassFile().getSimpleName();
    }

    @NotNull
    public final String getSignature() {
        return this.classKey.getClassFile().getFullName();
    }

    @NotNull
    public ClassKey getClassKey() {
        return this.classKey;
    }

    /**
     * Changes which ClassRef link and the name getters use. isByteArrayType and elementType came
     * from the constructor's key and are not worked out again.
     */
    public void setClassKey(final @NotNull ClassKey classKey) {
        this.classKey = classKey;
    }

    public final int getInstanceFieldCount() {
        return this.instanceFields.length;
    }

    @NotNull
    public final String getInstanceFieldName(final int index) {
        final FieldRef field = this.getInstanceField(index);
        // Also used when the index is past the end or the entry is null.
        return (field != null) ? field.getName() : "<field name is not available>";
    }

    @Nullable
    public final FieldRef getInstanceField(final int index) {
        return (index < this.instanceFields.length) ? this.instanceFields[index] : null;
    }

    /**
     * Tries the instance field first. If there is none, it goes to the memory part of the class's
     * snapshot database. There it reads the reference at position 1 + index in this frame and asks
     * for its edge name, so index 0 reads reference 1.
     */
    public final String getFieldOrLocalName(final int index, final int frame) {
        final FieldRef instanceField = this.getInstanceField(index);
        if (instanceField != null) {
            return instanceField.getName();
        }
        final SnapshotDatabase database = this.classKey.getClassFile().getDatabase();
        // A class whose ClassRef has no database fails the assertion.
        if (database == null) {
            Assertions.fail();
        }
        final HeapSnapshot memPart = database.getMemoryPartOrFail();
        // When frameMap holds 0 for this frame, no local lookup is tried and the generic
        // placeholder is returned.
        if (memPart.frameMap.get(frame) != 0) {
            final String localName = memPart.getEdgeName(frame, memPart.referenceAt(frame, 1 + index));
            // When the reference has no name, the result is just "<local variable>" with no name
            // in it.
            return (localName == null) ? "<local variable>" : "<local variable: " + localName + ">";
        }
        return "<field name is not available>";
    }

    public final int getInstanceFieldFlags(final int index) {
        // The bound comes from instanceFields, so instanceFieldFlags must be at least as long. The
        // same holds for primitiveFieldFlags against primitiveFields.
        return (index < this.instanceFields.length) ? this.instanceFieldFlags[index] : 0;
    }

    public final int getPrimitiveFieldFlags(final int index) {
        return (index < this.primitiveFields.length) ? this.primitiveFieldFlags[index] : 0;
    }

    public final int getSuperIndex() {
        return this.superIndex;
    }

    public final int getExtraIndexCount() {
        return this.extraIndices.length;
    }

    public final int getExtraIndex(final int index) {
        return this.extraIndices[index];
    }

    public final int getInstanceSize() {
        return this.instanceSize;
    }

    public void setInstanceSize(final int instanceSize) {
        this.instanceSize = instanceSize;
    }

    public final int getExtraFieldCount() {
        return this.extraFields.length;
    }

    /**
     * Unlike getInstanceField, the extra and primitive getters below check no bounds. An index
     * outside the array throws ArrayIndexOutOfBoundsException.
     */
    public final FieldRef getExtraField(final int index) {
        return this.extraFields[index];
    }

    public final char getExtraType(final int index) {
        return this.extraTypes[index];
    }

    public final int getExtraOffset(final int index) {
        return this.extraOffsets[index];
    }

    public final int getPrimitiveFieldCount() {
        return this.primitiveFields.length;
    }

    public final FieldRef getPrimitiveField(final int index) {
        return this.primitiveFields[index];
    }

    public final char getPrimitiveFieldType(final int index) {
        return this.primitiveFieldTypes[index];
    }

    public final int getPrimitiveFieldOffset(final int index) {
        return this.primitiveFieldOffsets[index];
    }

    /**
     * Scans from the start, comparing getName with str, and returns the first match or -1. Every
     * entry must be non-null here, because the comparison calls getName on each one.
     */
    private static int findIndex(final @NotNull FieldRef[] fields, final @NotNull String str) {
        for (int i = 0; i < fields.length; ++i) {
            if (str.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    @NotNull
    private static IntList findAllIndices(final @NotNull FieldRef[] fields, final @NotNull String str) {
        final IntList result = new IntList();
        for (int i = 0; i < fields.length; ++i) {
            if (str.equals(fields[i].getName())) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * The same scan as findIndex, but it compares getRawName rather than getName.
     */
    private static int findIndexByDescriptor(final @NotNull FieldRef[] fields, final @NotNull String str) {
        for (int i = 0; i < fields.length; ++i) {
            if (str.equals(fields[i].getRawName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tries the names in the order given, not in field order. For names ("b", "a") and fields [a,
     * b] it returns 1, the index of b. The names array is checked by Assertions.checkElements
     * before the search.
     */
    private static int findFirstIndex(final @NotNull FieldRef[] fields, final @NotNull String[] names) {
        Assertions.checkElements(names);
        for (final String name : names) {
            final int index = findIndex(fields, name);
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Scans from the end, so a repeated name gives its highest index. For fields [x, y, x] and "x"
     * this returns 2, while indexOfInstanceField returns 0.
     */
    public int lastIndexOfInstanceField(final @NotNull String str) {
        for (int i = this.instanceFields.length - 1; i >= 0; --i) {
            if (str.equals(this.instanceFields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfInstanceField(final @NotNull String str) {
        return findIndex(this.instanceFields, str);
    }

    public int indexOfInstanceFieldByDescriptor(final @NotNull String str) {
        return findIndexByDescriptor(this.instanceFields, str);
    }

    public int indexOfInstanceFieldAny(final @NotNull String... names) {
        return findFirstIndex(this.instanceFields, names);
    }

    public int indexOfPrimitiveField(final @NotNull String str) {
        return findIndex(this.primitiveFields, str);
    }

    public int indexOfPrimitiveFieldAny(final @NotNull String... names) {
        return findFirstIndex(this.primitiveFields, names);
    }

    @NotNull
    public IntList findPrimitiveFieldIndices(final @NotNull String str) {
        return findAllIndices(this.primitiveFields, str);
    }

    public int indexOfStaticField(final String str) {
        return findIndex(this.staticFields, str);
    }

    public int indexOfExtraField(final String str) {
        return findIndex(this.extraFields, str);
    }

    /**
     * Static and extra fields always get this class as owner, with no superclass walk.
     */
    public void link(final NativeHeapSnapshot nativeHeapSnapshot) {
        for (final FieldRef staticField : this.staticFields) {
            staticField.setOwner(this.classKey.getClassFile());
        }
        for (final FieldRef extraField : this.extraFields) {
            extraField.setOwner(this.classKey.getClassFile());
        }
        if (this.getInstanceFieldCount() == 0 && this.getPrimitiveFieldCount() == 0) {
            return;
        }
        // Walk up the superclass chain; each class owns the entries added beyond its superclass's count.
        for (ClassInfo classInfo = this; classInfo != null; classInfo = ((classInfo.getSuperIndex() != 0) ? nativeHeapSnapshot.getClassInfo(classInfo.getSuperIndex()) : null)) {
            final int superIndex = classInfo.getSuperIndex();
            final ClassRef owner = classInfo.getClassKey().getClassFile();
            // This class's arrays share positions with each ancestor's. For example, if the
            // superclass has 3 primitive fields and this class has 5, entries 3 and 4 get this class as
            // owner. Later iterations set 0..2. A superIndex of 0 ends the chain.
            for (int primitiveStart = (superIndex == 0) ? 0 : nativeHeapSnapshot.getClassInfo(superIndex).getPrimitiveFieldCount(), i = primitiveStart; i < classInfo.getPrimitiveFieldCount(); ++i) {
                // Writes into this class's own array. The ancestor only supplies the index range
                // and the owner.
                this.primitiveFields[i].setOwner(owner);
            }
            // Instance fields get the same treatment, starting at the ancestor's instance field
            // count.
            for (int fieldStart = (superIndex == 0) ? 0 : nativeHeapSnapshot.getClassInfo(superIndex).getInstanceFieldCount(), j = fieldStart; j < classInfo.getInstanceFieldCount(); ++j) {
                this.instanceFields[j].setOwner(owner);
            }
        }
        // Runs only after every owner is set. The flow analysis and the attributes both read this
        // ClassInfo and share one ClassNameSet.
        final ClassNameSet nameSet = new ClassNameSet(nativeHeapSnapshot, this);
        this.flowAnalysis = FlowAnalysis.analyze(nameSet, this);
        this.attributes = BaseAttribute.create(nameSet, this);
    }

    @Nullable
    public BaseAttribute getAttributes() {
        return this.attributes;
    }

    @Nullable
    public FlowAnalysis getFlowAnalysis() {
        return this.flowAnalysis;
    }

    public boolean hasElementType() {
        return this.elementType != '\0';
    }

    public char getElementType() {
        return this.elementType;
    }

    public boolean isByteArrayType() {
        return this.isByteArrayType;
    }

    public void setResolved(final boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isResolved() {
        return this.resolved;
    }
}
