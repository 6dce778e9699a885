package com.alvero.ui;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sequence of parts: strings with their styles, gaps (Spacing) and icons. Components such as
 * TextBuilder and TextLabel show it.
 */
public class StyledText implements TextOutput {
  private final @NotNull ArrayList<Object> parts = new ArrayList<>();
  private final @NotNull ArrayList<TextStyles> styles = new ArrayList<>();
  /** Orders group labels (heap views) by number instead of by text, when set. */
  private @Nullable Integer numericKey;

  public StyledText() {
  }

  public StyledText(@NotNull String text) {
    appendText(text);
  }

  @Override
  public @NotNull StyledText appendText(@NotNull String text) {
    return append(text, TextStyles.PLAIN);
  }

  @Override
  public @NotNull StyledText append(@NotNull String text, @NotNull TextStyles style) {
    if (!text.isEmpty()) add(text, style);
    return this;
  }

  public @NotNull StyledText append(@NotNull String text) {
    return appendText(text);
  }

  public @NotNull StyledText append(@NotNull Spacing gap) {
    return appendGap(gap);
  }

  public @NotNull StyledText append(@Nullable Icon icon) {
    return appendIcon(icon);
  }

  @Override
  public @NotNull StyledText appendGap(@NotNull Spacing gap) {
    add(gap, null);
    return this;
  }

  @Override
  public @NotNull StyledText appendIcon(@Nullable Icon icon) {
    if (icon != null) add(icon, null);
    return this;
  }

  /**
   * Appends every part of other, keeping their styles.
   */
  public @NotNull StyledText append(@NotNull StyledText other) {
    for (int i = 0; i < other.size(); i++) add(other.getPart(i), other.getStyle(i));
    return this;
  }

  private void add(@NotNull Object part, @Nullable TextStyles style) {
    parts.add(part);
    styles.add(style);
  }

  public int size() {
    return parts.size();
  }

  public @NotNull Object getPart(int index) {
    return parts.get(index);
  }

  /**
   * The style of a text part; null for gaps and icons.
   */
  public @Nullable TextStyles getStyle(int index) {
    return styles.get(index);
  }

  /**
   * Replaces the style of the last part, if there is one.
   */
  void setLastStyle(@NotNull TextStyles style) {
    if (!styles.isEmpty()) styles.set(styles.size() - 1, style);
  }

  public boolean isEmpty() {
    return parts.isEmpty();
  }

  public void reset() {
    parts.clear();
    styles.clear();
  }

  /**
   * The text parts joined; each gap reads as one space and icons are left out.
   */
  public @NotNull String getText() {
    StringBuilder sb = new StringBuilder();
    for (Object part : parts) {
      if (part instanceof Spacing) sb.append(' ');
      else if (!(part instanceof Icon)) sb.append(part);
    }
    return sb.toString();
  }

  public @NotNull String getLabel() {
    return getText();
  }

  public @Nullable Integer getNumericKey() {
    return numericKey;
  }

  public void setNumericKey(int numericKey) {
    this.numericKey = numericKey;
  }

  /**
   * Appends every part to the output, keeping their styles.
   */
  public void appendTo(@NotNull TextOutput out) {
    for (int i = 0; i < size(); i++) {
      Object part = parts.get(i);
      if (part instanceof Spacing) out.appendGap((Spacing)part);
      else if (part instanceof Icon) out.appendIcon((Icon)part);
      else out.append(part.toString(), styles.get(i) != null ? styles.get(i) : TextStyles.PLAIN);
    }
  }

  @Override
  public String toString() {
    return getText();
  }
}
