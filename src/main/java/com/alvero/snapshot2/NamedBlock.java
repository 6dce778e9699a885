/*
 * Holds a mutable name, pattern text and on/off switch for one block. The copy constructor takes
 * all three fields, so a copy can be edited apart from its original. equals and hashCode cover the
 * same three fields, so changing any of them changes the block's hash.
 */
package com.alvero.snapshot2;

import java.util.ArrayList;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A named, switchable block of filter patterns, one pattern per line.
 */
public final class NamedBlock {
  @NotNull
  private String name;
  @NotNull
  private String text;
  private boolean enabled;

  public NamedBlock(@NotNull String name, @NotNull String text, boolean enabled) {
    this.name = name;
    this.text = text;
    this.enabled = enabled;
  }

  /**
   * A new block starts with empty text and enabled.
   */
  public NamedBlock(@NotNull String name) {
    this(name, "", true);
  }

  public NamedBlock(@NotNull NamedBlock other) {
    this(other.name, other.text, other.enabled);
  }

  @NotNull
  public String getName() {
    return name;
  }

  public void setName(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public String getText() {
    return text;
  }

  public void setText(@NotNull String text) {
    this.text = text;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The non-empty lines of the text, trimmed.
   */
  @NotNull
  public String[] getLines() {
    ArrayList<String> result = new ArrayList<>();
    // Splits on '\n' only; trim then drops a trailing '\r' and surrounding spaces, and blank lines
    // are skipped, so empty text yields an empty array.
    for (String line : text.split("\n")) {
      String trimmed = line.trim();
      if (!trimmed.isEmpty()) {
        result.add(trimmed);
      }
    }
    return result.toArray(new String[0]);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof NamedBlock)) return false;
    NamedBlock that = (NamedBlock) o;
    return enabled == that.enabled && name.equals(that.name) && text.equals(that.text);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, text, enabled);
  }

  @Override
  public String toString() {
    return name;
  }
}
