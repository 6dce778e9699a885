/*
 * Raw Comparator that casts both arguments to ObjectInfo and delegates to compareObjects, so
 * arguments of any other type fail the cast.
 */
package com.alvero.ak.objects;

import java.util.Comparator;

public abstract class ObjectInfoComparator implements Comparator {
  public abstract int compareObjects(ObjectInfo o1, ObjectInfo o2);

  @Override
  public int compare(Object o1, Object o2) {
    return compareObjects((ObjectInfo)o1, (ObjectInfo)o2);
  }
}
