/*
 * Sorts diff rows by the object-count delta stored in threadIndex; compare casts both arguments,
 * so other types throw ClassCastException.
 */
package com.alvero.ak.diff.view;

import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoComparator;
import com.alvero.util.MathUtil;

public final class CountDeltaComparator extends ObjectInfoComparator {
  @Override
  public int compareObjects(final ObjectInfo a, final ObjectInfo b) {
    return MathUtil.compare(a.threadIndex, b.threadIndex);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareObjects((ObjectInfo) o1, (ObjectInfo) o2);
  }
}
