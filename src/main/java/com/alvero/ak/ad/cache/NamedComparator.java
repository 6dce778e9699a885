/*
 * Base for thread-row comparators that carry a display name, which the sort combo's renderer
 * shows.
 */
package com.alvero.ak.ad.cache;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

abstract class NamedComparator implements Comparator<ThreadRow> {

  @NotNull
  final String myName;

  public NamedComparator(@NotNull String name) {
    myName = name;
  }

}
