/*
 * Immutable pair of a start offset and an element count. Both defaults start at 0, with counts
 * read from settings (15 and 1000 by default).
 */
package com.alvero.ak.objects;

import com.alvero.util.Settings;

public final class ElementRange {
  public static final ElementRange SHOW_ELEMENTS_DEFAULT = new ElementRange(0, Settings.getInt("yjp.array.elements.to.show", 15));
  public static final ElementRange QUICK_INFO_DEFAULT = new ElementRange(0, Settings.getInt("yjp.array.elements.in.quick.info", 1000));
  public final long offset;
  public final int count;

  public ElementRange(long offset, int count) {
    this.offset = offset;
    this.count = count;
  }
}
