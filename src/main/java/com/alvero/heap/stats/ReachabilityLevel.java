/*
 * Lists four reachability levels for heap objects, each with a display title, a longer description
 * and an icon built from a theme color.
 */
package com.alvero.heap.stats;

import com.alvero.ui.ColorProvider;
import com.alvero.ui.laf.theme.Theme;

import javax.swing.Icon;

public enum ReachabilityLevel {
  STRONG("Strong reachable", "Objects reachable from GC roots via strong references", new ColorProvider(Theme.STRONG_REACHABLE_COLOR)),
  WEAK_OR_SOFT("Weak/soft reachable", "Objects reachable from GC roots via weak and/or soft references only", new ColorProvider(Theme.WEAK_REACHABLE_COLOR)),
  /**
   * Pending finalization and unreachable objects are built from the same theme color, so their
   * icons look alike and only the titles set them apart.
   */
  FINALIZER("Pending finalization", "Objects pending finalization (finalizer queue objects unreachable via strong references)", new ColorProvider(Theme.UNREACHABLE_COLOR)),
  UNREACHABLE("Unreachable objects", "Objects unreachable from GC roots, but not yet collected", new ColorProvider(Theme.UNREACHABLE_COLOR));

  public final String title;
  public final String description;
  public final Icon icon;

  ReachabilityLevel(String title, String description, Icon icon) {
    this.title = title;
    this.description = description;
    this.icon = icon;
  }
}
