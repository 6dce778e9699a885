/*
 * Represents one class in a heap snapshot by its class id, and fetches loader and class-object
 * details from the owning HeapSnapshot when asked. Equality, hashing and ordering use only the
 * class id, so two instances from different snapshots with the same id compare equal. index
 * registers the class with the snapshot's heapClasses on its first call and returns that same
 * number on every later call.
 */
package com.alvero.heap.stats;

import com.alvero.ak.dominator.RetainedNode;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HeapClass implements RetainedNode, Comparable {
    public static final HeapClass[] EMPTY = new HeapClass[0];

    static final String SYSTEM_LOADER_LABEL = "<System class loader>";

    @NotNull
    public final HeapSnapshot snapshot;
    private final int classId;
    @Nullable
    private final ClassKey loader;

    private int instanceCount;

    @Nullable
    private Integer cachedRetainedSize;

    /**
     * Class id 0 is accepted and gets a null loader, so the loader getters then report
     * SYSTEM_LOADER_LABEL. A negative id or a non-positive instance count goes to Assertions.fail.
     */
    public HeapClass(@NotNull HeapSnapshot snapshot, int classId, int instanceCount) {
    	this.snapshot = snapshot;
        if (classId < 0) {
			Assertions.fail();
		}
        if (instanceCount <= 0) {
			Assertions.fail();
		}

        this.classId = classId;
        this.loader = classId != 0 ? snapshot.getClassInfoOf(classId).getClassKey(): null;
        this.instanceCount = instanceCount;
    }

    /**
     * The first call stores the number returned by register in cachedRetainedSize, and later calls
     * return it without registering again. The snapshot passed as the parameter is used here, not
     * the snapshot field.
     */
    @Override
    public int index(@NotNull HeapSnapshot snapshot) {
        if (cachedRetainedSize != null) {
            return cachedRetainedSize;
        }
        cachedRetainedSize = snapshot.heapClasses.register(this);
        return cachedRetainedSize;
    }

    /**
     * The class loader id of the class object.
     */
    public int getClassLoaderId() {
        return snapshot.getClassLoaderId(classId);
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public void resetInstanceCount() {
        this.instanceCount = 0;
    }

    @Override
    public boolean isExcluded() {
        return false;
    }

    @NotNull
    public final String getLoaderName() {
        return loader != null ? loader.getClassFile().getFullName() : SYSTEM_LOADER_LABEL;
    }

    @Nullable
    public final String getLoaderNameOrNull() {
        return loader != null ? loader.getClassFile().getFullName() : null;
    }

    @NotNull
    public final String getLoaderFullName() {
        return loader != null ? loader.getClassFile().getFullName() : SYSTEM_LOADER_LABEL;
    }

    public int getClassId() {
        return classId;
    }

    /**
     * Valid only for a nonzero class id whose class info has attributes, and both conditions are
     * checked with Assertions.fail.
     */
    @NotNull
    public BaseAttribute getClassObject() {
        if (classId == 0) {
            Assertions.fail();
        }
        BaseAttribute attribute = snapshot.getClassInfoOf(classId).getAttributes();
        if (attribute == null) {
			Assertions.fail();
		}
        return attribute;
    }

    public final int compareByClassId(@NotNull HeapClass other) {
        return MathUtil.compare(classId, other.classId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HeapClass)) {
			return false;
		}
        return classId == ((HeapClass) o).classId;
    }

    @Override
    public int hashCode() {
        return classId;
    }

    /**
     * Casts the argument, so passing anything other than a HeapClass throws ClassCastException.
     */
    @Override
    public int compareTo(@NotNull Object o) {
        return compareByClassId((HeapClass) o);
    }
}
