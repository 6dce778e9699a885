/*
 * Scans the selected objects for array-like objects with at least minArraySize elements that also
 * pass isWeakFlagged. It groups them by class and by a key value. For primitive arrays the key is
 * the sum of the values processValues delivers with the arguments 0 and 1. For object arrays it is
 * whether the reference at position 1 is null. Each group becomes an ArrayNode whose label is
 * built from the class signature and, where known, the element value, and whose size is the sum of
 * estimateSize.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ValueFormatter;
import com.alvero.ui.StyledText;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.collections.primitive.IntList;
import com.alvero.util.Counter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alvero.util.MathUtil;
import org.jetbrains.annotations.NotNull;

final class UniformArrayGroups implements ResultProvider {
  private final HeapInspection.InspectionResult[] groups;

  public UniformArrayGroups(@NotNull HeapSnapshot heap, ObjectNode objects, int minArraySize, @NotNull Icons icons) {
    if (heap == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (icons == null) throw new IllegalArgumentException("Parameter 4 must not be null");
    // Keys combine array kind, class and element value, so one class can produce several groups.
    Map<GroupKey, IntList> classToArray = new HashMap<>(1000, 1);
    // One Counter is reused for all arrays and reset before each one, so sums never carry over
    // from a previous array.
    Counter acc = new Counter();
    ProgressMonitor.NodeIterator iter = ProgressMonitor.getInstance().iterate(objects);
    while (iter.hasNext()) {
      int objectIndex = iter.next();
      if (!heap.isArrayLike(objectIndex)) continue;
      long length = heap.getElementCount(objectIndex);
      // With minArraySize 10, a 9-element array is skipped.
      if (length < minArraySize) continue;
      if (!heap.isWeakFlagged(objectIndex)) continue;
      int classId = heap.getClassId(objectIndex);
      GroupKey groupKey;
      if (heap.isPrimitiveArray(objectIndex)) {
        acc.set(0);
        heap.processValues(objectIndex, (v, i) -> acc.add(v), 0, 1);
        groupKey = new GroupKey(true, classId, acc.get());
      } else {
        // object arrays are grouped by whether the reference is null
        int ref0 = heap.referenceAt(objectIndex, 1);
        // Every non-null reference maps to the same key value 1, so those groups get no element
        // text in their label.
        groupKey = new GroupKey(false, classId, ref0 == 0 ? 0 : 1);
      }
      // A list is created for the first array of each key.
      IntList list = classToArray.computeIfAbsent(groupKey, unused -> new IntList(2));
      list.add(objectIndex);
    }

    List<HeapInspection.InspectionResult> groups = new ArrayList<>();
    for (Map.Entry<GroupKey, IntList> e : classToArray.entrySet())
    {
      GroupKey key = e.getKey();
      IntList list = e.getValue();
      long totalSize = 0;
      for (int i = 0; i < list.size(); i++) {
        int objectIndex = list.get(i);
        // The group size is the sum of the per-array estimates.
        totalSize += estimateSize(heap, objectIndex);
      }

      ClassInfo classInfo = heap.getClassInfo(key.classId);
      String classSignature = classInfo.getSignature();
      StyledText mb = new StyledText();
      mb.appendIcon(icons.headerIcon);
      mb.appendGap(Spacing.GAP_SMALL);
      mb.appendText(classSignature);
      if (key.isArray) {
        // Primitive groups format the key value using the class's element type character.
        char returnType = classInfo.getElementType();
        mb.append(" with all elements = ", TextStyles.PLAIN);
        mb.appendText(ValueFormatter.formatRaw(returnType, key.elementValue, true));
      } else if (key.elementValue == 0) {
        mb.append(" with all elements = ", TextStyles.PLAIN);
        mb.appendText("null");
      }

      SameElementArrayInspection.ArrayNode group = new SameElementArrayInspection.ArrayNode(mb, list.toArray(), totalSize, classInfo.getClassKey().getClassFile());
      groups.add(group);
    }
    // Group order follows HashMap iteration.
    this.groups = HeapInspection.InspectionResult.toArray(groups);
  }
  /**
   * Sizes an array as one element fewer than its length. With an element size of 4, a 100-element
   * primitive array gives (100 - 1) * 4 = 396. Object arrays use the heap's pointer size instead,
   * and the product is computed in long.
   */
  static long estimateSize(@NotNull HeapSnapshot heap, int objectIndex) {
    if (heap == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    int sizeOf;
    if (heap.isPrimitiveArray(objectIndex)) {
      char type = heap.getClassInfoOf(objectIndex).getElementType();
      sizeOf = heap.getTypeSignatures().getTypeSizeOf(type);
    } else {
      sizeOf = heap.getPointerSize();
    }
    return (heap.getElementCount(objectIndex) - 1L) * sizeOf;
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return groups;
  }

  /**
   * Equality uses all three fields, and hashCode combines the same three, keeping HashMap lookups
   * consistent.
   */
  private static final class GroupKey {
    final boolean isArray;
    final int classId;
    final long elementValue;

    private GroupKey(boolean isArray, int classId, long elementValue) {
      this.isArray = isArray;
      this.classId = classId;
      this.elementValue = elementValue;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GroupKey key = (GroupKey)o;
      if (classId != key.classId) return false;
      if (isArray != key.isArray) return false;
      return elementValue == key.elementValue;
    }

    @Override
    public int hashCode() {
      return MathUtil.hash(Boolean.hashCode(isArray), classId, Long.hashCode(elementValue));
    }
  }
}
