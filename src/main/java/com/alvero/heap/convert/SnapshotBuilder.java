/*
 * Runs the final passes over a loaded NativeHeapSnapshot. build calls, in order,
 * resolveClassRoots, markArrayClasses, linkObjects, a ReferenceFilter retention pass over a
 * HeapView of the same heap, and patchObjectSizes. resolveClassRoots gives every class object one
 * required class as its class and, for non-PHD dumps, registers primitive type objects as classes
 * and either ties ClassValueMap objects to the class they describe or records them as extra roots.
 * BuildContext carries the database, the extra-root set and the class-key list that only non-PHD
 * builds use. The dump format decides whether objects lacking a size are an error or get estimated
 * sizes.
 */
package com.alvero.heap.convert;

import com.alvero.collections.primitive.IntList;
import com.alvero.obfuscator.FieldRef;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotException;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.heap.stats.NativeHeapSnapshot;
import com.alvero.heap.stats.PlaceholderStrings;
import com.alvero.heap.stats.ReferrerKey;
import com.alvero.heap.stats.RootType;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SnapshotBuilder {

  /**
   * buildContext must be null for PHD dumps and non-null for every other format; resolveClassRoots
   * asserts this first.
   */
  public static void build(
    @NotNull NativeHeapSnapshot heap,
    @NotNull File file,
    @NotNull int[] classesWithMaxClassSize,
    @NotNull DumpFormat format,
    @Nullable BuildContext buildContext
  ) {
    resolveClassRoots(heap, format, file, buildContext);
    markArrayClasses(heap, classesWithMaxClassSize, format);
    // Only the classes listed in classesWithMaxClassSize are linked, and the retention pass is
    // given the same list.
    linkObjects(heap, classesWithMaxClassSize);
    new ReferenceFilter(classesWithMaxClassSize, HeapView.wrapTarget(heap)).applyRetention();

    // HPROF_ALVERO dumps must already carry every size, so any patched object fails the build.
    // The other formats accept estimated sizes.
    switch (format) {
      case HPROF_ALVERO:
        final int objectsWithoutSize = patchObjectSizes(heap);
        if (objectsWithoutSize != 0) {
          throw new RuntimeException("Objects without sizes: " + objectsWithoutSize);
        }
        break;
      case HPROF_VANILLA:
      case PHD:
        patchObjectSizes(heap);
        break;
      // Any other format throws only after all the earlier passes have already changed the heap.
      default:
        throw new UnexpectedTypeException(format);
    }
  }

  private static void resolveClassRoots(
    @NotNull NativeHeapSnapshot heap,
    @NotNull DumpFormat format,
    @NotNull File file,
    @Nullable BuildContext buildContext
  ) {
    if (format == DumpFormat.PHD) {
      if (buildContext != null) {
        Assertions.assertionFailed();
      }
    }
    else if (buildContext == null) {
      Assertions.assertionFailed();
    }

    final boolean phdSnapshot = format == DumpFormat.PHD;
    final String requiredClassName = PlaceholderStrings.throwingString4();
    // Every class object is given this class id below; if the class is absent, the build stops
    // with a SnapshotException.
    int throwingClass = heap.findClassId(requiredClassName);
    if (throwingClass == 0) {
      throw new SnapshotException(file, "class " + requiredClassName + " not found");
    }
    final String otherRequiredClassName = PlaceholderStrings.throwingString1();
    // This second class is only checked for presence and is not used afterwards.
    if (heap.findClassId(otherRequiredClassName) == 0) {
      throw new SnapshotException(file, "class " + otherRequiredClassName + " not found");
    }

    int classValueMap = 0;
    // Stays -1 when the map class is absent or has no field matching "type"; only a non-negative
    // index is used below.
    int classValueMap_type = -1;
    if (!phdSnapshot) {
      classValueMap = heap.findClassId("java.lang.ClassValue$ClassValueMap");
      if (classValueMap != 0) {
        final ClassInfo cvmClass = heap.getClassInfo(classValueMap);
        if (cvmClass == null) {
          Assertions.assertionFailed();
        }
        classValueMap_type = cvmClass.indexOfInstanceFieldByDescriptor("type");
      }
    }

    // Find all class objects
    final PrimitiveTypes extratypes = phdSnapshot ? null : new PrimitiveTypes(heap);

    // Object ids run from 1 to getObjectCount() - 1, and id 0 is skipped, as in patchObjectSizes.
    for (int id = 1; id < heap.getObjectCount(); id++) {
      if (heap.isClassObject(id)) {
        heap.setClassId(id, throwingClass);
      }
      else if (!phdSnapshot) {
        final int classId = heap.getClassIdOf(id);
        // An instance of the required class that some wrapper holds in its TYPE static field gets
        // its own class entry named after the primitive, with the instance's generation and size.
        if (classId == throwingClass) {
          String extraClassName = extratypes.primitiveName(id);
          if (extraClassName != null) {
            int generation = heap.getGeneration(id);
            final long size = heap.getObjectSize(id);
            // Negative sizes become Integer.MAX_VALUE, and sizes above the int range end the
            // build.
            final int int_size = checkShallowSize(size, file);
            heap.addClass(
              buildContext.myDb, false, id, 0, extraClassName, generation, int_size,
              0, FieldRef.EMPTY, FieldRef.EMPTY, ArrayUtils.EMPTY_INT_ARRAY, FieldRef.EMPTY, ArrayUtils.EMPTY_ARRAY, ArrayUtils.EMPTY_INT_ARRAY,
              FieldRef.EMPTY, ArrayUtils.EMPTY_INT_ARRAY, ArrayUtils.EMPTY_ARRAY, ArrayUtils.EMPTY_INT_ARRAY, ArrayUtils.EMPTY_INT_ARRAY, buildContext.entries
            );
            heap.setClassId(id, throwingClass);
          }
        }
        else if (classValueMap > 0 && classId == classValueMap) {
          // some object of some class, get the reference to a class object it describes
          boolean doRoot = true;
          if (classValueMap_type >= 0) {
            // Instance field slots start at reference index 1, so the "type" field is read at 1 +
            // its field index.
            final int classObjId = heap.getRef(id, 1 + classValueMap_type);
            if (heap.isClassObject(classObjId)) {
              Log.info("setting classValueMap " + id + " to class " + classObjId);
              // Links the map to the class object through reference slot 4, so the map needs no
              // root of its own.
              heap.setRef(classObjId, id, 4);
              doRoot = false;
            }
            else {
              Log.warn("cannot set classValueMap " + id + " to " + classObjId + ": not a class");
            }
          }
          if (doRoot) {
            Log.info("cannot set classValueMap " + id + " to a class, make a root instead");
            // Maps whose class cannot be found are kept reachable by a HELD_BY_JVM root in the
            // shared extra-root set.
            buildContext.extraRoots.add(new ReferrerKey(id, RootType.HELD_BY_JVM, null, 0, 0));
          }
        }
      }
    }
    checkPresent(heap);
  }

  private static void checkPresent(@NotNull final NativeHeapSnapshot heap) {
  }

  /**
   * Returns true only when objectId is the value held in the wrapper's first static field named
   * TYPE. A wrapper id of 0 means that class is absent from the dump. Example: TYPE at static
   * index 2 is read from reference slot 7.
   */
  private static boolean isPrimitiveWrapper(
    @NotNull NativeHeapSnapshot heap,
    int objectId,
    int wrapperClassId
  ) {
    if (wrapperClassId == 0) {
      return false;
    }

    final ClassInfo wrapper = heap.getClassInfo(wrapperClassId);
    for (int i = 0; i < wrapper.getStaticFieldCount(); i++) {
      final FieldRef field = wrapper.getStaticField(i);
      if (field == null) {
        Assertions.assertionFailed();
      }
      if ("TYPE".equals(field.getRawName())) {
        // static field slots of the class object start at reference index 5
        final int result = heap.getRef(wrapperClassId, 5 + i);
        return result == objectId;
      }
    }

    return false;
  }

  /**
   * A size <= 0 counts as missing. Class objects take their estimated size, and other objects take
   * their class's getInstanceSize. An estimate of 0 becomes 8 bytes. Returns how many objects were
   * patched.
   */
  private static int patchObjectSizes(@NotNull final NativeHeapSnapshot heap) {
    int missing = 0;
    final int n = heap.getObjectCount();

    for (int i = 1; i < n; i++) {
      if (heap.getObjectSize(i) <= 0) {
        final int size;
        if (heap.isClassObject(i)) {
          // A class object is looked up with its own object id, matching the id passed to addClass
          // for primitive type classes.
          size = heap.getClassInfo(i).estimatedSize;
        }
        else {
          final ClassInfo type = heap.getClassInfoOf(i);
          size = type.getInstanceSize();
        }

        heap.setObjectSize(i, size == 0 ? 8L : size);
        missing++;
      }
    }
    if (missing != 0) {
      Log.info("patchObjectSizes: " + missing + " / " + n);
    }
    return missing;
  }

  /**
   * Any format other than PHD and HPROF_VANILLA is handled here. Each listed class whose signature
   * ends in "[]" and has no extra indices yet receives the ids of Serializable and Cloneable that
   * were found; if neither is present, an empty array is set.
   */
  private static void markArrayClasses(
    @NotNull NativeHeapSnapshot heap,
    @NotNull int[] actualClasses,
    @NotNull DumpFormat format
  ) {
    // Only HPROF_ALVERO dumps get array interfaces added here.
    if (format != DumpFormat.PHD && format != DumpFormat.HPROF_VANILLA) {
      // array classes implement Serializable and Cloneable
      IntList arrayRoots = new IntList(2);

      int serializable = heap.findClassId(Serializable.class.getName());
      if (serializable != 0) {
        arrayRoots.add(serializable);
      }

      int cloneable = heap.findClassId(Cloneable.class.getName());
      if (cloneable != 0) {
        arrayRoots.add(cloneable);
      }

      final int[] roots = arrayRoots.toArray();
      for (int classId : actualClasses) {
        final ClassInfo cls = heap.getClassInfo(classId);
        if (cls.getExtraIndexCount() != 0 || !cls.getSignature().endsWith("[]")) {
          continue;
        }

        cls.setExtraIndices(roots);
      }
    }
  }

  /**
   * Calls link on each listed class in array order; a class id listed twice is linked twice.
   */
  static void linkObjects(
    @NotNull NativeHeapSnapshot heap,
    @NotNull final int[] classesWithNewObjects
  ) {
    for (final int classId : classesWithNewObjects) {
      final ClassInfo type = heap.getClassInfo(classId);
      type.link(heap);
    }
  }

  /**
   * Caches the class ids of the nine wrapper classes, Void included; a wrapper absent from the
   * dump keeps id 0 and never matches.
   */
  private static final class PrimitiveTypes {
    final int integerId;
    final int booleanId;
    final int shortId;
    final int longId;
    final int floatId;
    final int doubleId;
    final int byteId;
    final int charId;
    final int voidId;
    @NotNull private final NativeHeapSnapshot heap;

    public PrimitiveTypes(@NotNull NativeHeapSnapshot heap) {
      integerId = heap.findClassId(Integer.class.getName());
      booleanId = heap.findClassId(Boolean.class.getName());
      shortId = heap.findClassId(Short.class.getName());
      longId = heap.findClassId(Long.class.getName());
      floatId = heap.findClassId(Float.class.getName());
      doubleId = heap.findClassId(Double.class.getName());
      byteId = heap.findClassId(Byte.class.getName());
      charId = heap.findClassId(Character.class.getName());
      voidId = heap.findClassId(Void.class.getName());

      this.heap = heap;
    }

    @Nullable
    String primitiveName(int objectId) {
      if (isPrimitiveWrapper(heap, objectId, booleanId)) {
        return "boolean";
      }
      if (isPrimitiveWrapper(heap, objectId, byteId)) {
        return "byte";
      }
      if (isPrimitiveWrapper(heap, objectId, charId)) {
        return "char";
      }
      if (isPrimitiveWrapper(heap, objectId, shortId)) {
        return "short";
      }
      if (isPrimitiveWrapper(heap, objectId, integerId)) {
        return "int";
      }
      if (isPrimitiveWrapper(heap, objectId, floatId)) {
        return "float";
      }
      if (isPrimitiveWrapper(heap, objectId, longId)) {
        return "long";
      }
      if (isPrimitiveWrapper(heap, objectId, doubleId)) {
        return "double";
      }
      if (isPrimitiveWrapper(heap, objectId, voidId)) {
        return "void";
      }
      return null;
    }
  }

  /**
   * Its private fields are read directly by SnapshotBuilder's static methods, which the nesting
   * allows.
   */
  static final class BuildContext {
    @NotNull private final SnapshotDatabase myDb;
    @NotNull private final HashSet<ReferrerKey> extraRoots;
    @NotNull private final ArrayList<ClassKey> entries;

    public BuildContext(
          @NotNull final SnapshotDatabase myDb,
          @NotNull final HashSet<ReferrerKey> extraRoots,
          @NotNull final ArrayList<ClassKey> entries
    ) {
      this.myDb = myDb;
      this.extraRoots = extraRoots;
      this.entries = entries;
    }
  }

  /**
   * Example: -1 is logged and becomes 2147483647, 100 is returned as 100, and 3000000000 throws a
   * SnapshotException naming the file.
   */
  static int checkShallowSize(long size, @NotNull File file) {
    if (size < 0) {
      Log.warn("negative size: " + size);
      size = Integer.MAX_VALUE;
    }
    else if (size > Integer.MAX_VALUE) {
      throw new SnapshotException(file, "too big shallow size of a non-array object: " + size);
    }

    return (int)size;
  }
}
