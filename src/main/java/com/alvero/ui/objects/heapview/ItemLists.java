/*
 * Fills a child list with heap objects. Small lists get one NodeRef per object. Lists longer than
 * CHUNK_SIZE are sorted and split into ObjectRange entries, each labelled and carrying its summed
 * shallow size. addElements expands an array value and takes the range path only when every
 * element is a NodeRef.
 */
package com.alvero.ui.objects.heapview;

import com.alvero.ak.heapview.ObjectRange;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.ui.StyledText;
import com.alvero.util.ArrayUtils;
import com.alvero.util.MathUtil;

import java.util.ArrayList;

public final class ItemLists {
  /**
   * The threshold and the range size at once. A list of exactly 500 stays flat.
   */
  private static final int CHUNK_SIZE = 500;

  public static void addNodeRefs(ArrayList<Item> res, int[] refs) {
    for (int objIndex : refs) {
      // Edge -1 marks a plain object entry with no path edge.
      res.add(new NodeRef(objIndex, -1));
    }
  }

  public static void addSortedIds(ArrayList<Item> res, HeapSnapshot snapshot, int[] sorted) {
    if (sorted.length <= CHUNK_SIZE) {
      addNodeRefs(res, sorted);
    } else {
      // The list is sorted by class signature only if every id is a class object. Otherwise it
      // sorts by shallow size, largest first, because the lambda compares idx2 against idx1.
      boolean haveClasses = true;
      for (int idx : sorted) {
        if (!snapshot.isClassObject(idx)) {
          haveClasses = false;
          break;
        }
      }
      // The caller's array is reordered in place, and that same array is passed to every range.
      ArrayUtils.sort(sorted, haveClasses
          ? (idx1, idx2) -> {
        ClassInfo info1 = snapshot.getClassInfo(idx1);
        ClassInfo info2 = snapshot.getClassInfo(idx2);
        return info1.getSignature().compareToIgnoreCase(info2.getSignature());
      }
          : (idx1, idx2) -> MathUtil.compareLongs(snapshot.getShallowSizeRaw(idx2), snapshot.getShallowSizeRaw(idx1)));
      // Large lists are shown as ranges of CHUNK_SIZE objects each
      for (int i = 0; i < sorted.length / CHUNK_SIZE + 1; i++) {
        int from = i * CHUNK_SIZE;
        if (from >= sorted.length) break;
        int length = Math.min(CHUNK_SIZE, sorted.length - i * CHUNK_SIZE);
        long size = 0;
        for (int j = from; j < from + length; j++) {
          size += snapshot.getShallowSizeRaw(sorted[j]);
        }
        // The label is one-based while the numeric key is the zero-based offset, which
        // ItemComparator uses to order ranges.
        StyledText label = new StyledText("Objects from " + (from + 1) + " to " + (from + length));
        label.setNumericKey(from);
        ObjectRange range = new ObjectRange(label, sorted, from, length, size);
        res.add(range);
      }
    }
  }

  public static void addElements(ArrayList<Item> res, HeapSnapshot snapshot, ArrayValue array) {
    int size = array.size();
    boolean moreThanAllowed = size > CHUNK_SIZE;
    boolean allNodes = true;
    if (moreThanAllowed) {
      // Any single non-NodeRef element sends the array down the flat path.
      for (int i = array.size() - 1; i >= 0; i--) {
        if (!(array.getElement(i) instanceof NodeRef)) {
          allNodes = false;
          break;
        }
      }
    }
    boolean displayRangesSeparately = moreThanAllowed && allNodes;
    if (displayRangesSeparately) {
      int[] ids = new int[size];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = ((NodeRef) array.getElement(i)).getNodeId();
      }
      addSortedIds(res, snapshot, ids);
    } else {
      // On the flat path, elements are added in reverse index order.
      for (int i = array.size() - 1; i >= 0; i--) {
        res.add(array.getElement(i));
      }
    }
  }
}
