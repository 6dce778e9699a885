/*
 * Fills in appPath for known domains by scanning every snapshot object of class
 * System.Web.HttpRuntime. For each one it reads the _appDomainId string and, for the domain whose
 * name matches, the _appDomainAppPath string.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.convert.SnapshotUtils;

import java.util.Set;

class AppDomainPaths
{
  public static void resolveAppPaths(HeapSnapshot snapshot, Set<AppDomain> appDomains)
  {
    int httpRuntimeClassId = snapshot.findClassId("System.Web.HttpRuntime");
    // A zero class id is treated as the class not being present, so there is nothing to resolve.
    if (httpRuntimeClassId == 0) {
      return;
    }
    BitMarkerIterator it = DominatorMarks.selectMatching(snapshot.getObjectsSet(), true, httpRuntimeClassId).iterator();
    while (it.advance()) {
      // A failure while reading one object is caught and ignored, so the remaining runtime objects
      // are still processed.
      try
      {
        int httpRuntimeId = it.getMyValue();
        String domainId = SnapshotUtils.readStringField(snapshot, httpRuntimeId, "_appDomainId", null, true);
        if (domainId == null) {
          continue;
        }
        // Linear scan in which the first domain with a matching name takes the path.
        for (AppDomain appDomain : appDomains) {
          if (appDomain.getName().equals(domainId))
          {
            appDomain.appPath = SnapshotUtils.readStringField(snapshot, httpRuntimeId, "_appDomainAppPath", null, true);
            break;
          }
        }
      }
      catch (Exception e) {}
    }
  }
}
