/*
 * A mutable holder for a hit area, a selected index (-1 when none) and a bounding rectangle that
 * extendBounds grows; null rectangles are skipped.
 */
package com.alvero.ak.ad.graph;

import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RegionTracker {

  @Nullable
  public Rectangle hitArea;

  public int selectedIndex = -1;

  @NotNull
  public Rectangle bounds = new Rectangle();

  public void extendBounds(@Nullable Rectangle r) {
    if (r != null) {
      bounds.add(r);
    }
  }

}
