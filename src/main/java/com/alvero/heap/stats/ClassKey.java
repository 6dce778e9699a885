/*
 * Identifies a class by its ClassRef together with an ordinal and flags. Two keys are equal only
 * when both the ordinal and the ClassRef match, but the hash uses the ClassRef alone. Ordering
 * compares full names without regard to case and puts any MemPackage before a ClassKey.
 */
package com.alvero.heap.stats;

import com.alvero.obfuscator.ClassRef;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public class ClassKey extends ClassTreeNode {
    public static final ClassKey[] EMPTY_ARRAY;
    /**
     * Integer.MAX_VALUE. forClass uses this value for a key with no ordinal of its own.
     */
    protected static final int NO_ORDINAL = 2147483647;
    protected static final int DEFAULT_FLAGS = 0;
    private final ClassRef classFile;
    private final int ordinal;
    private final int flags;

    static {
        EMPTY_ARRAY = new ClassKey[0];
    }

    public ClassKey(final ClassRef classFile, final int ordinal, final int flags) {
        if (ordinal < 0) {
            // A negative ordinal fails the assertion.
            Assertions.fail();
        }
        this.classFile = classFile;
        this.ordinal = ordinal;
        this.flags = flags;
    }

    @NotNull
    public static ClassKey forClass(final @NotNull ClassRef clazz) {
        return new ClassKey(clazz, 2147483647, 0);
    }

    public final ClassRef getClassFile() {
        return this.classFile;
    }

    public final int getOrdinal() {
        return this.ordinal;
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean hasFlags() {
        return this.flags != 0;
    }

    @Override
    public boolean isExcluded() {
        return false;
    }

    public final int compareClassKey(@NotNull ClassTreeNode o) {
        if (o instanceof MemPackage) {
            return 1;
        }
        // Any other ClassTreeNode that is not a ClassKey throws ClassCastException here.
        final ClassKey other = (ClassKey) o;
        // Keys with the same full name but different ordinals compare as 0, even though equals
        // returns false for them.
        return this.classFile.getFullName().compareToIgnoreCase(other.classFile.getFullName());
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof ClassKey && this.ordinal == ((ClassKey) o).ordinal && this.classFile.equals(((ClassKey) o).getClassFile()));
    }

    @Override
    public final int hashCode() {
        return this.classFile.hashCode();
    }

    @Override
    public final String toString() {
        return "ClassName@" + Integer.toHexString(System.identityHashCode(this)) + "{" + this.classFile + " ordinal=" + this.ordinal + "}";
    }

    @Override
    public int compareTo(final @NotNull ClassTreeNode o) {
        return this.compareClassKey(o);
    }
}
