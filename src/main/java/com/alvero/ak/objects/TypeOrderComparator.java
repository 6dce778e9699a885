/*
 * Orders tree rows first by the kind of payload, then within a kind by a key suited to it.
 * ObjectInfo arguments are unwrapped to their payload before comparing, and plain payloads are
 * compared as they are. typeRank gives each supported type a fixed rank, with gaps at 2, 8 and 9,
 * and lower ranks sort first. An unsupported type makes typeRank throw UnexpectedTypeException.
 * Most kinds compare names without regard to case; age ranges compare by maxMillis, and NamedItems
 * all compare equal.
 */
package com.alvero.ak.objects;

import com.alvero.obfuscator.ClassRef;
import com.alvero.heap.stats.AgeRange;
import com.alvero.heap.stats.AppDomain;
import com.alvero.heap.stats.ChainNode;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.MemPackage;
import com.alvero.heap.stats.PathEntry;
import com.alvero.heap.stats.WebApp;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;

import java.util.Comparator;

public final class TypeOrderComparator implements Comparator<Object> {
  /**
   * Checks run in order, so an object matching more than one type gets the first matching rank.
   */
  private static int typeRank(final Object o) {
    if (o instanceof MemPackage) {
      return 1;
    }
    if (o instanceof ClassKey) {
      return 3;
    }
    if (o instanceof HeapClass) {
      return 4;
    }
    if (o instanceof PathEntry) {
      return 5;
    }
    if (o instanceof AgeRange) {
      return 6;
    }
    if (o instanceof ClassRef) {
      return 7;
    }
    if (o instanceof NamedItem) {
      return 10;
    }
    if (o instanceof WebApp) {
      return 11;
    }
    if (o instanceof AppDomain) {
      return 12;
    }
    if (o instanceof ChainNode) {
      return 13;
    }
    throw new UnexpectedTypeException(o);
  }

  @Override
  public int compare(Object obj1, Object obj2) {
    final Object o1 = obj1 instanceof ObjectInfo ? ((ObjectInfo)obj1).payload : obj1;
    final Object o2 = obj2 instanceof ObjectInfo ? ((ObjectInfo)obj2).payload : obj2;
    final int t1 = typeRank(o1);
    final int t2 = typeRank(o2);
    if (t1 != t2) {
      // Ranks are small, so the difference cannot overflow; MemPackage (1) against HeapClass (4)
      // gives -3.
      return t1 - t2;
    }
    if (t1 == 1) {
      return ((MemPackage)o1).getDisplayName().compareToIgnoreCase(((MemPackage)o2).getDisplayName());
    }
    if (t1 == 3) {
      return ((ClassKey)o1).getClassFile().getFullName().compareToIgnoreCase(((ClassKey)o2).getClassFile().getFullName());
    }
    if (t1 == 4) {
      final HeapClass c1 = (HeapClass)o1;
      final HeapClass c2 = (HeapClass)o2;
      final int nameId1 = c1.getClassId();
      final int nameId2 = c2.getClassId();
      // Two classes with id 0 compare equal; if only one id is 0, the loader and sort-key
      // comparison still runs.
      if (nameId1 == 0 && nameId2 == 0) {
        return 0;
      }
      final int loaderCompare = c1.getLoaderName().compareToIgnoreCase(c2.getLoaderName());
      if (loaderCompare != 0) {
        return loaderCompare;
      }
      // Both sort keys are built with the first class's snapshot.
      final HeapSnapshot heap = c1.snapshot;
      return c1.getClassObject().getSortKey(heap, nameId1).compareTo(c2.getClassObject().getSortKey(heap, nameId2));
    }
    if (t1 == 5) {
      final int fileCompare = ((PathEntry)o1).getFileName().compareToIgnoreCase(((PathEntry)o2).getFileName());
      if (fileCompare != 0) {
        return fileCompare;
      }
      return ((PathEntry)o1).getPath().compareToIgnoreCase(((PathEntry)o2).getPath());
    }
    if (t1 == 6) {
      final AgeRange range1 = (AgeRange)o1;
      final AgeRange range2 = (AgeRange)o2;
      return MathUtil.compare(range1.maxMillis, range2.maxMillis);
    }
    if (t1 == 7) {
      return ((ClassRef)o1).getFullName().compareToIgnoreCase(((ClassRef)o2).getFullName());
    }
    if (t1 == 10) {
      // All NamedItems are equal here, so a stable sort keeps their input order.
      return 0;
    }
    if (t1 == 11) {
      return ((WebApp)o1).myName.compareToIgnoreCase(((WebApp)o2).myName);
    }
    if (t1 == 12) {
      return ((AppDomain)o1).getName().compareToIgnoreCase(((AppDomain)o2).getName());
    }
    if (t1 == 13) {
      final ChainNode node1 = (ChainNode)o1;
      final ChainNode node2 = (ChainNode)o2;
      return node1.getOwner().getClassFile().getFullName().compareToIgnoreCase(node2.getOwner().getClassFile().getFullName());
    }
    // Every rank that typeRank returns has a branch above, so this is reached only if the two fall
    // out of step.
    throw new IllegalArgumentException("obj1=" + o1 + "\nobj2=" + o2 + "\no1=" + o1 + "\no2=" + o2);
  }
}
