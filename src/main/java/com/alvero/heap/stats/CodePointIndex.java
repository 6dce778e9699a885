package com.alvero.heap.stats;

import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntSet;
import com.alvero.snapshot2.BitMarkerIterator;

import org.jetbrains.annotations.NotNull;

/**
 * The OSGi bundle class loaders of a snapshot. A loader whose bundle wiring has been disposed is
 * leaked; the others are legitimate and map to their class.
 */
public final class CodePointIndex {
  private static final String[] LOADER_CLASSES = {
    "org.apache.felix.framework.BundleWiringImpl$BundleClassLoader",
    "org.eclipse.osgi.internal.loader.ModuleClassLoader",
    "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
  };

  @NotNull
  public final IntSet leakedLoaders = new IntSet();
  @NotNull
  public final IndexMap legitimateLoaders = new IndexMap();

  CodePointIndex(@NotNull HeapSnapshot snapshot) {
    for (String loaderClass : LOADER_CLASSES) {
      int classId = snapshot.findClassId(loaderClass);
      if (classId == 0) {
        continue;
      }
      try (ObjectNode loaders = DominatorMarks.selectMatching(snapshot.getObjectsSet(), true, classId)) {
        for (BitMarkerIterator it = loaders.iterator(); it.advance(); ) {
          int loader = it.getMyValue();
          if (isDisposed(snapshot, loader)) {
            leakedLoaders.add(loader);
          } else {
            legitimateLoaders.put(loader, snapshot.getClassId(loader));
          }
        }
      }
    }
  }

  /**
   * Whether the loader's wiring or generation says it was disposed or closed.
   */
  private static boolean isDisposed(@NotNull HeapSnapshot snapshot, int loader) {
    ClassInfo loaderClass = snapshot.getClassInfoOf(loader);
    int wiringField = loaderClass.indexOfInstanceFieldAny("m_wiring", "generation");
    if (wiringField < 0) {
      return false;
    }
    int wiring = snapshot.referenceAt(loader, 1 + wiringField);
    if (wiring == 0) {
      return true;
    }
    int disposedField = snapshot.getClassInfoOf(wiring).indexOfPrimitiveFieldAny("m_isDisposed", "isClosed", "closed");
    return disposedField >= 0 && snapshot.readPrimitiveAt(wiring, disposedField) != 0;
  }
}
