/*
 * Orders ObjectInfo rows by their count field through MathUtil.compare; the raw compare casts both
 * arguments, so any other type throws ClassCastException.
 */
package com.alvero.ak.diff.view;

import com.alvero.ak.objects.ObjectInfo;
import com.alvero.util.MathUtil;

import java.util.Comparator;

public final class ClassIdComparator implements Comparator {
  public int compareCounts(final ObjectInfo a, final ObjectInfo b) {
    return MathUtil.compare(a.count, b.count);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareCounts((ObjectInfo) o1, (ObjectInfo) o2);
  }
}
