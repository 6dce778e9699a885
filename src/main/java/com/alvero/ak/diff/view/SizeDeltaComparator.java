package com.alvero.ak.diff.view;

import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoComparator;
import com.alvero.util.MathUtil;

/**
 * Orders rows by the size delta in sizeDelta. compareLong is used because size deltas are
 * long.
 */
public final class SizeDeltaComparator extends ObjectInfoComparator {
  @Override
  public int compareObjects(final ObjectInfo a, final ObjectInfo b) {
    return MathUtil.compareLong(a.sizeDelta, b.sizeDelta);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareObjects((ObjectInfo) o1, (ObjectInfo) o2);
  }
}
