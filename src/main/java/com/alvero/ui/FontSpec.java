package com.alvero.ui;

import org.jetbrains.annotations.NotNull;

/**
 * A change to apply to a base font: a size step and whether to force or clear bold and italic.
 */
public final class FontSpec {
  public static final @NotNull FontSpec NORMAL = new FontSpec();
  public static final @NotNull FontSpec SMALL = new FontSpec(-1, 0, 0);

  private final int sizeDelta;
  /** 1 forces the style on, -1 forces it off, 0 keeps the base font's. */
  private final int bold;
  private final int italic;

  public FontSpec() {
    this(0, 0, 0);
  }

  private FontSpec(int sizeDelta, int bold, int italic) {
    this.sizeDelta = sizeDelta;
    this.bold = bold;
    this.italic = italic;
  }

  public @NotNull FontSpec withSizeIncrease(int points) {
    return new FontSpec(sizeDelta + points, bold, italic);
  }

  public int sizeDelta() {
    return sizeDelta;
  }

  public boolean isBold() {
    return bold > 0;
  }

  public boolean isPlain() {
    return bold < 0;
  }

  public boolean isItalic() {
    return italic > 0;
  }

  public boolean isNotItalic() {
    return italic < 0;
  }
}
