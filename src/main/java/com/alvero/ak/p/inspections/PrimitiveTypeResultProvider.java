/*
 * Scans a scope once for long, int and short values that would fit a narrower type, and reports
 * the memory a narrower type would save. Field values are grouped by declaring class and field
 * index, and arrays held in candidate fields are grouped the same way. All other primitive arrays
 * are grouped by element type after the scan. Each group tracks the minimum and maximum value
 * seen, and betterType picks the smallest narrower type covering that range. Groups with no such
 * type, or with waste below minWaste, are dropped, and the survivors become SharedArrayNode rows.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Finds long, int and short instance fields, long[], int[] and short[] arrays held in instance
 * fields, and standalone arrays of those types whose values all fit a smaller type. One group per
 * field (and one for the standalone arrays) is kept when it wastes at least minWaste bytes.
 */
final class PrimitiveTypeResultProvider implements ResultProvider {
  /**
   * Sorted by size, so betterType returns the first type that fits, which is also the smallest.
   */
  private static final char[] SMALLER_TYPES = {'B', 'S', 'I'};

  private final HeapInspection.InspectionResult[] results;

  PrimitiveTypeResultProvider(@NotNull Icons icons, @NotNull ObjectNode scope, int minWaste,
                              boolean ignoreFilteredFields, boolean ignoreFilteredArrays) {
    HeapSnapshot heap = scope.getMemPart();
    FilterManager filters = heap.getDatabase().getSource();
    // LinkedHashMap keeps groups in the order their first object was met, so the results follow
    // scan order.
    LinkedHashMap<Long, Values> fields = new LinkedHashMap<>();
    LinkedHashMap<Long, Values> arrayFields = new LinkedHashMap<>();
    LinkedHashMap<Character, Values> standalone = new LinkedHashMap<>();
    // Arrays already counted through a field; the standalone pass skips them so they are not
    // counted twice.
    IntSet arraysInFields = new IntSet();
    IntList arrays = new IntList();

    ProgressMonitor monitor = ProgressMonitor.getInstance();
    monitor.setRange(0, 90);
    try {
      ProgressMonitor.NodeIterator it = monitor.iterate(scope);
      while (it.hasNext()) {
        int id = it.next();
        if (heap.isClassObject(id)) {
          continue;
        }
        // Primitive arrays are only collected at this point, because whether one is standalone is
        // known only after every field has been seen.
        if (heap.isPrimitiveArray(id)) {
          arrays.add(id);
          continue;
        }
        // Object arrays carry no candidate fields and are skipped.
        if (heap.isArrayLike(id)) {
          continue;
        }
        int classId = heap.getClassId(id);
        ClassInfo classInfo = heap.getClassInfo(classId);
        for (int i = 0; i < classInfo.getPrimitiveFieldCount(); i++) {
          char type = classInfo.getPrimitiveFieldType(i);
          if (!isCandidate(type)) {
            continue;
          }
          // Keying by the declaring class merges an inherited field across all subclasses into one
          // group.
          int owner = declaringClass(heap, classId, i, false);
          if (ignoreFilteredFields && filters.isBypassed(heap.getClassInfo(owner).getSignature())) {
            continue;
          }
          Values values = fields.computeIfAbsent(key(owner, i), k -> new Values(type));
          // Each object adds one value and one objects entry per candidate field, so
          // objects.size() counts field instances.
          values.add(heap.readPrimitiveAt(id, i));
          values.objects.add(id);
        }
        for (int i = 0; i < classInfo.getInstanceFieldCount(); i++) {
          // Reference slot 1 + i is read as instance field i. An id of 0, or a target that is not
          // a primitive array, is skipped.
          int array = heap.referenceAt(id, 1 + i);
          if (array == 0 || !heap.isPrimitiveArray(array)) {
            continue;
          }
          char type = heap.getClassInfoOf(array).getElementType();
          if (!isCandidate(type)) {
            continue;
          }
          int owner = declaringClass(heap, classId, i, true);
          // An array skipped here because its owner class is filtered never reaches
          // arraysInFields, so it can still be reported as standalone later.
          if (ignoreFilteredArrays && filters.isBypassed(heap.getClassInfo(owner).getSignature())) {
            continue;
          }
          Values values = arrayFields.computeIfAbsent(key(owner, i), k -> new Values(type));
          values.objects.add(id);
          // An array's length and values are measured only when add reports it as new to this
          // group. A shared array therefore counts once, while each object holding it still counts
          // in objects.
          if (values.arrays.add(array)) {
            values.addArray(heap, array);
          }
          arraysInFields.add(array);
        }
      }
    } finally {
      monitor.finish();
    }
    // Runs after the scan so that arraysInFields is complete. Non-candidate element types and
    // arrays already counted through a field are skipped.
    for (int i = 0; i < arrays.size(); i++) {
      int array = arrays.get(i);
      char type = heap.getClassInfoOf(array).getElementType();
      if (!isCandidate(type) || arraysInFields.contains(array)) {
        continue;
      }
      Values values = standalone.computeIfAbsent(type, Values::new);
      values.objects.add(array);
      values.addArray(heap, array);
    }

    ArrayList<HeapInspection.InspectionResult> groups = new ArrayList<>();
    for (Map.Entry<Long, Values> e : fields.entrySet()) {
      Values values = e.getValue();
      char better = values.betterType();
      // The cast makes the product long. For example, an int field with values from 0 to 100 in
      // 1000 objects gets byte, and its waste is (4 - 1) * 1000 = 3000 bytes, which a 1024 minimum
      // keeps. When better is 0, the group is dropped whatever the product.
      long waste = (long)(size(values.type) - size(better)) * values.objects.size();
      if (better == 0 || waste < minWaste) {
        continue;
      }
      // Splits the key back apart: the high 32 bits are the owner class id and the low 32 bits are
      // the field index.
      ClassInfo owner = heap.getClassInfo((int)(e.getKey() >> 32));
      int index = (int)(long)e.getKey();
      PrimitiveTypeInspection.FieldNode node = new PrimitiveTypeInspection.FieldNode(
          PrimitiveTypeInspection.FieldNode.buildMessage(name(values.type), name(better), String.valueOf(values.min),
                                                         String.valueOf(values.max), null, values.objects.size(), true),
          values.objects, waste);
      groups.add(group(icons, node, new PrimitiveTypeInspection.InstanceFieldColumn(owner, index, name(values.type))));
    }
    for (Map.Entry<Long, Values> e : arrayFields.entrySet()) {
      Values values = e.getValue();
      char better = values.betterType();
      // Array waste counts elements, not holders. For example, two int arrays of 500 elements each
      // that fit short save (4 - 2) * 1000 = 2000 bytes.
      long waste = (size(values.type) - size(better)) * values.elements;
      if (better == 0 || waste < minWaste) {
        continue;
      }
      ClassInfo owner = heap.getClassInfo((int)(e.getKey() >> 32));
      int index = (int)(long)e.getKey();
      // The message gets the array count only when there are fewer arrays than holders, meaning
      // some array is shared; otherwise it gets null.
      int arrayCount = values.arrays.size();
      PrimitiveTypeInspection.FieldNode node = new PrimitiveTypeInspection.FieldNode(
          PrimitiveTypeInspection.FieldNode.buildMessage(name(values.type) + "[]", name(better) + "[]", String.valueOf(values.min),
                                                         String.valueOf(values.max),
                                                         arrayCount < values.objects.size() ? arrayCount : null,
                                                         values.objects.size(), true),
          values.objects, waste);
      groups.add(group(icons, node, new PrimitiveTypeInspection.ClassFieldColumn(owner, index, name(values.type) + "[]", icons)));
    }
    // Standalone groups are not wrapped one by one. They share a single SharedArrayNode with a
    // null descriptor, which is added only if at least one group survives.
    ArrayList<PrimitiveTypeInspection.FieldNode> loose = new ArrayList<>();
    for (Values values : standalone.values()) {
      char better = values.betterType();
      long waste = (size(values.type) - size(better)) * values.elements;
      if (better == 0 || waste < minWaste) {
        continue;
      }
      loose.add(new PrimitiveTypeInspection.FieldNode(
          PrimitiveTypeInspection.FieldNode.buildMessage(name(values.type) + "[]", name(better) + "[]", String.valueOf(values.min),
                                                         String.valueOf(values.max), null, values.objects.size(), false),
          values.objects, waste));
    }
    if (!loose.isEmpty()) {
      groups.add(new PrimitiveTypeInspection.SharedArrayNode(icons, loose, null));
    }
    results = HeapInspection.InspectionResult.toArray(groups);
  }

  @NotNull
  private static PrimitiveTypeInspection.SharedArrayNode group(@NotNull Icons icons, @NotNull PrimitiveTypeInspection.FieldNode node,
                                                               @NotNull PrimitiveTypeInspection.ColumnDescriptor descriptor) {
    ArrayList<PrimitiveTypeInspection.FieldNode> list = new ArrayList<>(1);
    list.add(node);
    return new PrimitiveTypeInspection.SharedArrayNode(icons, list, descriptor);
  }

  private static long key(int classId, int index) {
    // Masking the index to 32 bits stops a negative int from sign-extending over the class id; for
    // example, key(5, 2) is 0x0000000500000002.
    return ((long)classId << 32) | (index & 0xFFFFFFFFL);
  }

  /**
   * The class declaring field index of the given class: the topmost superclass that still has it.
   */
  private static int declaringClass(@NotNull HeapSnapshot heap, int classId, int index, boolean referenceField) {
    // Climbs while the superclass has more than index fields of the requested kind, treating such
    // a superclass as owning field index; a super index of 0 ends the climb. For example, index 1
    // in C, whose superclass B has 2 primitive fields and whose next superclass A has none, yields
    // B.
    int result = classId;
    for (int superId = heap.getClassInfo(classId).getSuperIndex(); superId != 0; superId = heap.getClassInfo(superId).getSuperIndex()) {
      ClassInfo superInfo = heap.getClassInfo(superId);
      int count = referenceField ? superInfo.getInstanceFieldCount() : superInfo.getPrimitiveFieldCount();
      if (count <= index) {
        break;
      }
      result = superId;
    }
    return result;
  }

  private static boolean isCandidate(char type) {
    // Only long, int and short can shrink; byte and every other type are never candidates.
    return type == 'J' || type == 'I' || type == 'S';
  }

  /**
   * Returns 0 for any other type, including the 0 that betterType returns when no narrower type
   * fits.
   */
  private static int size(char type) {
    switch (type) {
      case 'B': return 1;
      case 'S': return 2;
      case 'I': return 4;
      case 'J': return 8;
      default: return 0;
    }
  }

  @NotNull
  private static String name(char type) {
    switch (type) {
      case 'B': return "byte";
      case 'S': return "short";
      case 'I': return "int";
      // Only J reaches the default, since callers pass only candidate types or narrower ones.
      default: return "long";
    }
  }

  private static boolean fits(char type, long min, long max) {
    switch (type) {
      case 'B': return min >= Byte.MIN_VALUE && max <= Byte.MAX_VALUE;
      case 'S': return min >= Short.MIN_VALUE && max <= Short.MAX_VALUE;
      case 'I': return min >= Integer.MIN_VALUE && max <= Integer.MAX_VALUE;
      default: return true;
    }
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return results;
  }

  /**
   * The range of the values seen for one field or array type, and who holds them.
   */
  private static final class Values {
    final char type;
    /**
     * Starting with min above max lets betterType recognise a group that saw no values.
     */
    long min = Long.MAX_VALUE;
    long max = Long.MIN_VALUE;
    /**
     * Total number of array elements measured, used for array waste; it stays 0 for field groups.
     */
    long elements;
    @NotNull final IntList objects = new IntList();
    @NotNull final IntSet arrays = new IntSet();

    Values(char type) {
      this.type = type;
    }

    void add(long value) {
      min = Math.min(min, value);
      max = Math.max(max, value);
    }

    void addArray(@NotNull HeapSnapshot heap, int array) {
      long length = heap.getElementCount(array);
      elements += length;
      // Feeds every element from index 0 up to length into add, widening min and max.
      heap.processValues(array, (value, index) -> add(value), 0, length);
    }

    /**
     * The smallest type holding every value seen and smaller than the type itself; 0 for none
     * (nothing seen, or no smaller type fits).
     */
    char betterType() {
      if (min > max) {
        return 0;
      }
      for (char candidate : SMALLER_TYPES) {
        // Reaching a type at least as large as the group's own type means nothing narrower fits.
        // For example, short values from -5 to 300 fail byte and then reach short itself, giving
        // 0, while long values within the int range return 'I'.
        if (size(candidate) >= size(type)) {
          return 0;
        }
        if (fits(candidate, min, max)) {
          return candidate;
        }
      }
      return 0;
    }
  }
}
