/*
 * Orders ObjectInfo rows by totalSize using MathUtil.compareLong, matching the value
 * ShallowSizeCell shows.
 */
package com.alvero.ak.diff.view;

import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoComparator;
import com.alvero.util.MathUtil;

public final class ShallowSizeComparator extends ObjectInfoComparator {
  @Override
  public int compareObjects(ObjectInfo obj1, ObjectInfo obj2) {
    return MathUtil.compareLong(obj1.totalSize, obj2.totalSize);
  }
}
