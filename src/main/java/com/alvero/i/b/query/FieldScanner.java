/*
 * Picks the objects in a marked set whose primitive fields of a given name all satisfy a
 * predicate. It iterates the input set and skips class objects and array-like entries. For each
 * remaining object it resolves the class and caches, per class, the indices of that class's
 * primitive fields with the name. Field values are read as raw bits from the snapshot and decoded
 * by type before they are tested. Objects that pass are marked in a new marker from the same
 * snapshot, and subclasses receive periodic progress through reportProgress.
 */
package com.alvero.i.b.query;

import com.alvero.ui.dialogs.FieldValueDialog.IndexIterator;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public abstract class FieldScanner {
  protected abstract void reportProgress(int done, int total);

  @NotNull
  public ObjectNode filterByField(@NotNull ObjectNode match, @NotNull String fieldName, @NotNull IndexIterator pred) {
    if (match == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (fieldName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (pred == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else {
      // Empty index lists are cached too, so a class without the field is looked up only once.
      IntKeyedMap<IntList> class2indices = new IntKeyedMap<>();
      HeapSnapshot heapSnapshot = match.getMemPart();
      ObjectNode retval = heapSnapshot.acquireMarker();
      int size = match.getCount();
      int i = 0;
      BitMarkerIterator it = match.iterator();
      while (true) {
        if (!it.advance()) {
          break;
        }
        // This runs before the increment, so reports arrive after 0, 10000, 20000 objects seen,
        // measured against the input count.
        if (i % 10000 == 0) {
          reportProgress(i, size);
        }
        i++;
        int idx = it.getMyValue();
        if (!heapSnapshot.isClassObject(idx) && !heapSnapshot.isArrayLike(idx)) {
          int classIdx = heapSnapshot.getClassId(idx);
          ClassInfo classInfo = heapSnapshot.getClassInfo(classIdx);
          IntList indices = class2indices.get(classIdx);
          if (indices == null) {
            IntList findFieldIndices = classInfo.findPrimitiveFieldIndices(fieldName);
            indices = findFieldIndices;
            class2indices.put(classIdx, findFieldIndices);
          }
          // Objects whose class has no field with this name are never marked.
          if (!indices.isEmpty()) {
            boolean accepted = true;
            int z = 0;
            while (z < indices.size()) {
              int fieldIndex = indices.get(z);
              long fieldValue = heapSnapshot.readPrimitiveAt(idx, fieldIndex);
              char type = classInfo.getPrimitiveFieldType(fieldIndex);
              // 'D' reinterprets all 64 bits as a double and 'F' the low 32 bits as a float. Every
              // other type code goes to acceptsLong unchanged, and the first rejection ends the
              // loop.
              if (type == 'D') {
                if (!pred.acceptsDouble(Double.longBitsToDouble(fieldValue))) {
                  accepted = false;
                  break;
                }
              } else if (type == 'F') {
                if (!pred.acceptsDouble(Float.intBitsToFloat((int) fieldValue))) {
                  accepted = false;
                  break;
                }
              } else if (!pred.acceptsLong(fieldValue)) {
                accepted = false;
                break;
              }
              z++;
            }
            if (accepted) {
              retval.mark(idx);
            }
          }
        }
      }
      if (retval != null) {
        return retval;
      }
      throw new IllegalStateException("Method must not return null");
    }
  }
}
