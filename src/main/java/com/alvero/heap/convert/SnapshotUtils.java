/*
 * Reads values out of a parsed heap snapshot by class and field name: system properties,
 * serialPersistentFields names, the HashSet PRESENT object, string fields and tracked-object
 * handles. A lookup resolves a class id by name, finds a field index in its ClassInfo, and reads a
 * link with referenceAt. Instance fields start at link 1 and static fields at link 5. The private
 * finders signal a missing class or field by throwing a bare Exception. The public methods either
 * pass that on or turn it into null, 0, a default or an early return.
 */
package com.alvero.heap.convert;

import com.alvero.util.ArrayUtils;
import com.alvero.util.StringUtils;
import com.alvero.util.Assertions;
import com.alvero.util.Logger2.Log;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.DominatorMarks;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.collections.KeyValueIterator;
import com.alvero.heap.stats.collections.KeyedRecordList;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.collections.primitive.CodePointTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SnapshotUtils {
    private SnapshotUtils() {
    }

    /**
     * Tries the props static of java.lang.System first, and the systemProperties static if the
     * class or field is missing. A zero link from either means there is no properties object and
     * ends in an Exception.
     */
    public static HashMap<String, String> getSystemProperties(HeapSnapshot snapshot) throws Exception {
        int systemPropsObjId;
        try {
            systemPropsObjId = findStaticFieldValue(snapshot, "java.lang.System", "props");
        } catch (Exception e) {
            systemPropsObjId = findStaticFieldValue(snapshot, "java.lang.System", "systemProperties");
            if(systemPropsObjId ==  0){
                throw new Exception();
            }
        }
        if (systemPropsObjId == 0) {
            throw new Exception();
        }

        final HashMap<String, String> result = new HashMap<String, String>();
        // The fresh visited set stops cycles through chains of defaults.
        readProperties(snapshot, systemPropsObjId, result, new IntSet());

        return result;
    }

    private static void readProperties(HeapSnapshot snapshot, int cls, HashMap<String, String> result, IntSet visited) {
        visited.add(cls);

        int defaults = 0;
        try {
            defaults = findFieldOfClass(snapshot, cls, "java.util.Properties", "defaults");
        } catch (Exception ignored) {
        }

        // Defaults are read first, so this object's own entries, put afterwards, override
        // inherited ones; defaults a=1 and own a=2 leave a=2. A missing defaults field or a zero
        // link skips the recursion.
        if (defaults != 0 && !visited.contains(defaults)) {
            readProperties(snapshot, defaults, result, visited);
        }

        ClassInfo clsInfo = snapshot.getClassInfoOf(cls);
        // Key/value pairs come from the class's flow analysis record list; if there is none, the
        // assertion fails.
        KeyedRecordList flow = (KeyedRecordList) clsInfo.getFlowAnalysis();
        if (flow == null) Assertions.fail();
        KeyValueIterator it = flow.entries(snapshot, cls);
        while (it.moveNext()) {
            int key = it.getKey();
            int val = it.getValue();

            String keyVal = (key != 0) ? snapshot.readString(key, true) : null;
            if (keyVal == null) {
                Log.warn("system properties: null key: " + key + " -> " + val);
                continue;
            }

            String valVal = (val != 0) ? snapshot.readString(val, true) : null;
            if (valVal == null) {
                Log.warn("system properties: null value: " + key + " \"" + keyVal + "\" -> " + val);
                // A null value also drops any value the same key got from defaults, so the key
                // ends up absent.
                result.remove(keyVal);
                continue;
            }

            result.put(keyVal, valVal);
        }
    }

    /**
     * Returns the names from the class's serialPersistentFields static array. Returns null when
     * the field is missing or zero, or when java.io.ObjectStreamField cannot be resolved. Zero
     * name links and unreadable names are skipped.
     */
    public static String[] getSerialPersistentFieldNames(@NotNull HeapSnapshot snapshot, int cls) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (snapshot.getClassInfo(cls) == null) Assertions.fail();

        int arr;
        try {
            arr = findFieldValue(snapshot, cls, "serialPersistentFields");
            if (arr == 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        List<String> names = new ArrayList<String>();
        int[] elements = readArrayElements(snapshot, arr);
        for (int el : elements) {
            if (el == 0) {
                continue;
            }

            int nameRef;
            try {
                nameRef = findFieldOfClass(snapshot, el, "java.io.ObjectStreamField", "name");
            } catch (Exception e) {
                return null;
            }
            if (nameRef == 0) {
                continue;
            }

            String name = snapshot.readString(nameRef, true);
            if (name != null) {
                names.add(name);
            }
        }

        return ArrayUtils.toStringArray(names);
    }

    /**
     * Returns the object id held by the HashSet PRESENT static, or 0 when the class or field is
     * missing.
     */
    public static int findHashSetPresent(HeapSnapshot snapshot) {
        try {
            return findStaticFieldValue(snapshot, HashSet.class.getName(), "PRESENT");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A convenience method resolving the object, class object to static field value
     */
    private static int findStaticFieldValue(HeapSnapshot snapshot, String className, String fieldName) throws Exception {
        int classId = snapshot.findClassId(className);
        if (classId == 0) {
            throw new Exception();
        }
        return findFieldValue(snapshot, classId, fieldName);
    }

    /**
     * A convenience method resolving class object to static field value
     */
    private static int findFieldValue(HeapSnapshot snapshot, int classId, String name) throws Exception {
        ClassInfo classInfo = snapshot.getClassInfo(classId);
        if (classInfo == null) {
            throw new Exception();
        }

        // static fields start with index 5
        int index = classInfo.indexOfStaticField(name);
        if (index < 0) {
            throw new Exception();
        }
        return snapshot.referenceAt(classId, 5 + index);
    }

    /**
     * The field index comes from the named class cls, not from obj's own class. The result is
     * meaningful only when obj's links put that field at the same position, as they do for
     * instances of cls.
     */
    public static int findFieldOfClass(HeapSnapshot snapshot, int obj, String cls, String name) throws Exception {
        int classId = snapshot.findClassId(cls);
        if (classId == 0) {
            throw new Exception();
        }

        ClassInfo classInfo = snapshot.getClassInfo(classId);
        if (classInfo == null) {
            throw new Exception();
        }

        int index = classInfo.indexOfInstanceField(name);
        if (index < 0) {
            throw new Exception();
        }

        return snapshot.referenceAt(obj, 1 + index);
    }

    /**
     * Unlike findFieldOfClass, this uses the object's own class. Any failure, including the bare
     * Exception for a missing class or field, is rethrown unchanged through rethrowUnchecked, so
     * callers can get checked exceptions that no throws clause declares.
     */
    public static int readFieldValue(HeapSnapshot snapshot, int id, String fieldName) {
        try {
            ClassInfo c = snapshot.getClassInfoOf(id);
            if (c == null) {
                throw new Exception();
            }
            int f = c.indexOfInstanceField(fieldName);
            if (f < 0) {
                throw new Exception();
            }
            return snapshot.referenceAt(id, 1 + f);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Returns orDefault for a zero link, a null or empty string, or any Exception from the lookup;
     * Errors still propagate.
     */
    @Nullable
    public static String readStringField(@NotNull HeapSnapshot snapshot, int obj, @NotNull String fieldName, @Nullable String orDefault, boolean logInvalidString) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (fieldName == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        try {
            int ref = readFieldValue(snapshot, obj, fieldName);
            if (ref == 0) {
                return orDefault;
            }
            String s = snapshot.readString(ref, logInvalidString);
            return StringUtils.isEmpty(s) ? orDefault : s;
        } catch (Exception e) {
            return orDefault;
        }
    }

    public static void collectTrackedObjects(@NotNull HeapSnapshot snapshot, @NotNull IndexMap objectMap,
                                             @NotNull CodePointTable trackings) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (objectMap == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (trackings == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        // Returns without touching objectMap when the tracked-object class or either primitive
        // field is absent.
        int classId = snapshot.findClassId("AlveRo.Probes.ObjectMap<System.Object,System.Int32>/TrackedObjectReference");
        if (classId == 0) {
            return;
        }
        ClassInfo classInfo = snapshot.getClassInfo(classId);
        int cpMyHandle = classInfo.indexOfPrimitiveField("myHandle");
        int cpObjectId = classInfo.indexOfPrimitiveField("myObjectID");
        if (cpMyHandle == -1 || cpObjectId == -1) {
            return;
        }

        // Visits the objects selected for classId and reads myObjectID and myHandle from each.
        // objectMap gets objId mapped to the handle translated through trackings, only when both
        // values are nonzero. A failure on one object is ignored, so the rest are still read.
        BitMarkerIterator it = DominatorMarks.selectMatching(snapshot.getObjectsSet(), false, classId).iterator();
        while (it.advance()) {
            try {
                int cls = it.getMyValue();
                int objId = (int) snapshot.readPrimitiveAt(cls, cpObjectId);
                int mappedHandle = trackings.get(snapshot.readPrimitiveAt(cls, cpMyHandle));
                if (objId != 0 && mappedHandle != 0) {
                    objectMap.put(objId, mappedHandle);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Collects the nonzero links from index 1 up to refCount - 1. Link 0 is left out, so the
     * result lists only the non-null elements, in order.
     */
    private static int[] readArrayElements(HeapSnapshot snapshot, int obj) {
        IntList result = new IntList();
        int refCount = snapshot.getRefCount(obj);
        for (int i = 1; i < refCount; i++) {
            int ref = snapshot.referenceAt(obj, i);
            if (ref != 0) {
                result.add(ref);
            }
        }
        return result.toArray();
    }

    /**
     * T is inferred as an unchecked type at the call site, so the cast lets any Throwable, checked
     * or not, escape undeclared. The method never returns; its RuntimeException return type only
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
        throw (T) ex;
    }
}
