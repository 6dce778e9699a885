package com.alvero.ak.diff.view;

import com.alvero.ak.objects.ObjectInfo;
import com.alvero.util.MathUtil;

import java.util.Comparator;

class RetainedSizeComparator implements  Comparator {
  public int compareRetained(ObjectInfo o1, ObjectInfo o2) {
    // Orders by the retainedSize field, the same value RetainedSizeCell shows, so the sort matches the
    // display.
    return MathUtil.compareLong(o1.retainedSize, o2.retainedSize);
  }

  @Override
  public int compare( Object o1, Object o2) {
    // Both arguments must be ObjectInfo, or the cast throws.
    return compareRetained(( ObjectInfo)o1, ( ObjectInfo)o2);
  }
}
