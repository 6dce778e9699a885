package com.alvero.ui;

import org.jetbrains.annotations.Nullable;

/**
 * A filter field over the rows of a method list: a row passes when the text of its key matches.
 */
public final class FilterChooser extends FilterField {
  public boolean accepts(@Nullable Object key) {
    return matches(key);
  }
}
