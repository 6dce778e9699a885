/*
 * Walks the objects that the progress monitor yields for fromNode and collects, per class, the ids
 * of objects with enough referrers. It then turns each class list into a result group. The
 * constructor does all the work in two progress phases, 0 to 70 and 70 to 90. getResults just
 * returns the array built there.
 */
package com.alvero.ak.p.inspections;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Groups objects whose referrer count is at least minReferrerCount by class; each group becomes a
 * HighlyReferencedNode.
 */
final class ReferencedObjectsBuilder implements ResultProvider {
   private final HeapInspection.InspectionResult[] groups;

   public ReferencedObjectsBuilder(final HeapSnapshot memPart, ObjectNode fromNode, final int minReferrerCount, @NotNull final Icons icons) {
      final IntKeyedMap<IntList> map = new IntKeyedMap<>();
      ProgressMonitor monitor = ProgressMonitor.getInstance();
      monitor.setRange(0, 70);

      try {
         // The result is discarded; the call only runs under the first progress phase, before the
         // grouping pass.
         memPart.getReferrerCount(1);
      } finally {
         monitor.finish();
      }

      monitor.setRange(70, 90);

      try {
         ProgressMonitor.NodeIterator iter = monitor.iterate(fromNode);

         // group qualifying objects by their class
         while (iter.hasNext()) {
            int node = iter.next();
            // Class objects are skipped. With minReferrerCount 100, an object with 150 referrers
            // joins its class list and one with 99 does not.
            if (!memPart.isClassObject(node) && memPart.getReferrerCount(node) >= minReferrerCount) {
               IntList groupIds = CollectionUtils.getOrCreateValueAtDefault(map, memPart.getClassId(node));
               groupIds.add(node);
            }
         }
      } finally {
         monitor.finish();
      }

      // Each map entry is created right before an add, so every group has at least one id and the
      // array has one slot per class key.
      this.groups = new HeapInspection.InspectionResult[map.size()];
      map.forEachEntry(new IntObjectProcedure() {
         int groupIndex;

         public boolean addGroup(int classId, IntList list) {
            int[] ids = list.toArray();
            // Largest referrer count in the group, passed as the third result argument: counts 120
            // and 300 give 300.
            int maxSlot = 0;
            for (int nodeId : ids) {
               maxSlot = Math.max(maxSlot, memPart.getReferrerCount(nodeId));
            }

            ReferencedObjectsBuilder.this.groups[this.groupIndex++] = new HighlyReferencedInspection.HighlyReferencedNode(memPart.getClassInfo(classId).getClassKey().getClassFile(), ids, maxSlot, icons);
            return true;
         }

         @Override
         public boolean execute(int key, Object value) {
            return this.addGroup(key, (IntList)value);
         }
      });
   }

   @Override
   public HeapInspection.InspectionResult[] getResults() {
      return this.groups;
   }
}
