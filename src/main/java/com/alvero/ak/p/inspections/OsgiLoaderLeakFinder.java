/*
 * Finds OSGi bundle class loaders among the objects of a given filter and packs them into
 * inspection result groups, computed once in the constructor and returned as is by getResults.
 * Each object index of the filter is checked against the snapshot's precomputed set of leaked
 * loaders and, if asked, against its map of legitimate loaders. Portable Heap Dumps and runs that
 * find nothing both yield the shared EMPTY3 result.
 */
package com.alvero.ak.p.inspections;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.CodePointIndex;
import com.alvero.heap.stats.SizeCalculator;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.ArrayUtils;

final class OsgiLoaderLeakFinder implements ResultProvider {

  private final HeapInspection.InspectionResult[] resultNodes;

  /**
   * The flag decides whether a second group of legitimate, still reachable loaders is built next
   * to the leaked ones.
   */
  public OsgiLoaderLeakFinder(final ObjectNode filter, boolean appendReachableLegitimateOsgiClassLoaders) {
    HeapSnapshot memPart = filter.getMemPart();

    // A Portable Heap Dump gets the empty result without scanning, so getOsgiLoaders is never
    // asked for on such a snapshot.
    if (memPart.getDatabase().isPhd()) {
      resultNodes = HeapInspection.InspectionResult.EMPTY3;
    } else {
      CodePointIndex osgiLoaders = memPart.getOsgiLoaders();
      IntSet leakedLoaders = osgiLoaders.leakedLoaders;
      IndexMap legitimateLoaders = osgiLoaders.legitimateLoaders;

      IntList unreachableClassLoaders = new IntList();
      IntList reachableLegitimateClassLoaders = appendReachableLegitimateOsgiClassLoaders ? new IntList() : null;

      ProgressMonitor pr = ProgressMonitor.getInstance();
      // The scan is reported on a progress range of 0 to 80; finish in the finally block closes
      // the monitor even if iteration throws.
      pr.setRange(0, 80);
      try {
        ProgressMonitor.NodeIterator c = pr.iterate(filter);
        while (c.hasNext()) {
          int obj = c.next();
          // A loader found in the leaked set is never also counted as legitimate, because the else
          // branch is skipped for it.
          if (leakedLoaders.contains(obj)) {
            unreachableClassLoaders.add(obj);
          } else if (appendReachableLegitimateOsgiClassLoaders && legitimateLoaders.containsKey(obj)) {
            reachableLegitimateClassLoaders.add(obj);
          }
        }
      } finally {
        pr.finish();
      }

      // Nothing is built when no leaked loader was found and the legitimate group is either
      // disabled or empty.
      if (unreachableClassLoaders.isEmpty() && (!appendReachableLegitimateOsgiClassLoaders || reachableLegitimateClassLoaders.isEmpty())) {
        resultNodes = HeapInspection.InspectionResult.EMPTY3;
      } else {
        int[] leaks = unreachableClassLoaders.toArray();
        int[] legit = appendReachableLegitimateOsgiClassLoaders ? reachableLegitimateClassLoaders.toArray() : null;

        SizeCalculator sizeCalculator = memPart.getSizeCalculator();
        // When the legitimate group is disabled its slot holds null, and withoutNulls drops it
        // from the array.
        resultNodes = ArrayUtils.withoutNulls(new LeakedOsgiLoadersInspection.LoaderGroup[] {
          new LeakedOsgiLoadersInspection.LoaderGroup("Leaked OSGi bundle class loaders", leaks, sizeCalculator.sizeOfIds(leaks)),
          appendReachableLegitimateOsgiClassLoaders ? new LeakedOsgiLoadersInspection.LoaderGroup("Legitimate OSGi bundle class loaders", legit, sizeCalculator.sizeOfIds(legit)) {
            // The legitimate group reports a count of 0 while still holding its loaders and their
            // size.
            @Override
            public int getCount() {
              return 0;
            }
          } : null
        });
      }
    }
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return resultNodes;
  }
}
