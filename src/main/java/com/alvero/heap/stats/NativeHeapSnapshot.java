/*
 * Builds a heap snapshot as a ChunkSink. Batched writers push per-object data into native storage
 * addressed by storageHandle: references, generations, array lengths, checksums, ids, data
 * positions and allocators. Each kind of data is written under its own lock, and readers flush
 * that lock before reading. Shallow sizes go to a Java-side CompressedSizeTable instead. Class
 * metadata lives in snapshotObjects, keyed by class id. An object's class id comes from its
 * reference slot 0, or from the object or array class when that slot is 0, and is cached per
 * index.
 */
package com.alvero.heap.stats;

import com.alvero.Natives;
import com.alvero.collections.primitive.GroupedMap;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.snapshot2.BitMarker;
import com.alvero.snapshot2.CleanupRegistry;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.convert.ChunkSink;
import com.alvero.obfuscator.ClassRef;
import com.alvero.obfuscator.FieldRef;
import com.alvero.util.Assertions;
import com.alvero.util.IndexedTable;
import com.alvero.util.ProfilerException;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class NativeHeapSnapshot extends ChunkSink {
    private final @NotNull ClassNameLookup objectClassLookup;
    private final @NotNull ClassNameLookup arrayClassLookup;

    private final @NotNull TypeSignatures typeSignatures;

	public @NotNull TypeSignatures getTypeSignatures() {
		return typeSignatures;
	}

	/**
	 * Creates a ClassKey numbered by the current size of classKeys, so keys get 0, 1, 2 in call
	 * order, and then records the class info. A class id at or beyond objectCount is dropped
	 * before any key is made. An empty name goes to Assertions.fail.
	 */
	public void addClass(@NotNull SnapshotDatabase database, boolean largeIds, int classId, int superIndex, @NotNull String className, int appDomainId, int classSize, int instanceSize,
			@NotNull FieldRef[] staticFields, @NotNull FieldRef[] instanceFields, @NotNull int[] instanceFieldFlags, @NotNull FieldRef[] extraFields, @NotNull char[] extraTypes,
			@NotNull int[] extraOffsets, @NotNull FieldRef[] primitiveFields, @NotNull int[] primitiveFieldFlags, @NotNull char[] primitiveFieldTypes,
			@NotNull int[] primitiveFieldOffsets, @NotNull int[] extraIndices, @NotNull ArrayList<ClassKey> classKeys) {
		if(className.isEmpty()) Assertions.fail();
		if(classId >= objectCount) return;
		ClassKey key = new ClassKey(new ClassRef(database, className), classKeys.size(), classId);
		classKeys.add(key);
		addClassInfo(largeIds, classId, superIndex, key, appDomainId, classSize, instanceSize, staticFields, instanceFields, instanceFieldFlags, extraFields, extraTypes,
				extraOffsets, primitiveFields, primitiveFieldFlags, primitiveFieldTypes, primitiveFieldOffsets, extraIndices);
	}

	/**
	 * Stores the ClassInfo under its class id and writes the class's reference count, generation
	 * (taken from the app domain id) and size into the object tables. Out-of-range ids are
	 * ignored. Each accepted call increments classCount, even when the id is already stored.
	 */
	public void addClassInfo(boolean largeIds, int classId, int superIndex, @NotNull ClassKey classKey, int appDomainId, int classSize, int instanceSize,
			@NotNull FieldRef[] staticFields, @NotNull FieldRef[] instanceFields, @NotNull int[] instanceFieldFlags, @NotNull FieldRef[] extraFields, @NotNull char[] extraTypes,
			@NotNull int[] extraOffsets, @NotNull FieldRef[] primitiveFields, @NotNull int[] primitiveFieldFlags, @NotNull char[] primitiveFieldTypes,
			@NotNull int[] primitiveFieldOffsets, @NotNull int[] extraIndices) {
		if(classId >= objectCount) return;
		ClassInfo info = new ClassInfo(typeSignatures, largeIds, classKey, instanceSize, staticFields, instanceFields, instanceFieldFlags, extraFields, extraTypes,
				extraOffsets, primitiveFields, primitiveFieldFlags, primitiveFieldTypes, primitiveFieldOffsets, superIndex, extraIndices);
		// The class object has 5 plus the static reference count slots, e.g. 3 fields give 8.
		setRefCount(classId, 5 + staticFields.length);
		setGeneration(classId, appDomainId);
		setObjectSize(classId, classSize);
        classCount++;
        this.snapshotObjects.put(classId, info);
    }

	private int classCount;

	// Resolves a class id by name on first use and caches it
	private final class ClassNameLookup {
		private final String className;
		private int cachedClassId;

		public ClassNameLookup(String className) {
			this.className = className;
			this.cachedClassId = -1;
		}

		/**
		 * requireClassId throws when the class is absent, so the cache stays -1 and the next call
		 * searches again. Once a class is found, its id is returned without any further lookup.
		 */
		public int resolve() {
			if(cachedClassId == -1) {
				cachedClassId = requireClassId(className);
			}
			return cachedClassId;
		}
	}

    public final @NotNull IntKeyedMap<int[]> arrayExtents = new IntKeyedMap<>();
    public final @NotNull IntKeyedMap<int[]> arrayIndexes = new IntKeyedMap<>();
    public final @NotNull IntKeyedMap<PathEntry> objectsAll = new IntKeyedMap<>();
    public final @NotNull GroupedMap<AppDomain> appDomains = new GroupedMap<>();

    /**
     * Maps class names to the ids that findClassId found, or to -1 for names already known to be
     * absent.
     */
    private final @NotNull IdentityMap<String> classIdByName;
    public final @NotNull IndexMap referenceTable = new IndexMap();
    public final @NotNull IndexMap frameTable = new IndexMap();
    /**
     * Set when primitive data in the file is stored low byte first.
     */
    public boolean bigEndian;

    final long storageHandle;
	final @NotNull Object releaser;
	final @NotNull CompressedSizeTable shallowSizes;
	final boolean readOnly;

	public final @NotNull BitMarker marker;
	public final @NotNull IndexedTable<ClassInfo> snapshotObjects;

	/**
	 * The base sink gets objectCount + 1 entries, and the tables below are sized from the
	 * inherited this.objectCount. Loops in this class start at index 1. A non-positive count
	 * throws ProfilerException, but only after the base constructor has run. A zero handle from
	 * createStorage goes to Assertions.fail.
	 */
	public NativeHeapSnapshot(int objectCount, @NotNull TypeSignatures typeSignatures, boolean readOnly) {
		super(objectCount + 1);
		if(objectCount <= 0) {
			throw new ProfilerException("Memory snapshot is invalid", "Object count is 0, the log may contain earlier warnings");
		}
		this.typeSignatures = typeSignatures;
		this.objectClassLookup = new ClassNameLookup(ClassNames.objectClassName());
		this.arrayClassLookup = new ClassNameLookup(ClassNames.arrayClassName());
		this.readOnly = readOnly;
		storageHandle = Natives.createStorage(objectCount);
		if(storageHandle == 0) Assertions.fail();
		// Keeping the releaser in a field ties the native storage to this snapshot's lifetime. The
		// cleanup captures only the handle, so it holds no reference back to the snapshot that
		// would keep it reachable.
		releaser = new StorageReleaser(storageHandle);
		this.snapshotObjects = new IndexedTable<>(this.objectCount);
		this.marker = new BitMarker(BitMarker.generateStandaloneId(), this.objectCount);
		this.classIdCache = new int[this.objectCount];
		this.classIdByName = new IdentityMap<>();
		this.shallowSizes = new CompressedSizeTable(this.objectCount);
	}

	// Frees the native storage once the owner becomes unreachable
	private static final class StorageReleaser {
		private StorageReleaser(final long storageHandle) {
			CleanupRegistry.register(this, () -> Natives.deleteStorage(storageHandle));
		}
	}

    /**
     * Per-index cache of resolved class ids, where 0 means not yet known.
     */
    @NotNull int[] classIdCache;

	@Override public void markIndices(int[] indices, int indexCount) {
		synchronized(marker) {
			marker.markPrefix(indices, indexCount);
		}
	}

	@Override public void setArrayLengths(int[] indices, int[] entries, int count) {
		synchronized(arrayLengthLock) {
			Natives.setArrayLengths(storageHandle, indices, entries, count);
		}
	}

	@Override public void setGenerations(int[] indices, int[] entries, int count) {
		synchronized(generationLock) {
			Natives.setGenerations(storageHandle, indices, entries, count);
		}
	}

	@Override public void setCrc32(int[] indices, int[] entries, int count) {
		synchronized(crcLock) {
			Natives.setCrc32(storageHandle, indices, entries, count);
		}
	}

	@Override public void setOids(int[] indices, long[] entries, int count) {
		synchronized(oidLock) {
			Natives.setOIDs(storageHandle, indices, entries, count);
		}
	}

	@Override public void setPrimitiveDataPositions(int[] indices, long[] entries, int count) {
		synchronized(primitiveLock) {
			Natives.setPrimitiveDataPositions(storageHandle, indices, entries, count);
		}
	}

	@Override public void setRefs(int[] indices, int[] entries, int[] entries2, int count) {
		synchronized(refLock) {
			Natives.setRefs(storageHandle, indices, entries, entries2, count);
		}
	}

	/**
	 * Sizes are written one entry at a time into the Java-side table, and getObjectSize reads them
	 * back from there rather than from native storage.
	 */
	@Override public void setShallowSizes(int[] indices, long[] entries, int count) {
		synchronized(shallowSizeLock) {
			for(int j = 0; j < count; j++) {
				shallowSizes.write(indices[j], entries[j]);
			}
		}
	}

	/**
	 * Each entry goes to the native side in its own call, all under a single hold of
	 * allocatorLock.
	 */
	@Override public void setAllocators(int[] indices, int[] entries, int[] entries2, long[] entries3, int count) {
		synchronized(allocatorLock) {
			for(int j = 0; j < count; j++) {
				Natives.setAllocatorImpl(storageHandle, indices[j], entries[j], entries2[j], entries3[j]);
			}
		}
	}

	/**
	 * Each getter flushes the lock of the writer that fills the same data before it reads.
	 */
	public int getGeneration(int index) {
        generationLock.flush();
        return Natives.getGenerationImpl(storageHandle, index);
    }

    public long getObjectSize(int index) {
        shallowSizeLock.flush();
        return shallowSizes.read(index);
    }

	public int getRefCount(int index) {
		refLock.flush();
		return Natives.getRefCountImpl(storageHandle, index);
	}

	/**
	 * A cached nonzero id is returned directly. Otherwise reference slot 0 supplies the id. When
	 * that slot is 0, the array length decides the class: for example, slot 0 equal to 0 with a
	 * native length of -1 gives the object class's id. The result is cached, so later changes to
	 * slot 0 reach this method only through setClassId.
	 */
	public int getClassIdOf(int index) {
		int classId = classIdCache[index];
		if(classId != 0) {
			return classId;
		}
		classId = getRef(index, 0);
        if(classId == 0) {
            // No class ref, so it is either a plain object or an array of primitives
            if(hasArrayLength(index)) {
				classId = arrayClassLookup.resolve();
				if(classId == 0) Assertions.fail();
			} else {
				classId = objectClassLookup.resolve();
				if(classId == 0) Assertions.fail();
			}
        }
		classIdCache[index] = classId;
        return classId;
	}

	/**
	 * Writes the class id into reference slot 0, the slot that getClassIdOf reads through
	 * getRef(index, 0).
	 */
	public final void setClassRef(int index, int classId) {
		setRef(index, classId, 0);
	}

	public void putPathEntry(int index, PathEntry entry) {
		objectsAll.put(index, entry);
	}

	public void addAppDomain(long id, @NotNull AppDomain appDomain) {
		appDomains.put(id, appDomain);
	}

	public int getRef(int index, int childIndex) {
		refLock.flush();
		return Natives.getRefImpl(storageHandle, index, childIndex);
	}

	/**
	 * Reads under the same marker monitor that markIndices writes under, after flushing markLock.
	 */
	@Override public boolean isMarked(int index) {
		markLock.flush();
		synchronized(marker) {
			return marker.isSetSafe(index);
		}
	}

	/**
	 * Overrides whatever getClassIdOf would derive from reference slot 0.
	 */
	@Override public void setClassId(int index, int classId) {
		classIdCache[index] = classId;
	}

	/**
	 * An id with no ClassInfo falls back to the object class's info. Resolving that class throws
	 * ProfilerException if the snapshot does not contain it.
	 */
	@Override
	public ClassInfo getClassInfo(int classId) {
		ClassInfo result = snapshotObjects.get(classId);
		if(result == null) {
			return snapshotObjects.get(objectClassLookup.resolve());
		}
		return result;
	}

	public ClassInfo getClassInfoOf(int index) {
		return getClassInfo(getClassIdOf(index));
	}

	/**
	 * True exactly when a ClassInfo is stored under the index, as addClassInfo does.
	 */
	@Override
	public boolean isClassObject(int index) {
		return snapshotObjects.get(index) != null;
	}

    /**
     * Indices at or beyond objectCount are ignored. For any other index the class info is dropped,
     * so isClassObject becomes false for it.
     */
    public void clearObject(int index) {
		if(index < objectCount) {
			snapshotObjects.put(index, null);
		}
	}

    /**
     * The native side returns -1 when no array length is recorded for the index.
     */
    public boolean hasArrayLength(int index) {
        this.arrayLengthLock.flush();
        return Natives.getArrayLengthImpl(storageHandle, index) != -1;
    }

    public long getStorageHandle() {
        return this.storageHandle;
    }

    private int plainObjects;
    private int objectArrays;
    private int primitiveArrays;
    private long references;

   /**
    * The counters are reset on every call. Class objects are skipped, and every other index from 1
    * upward is counted in one of three groups. It is a plain object without an array length, a
    * primitive array when its class info has an element type, and an object array otherwise. Its
    * reference count is added to REFS.
    */
   public String describeCounts() {
        plainObjects = objectArrays = primitiveArrays = 0;
        references = 0;
        for (int index = 1; index < getObjectCount(); index++) {
            if (isClassObject(index)) {
                continue;
            }
            if (!hasArrayLength(index)) {
                plainObjects++;
            } else if (getClassInfoOf(index).hasElementType()) {
                primitiveArrays++;
            } else {
                objectArrays++;
            }
            references += getRefCount(index);
        }
        return "CLASS          : " + ValueFormatter.format(this.classCount) + "\n" +
        		"OBJ            : " + ValueFormatter.format(this.plainObjects) + "\n" +
        		"OBJ_ARRAY      : " + ValueFormatter.format(this.objectArrays) + "\n" +
                "PRIM_ARRAY     : " + ValueFormatter.format(this.primitiveArrays) + "\n" +
                "ARRAY_EXT      : " + ValueFormatter.format(this.arrayExtents.size()) + "\n" +
                "REFS           : " + ValueFormatter.format(this.references) + "\n";
    }

	/**
	 * Returns, in ascending order, every index from 1 upward that holds class info. Index 0 is
	 * never included.
	 */
	public int[] collectNonNullIndices() {
		IntList result = new IntList();
		for(int index = 1; index < this.getObjectCount(); index++) {
			if(this.isClassObject(index)) {
				result.add(index);
			}
		}
		return result.toArray();
	}

	/**
	 * Turns a 0 from findClassId into a ProfilerException naming the class, so callers never
	 * receive 0.
	 */
	public int requireClassId(String name) {
        int classIndex = this.findClassId(name);
        if(classIndex == 0) {
            throw new ProfilerException("The snapshot does not contain class " + name);
        }
        return classIndex;
    }

    /**
     * A positive cached id is returned as it is, and a cached -1 returns 0. Any other cached value
     * leads to a linear scan from id 1 that compares className with each ClassInfo's signature.
     * The first match is cached. If nothing matches, -1 is cached so the next call for that name
     * skips the scan. The method is synchronized, so callers read and update the name cache one at
     * a time.
     */
    public synchronized int findClassId(String className) {
        int cachedId = this.classIdByName.get(className);
        if(cachedId > 0) {
            return cachedId;
        }
        // -1 marks a name already known to be missing
        if(cachedId == -1) {
            return 0;
        }
        for(int classId = 1; classId < this.getObjectCount(); classId++) {
            ClassInfo classInfo = this.snapshotObjects.get(classId);
            if(classInfo == null) {
				continue;
			}
            if(className.equals(classInfo.getSignature())) {
                this.classIdByName.put(className, classId);
                return classId;
            }
        }
        this.classIdByName.put(className, -1);
        return 0;
    }
}
