package com.alvero.ui;

import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A numeric tree table column: for each row, calculate sets a value (and optionally a total that
 * it is a percent of); the cell shows the value right-aligned, its percent of the total and a bar
 * of that share.
 */
public abstract class ColumnCalculator<T> implements CellEditorFactory<T> {
  public enum FormatMode {
    /** The value as it is. */
    VALUE_AS_IS,
    /** The value holds tenths: 625 shows as 62.5. */
    DIVIDE_BY_10_0,
    /** Only the percent and the bar are shown. */
    HIDE_VALUE
  }

  private static final @NotNull Color BAR_COLOR = new ColorPair(new Color(0xC8, 0xDC, 0xF0), new Color(0x3C, 0x50, 0x64));

  /** Units longer than "ms" need a wider unit column when exported as text. */
  public boolean wideUnit;
  private final boolean totalOnly;
  private final @NotNull FormatMode mode;

  private boolean hasValue;
  private long value;
  private long total;
  private @Nullable String prefix;
  private @Nullable String suffix;
  private @Nullable String unit;
  private boolean barEnabled;
  private boolean showPercent = true;
  private @NotNull TextStyles style = TextStyles.PLAIN;
  private long refreshDelay;
  private final @NotNull Cell cell = new Cell();

  protected ColumnCalculator() {
    this(false, FormatMode.VALUE_AS_IS);
  }

  protected ColumnCalculator(@NotNull FormatMode mode) {
    this(false, mode);
  }

  /**
   * @param totalOnly the column shows the values alone, as totals with no percent or bar
   */
  protected ColumnCalculator(boolean totalOnly) {
    this(totalOnly, FormatMode.VALUE_AS_IS);
  }

  protected ColumnCalculator(boolean totalOnly, @NotNull FormatMode mode) {
    this.totalOnly = totalOnly;
    this.mode = mode;
  }

  /**
   * Sets the value of the element's cell with the setters below; an element left without a value
   * gets an empty cell.
   */
  protected abstract void calculate(@NotNull T element);

  public final void setElement(@NotNull T element) {
    hasValue = false;
    value = 0;
    // a value shown only as a percent (the CPU column) is itself a percent of 100
    total = mode == FormatMode.HIDE_VALUE ? 100 : -1;
    prefix = null;
    suffix = null;
    unit = null;
    barEnabled = true;
    style = TextStyles.PLAIN;
    refreshDelay = 0;
    calculate(element);
  }

  public final void setValue(long value) {
    this.value = value;
    hasValue = true;
  }

  /**
   * The raw value in units of ratio, for example nanoseconds with a ratio of 1000000 for ms.
   */
  public final void setValue(long value, long ratio) {
    setValue(ratio > 1 ? value / ratio : value);
  }

  /**
   * The count per second over the duration in seconds.
   */
  public final void setAverage(long count, long durationSeconds) {
    setValue(durationSeconds > 0 ? count / durationSeconds : count);
  }

  public final void clearValue() {
    hasValue = false;
  }

  /**
   * The value the percent and the bar are taken of.
   */
  public final void setTotal(long total) {
    this.total = total;
  }

  /**
   * The offset the value is measured against: the total its percent and bar are taken of.
   */
  public final void addOffset(long offset) {
    setTotal(offset);
  }

  public final void addPrefix(@NotNull String text) {
    prefix = prefix == null ? text : prefix + text;
  }

  public final void setSuffix(@Nullable String suffix) {
    this.suffix = suffix;
  }

  public final void setBarEnabled(boolean enabled) {
    barEnabled = enabled;
  }

  public final void setShowPercent(boolean show) {
    showPercent = show;
  }

  public final void setStyle(@NotNull TextStyles style) {
    this.style = style;
  }

  /**
   * The value is not final yet: the table showing it is repainted after the delay, which
   * calculates it again.
   */
  public final void refreshAfter(long delayMillis) {
    refreshDelay = delayMillis;
  }

  public final boolean hasValue() {
    return hasValue;
  }

  public final long getValue() {
    return value;
  }

  public final @NotNull String getValueText() {
    if (mode == FormatMode.HIDE_VALUE) return "";
    if (mode == FormatMode.DIVIDE_BY_10_0) return String.format("%,d.%d", value / 10, Math.abs(value % 10));
    return String.format("%,d", value);
  }

  public final @Nullable String getPrefix() {
    return prefix;
  }

  public final @Nullable String getSuffix() {
    return suffix;
  }

  public final boolean hasUnit() {
    return unit != null;
  }

  public final @NotNull String getUnit() {
    return unit != null ? unit : "";
  }

  public final boolean hasPercent() {
    return hasValue && !totalOnly && showPercent && total > 0;
  }

  public final @NotNull String getPercentText() {
    return hasPercent() ? (value * 100 / total) + " %" : "";
  }

  @Override
  public @NotNull Alignment getAlignment() {
    return Alignment.RIGHT;
  }

  @Override
  public @NotNull JComponent createComponent(@NotNull CellContext<? extends T> context) {
    setElement(context.value);
    if (refreshDelay > 0) {
      Timer timer = new Timer((int)refreshDelay, e -> {
        JTable table = (JTable)SwingUtilities.getAncestorOfClass(JTable.class, cell);
        if (table != null) table.repaint();
      });
      timer.setRepeats(false);
      timer.start();
    }
    return cell;
  }

  @Override
  public void collect(@NotNull CellContext<? extends T> context) {
    setElement(context.value);
  }

  /**
   * Paints the cell: the bar of the share in the background, the value text and the percent.
   */
  private final class Cell extends JComponent {
    Cell() {
      setFont(Fonts.getDefaultFont());
      setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 0, 2));
    }

    private @NotNull String text() {
      if (!hasValue) return "";
      StringBuilder sb = new StringBuilder();
      if (prefix != null) sb.append(prefix);
      sb.append(getValueText());
      if (suffix != null) sb.append(suffix);
      if (unit != null) sb.append(' ').append(unit);
      return sb.toString();
    }

    private @NotNull String percentText() {
      return hasPercent() ? " " + getPercentText() : "";
    }

    @Override
    public Dimension getPreferredSize() {
      FontMetrics fm = getFontMetrics(getFont());
      Insets in = getInsets();
      return new Dimension(in.left + in.right + fm.stringWidth(text() + percentText()), in.top + in.bottom + fm.getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
      Insets in = getInsets();
      int w = getWidth() - in.left - in.right;
      if (hasPercent() && barEnabled) {
        g.setColor(BAR_COLOR);
        g.fillRect(in.left, getHeight() - 3, (int)(w * Math.min(1.0, (double)value / total)), 2);
      }
      if (!hasValue) return;
      ((java.awt.Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setFont(getFont().deriveFont(style.styleFlags & (java.awt.Font.BOLD | java.awt.Font.ITALIC)));
      FontMetrics fm = g.getFontMetrics();
      String text = text();
      String percent = percentText();
      int baseline = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
      int x = in.left + w - fm.stringWidth(text + percent);
      g.setColor(style.getColor() != null ? style.getColor() : getForeground());
      g.drawString(text, x, baseline);
      if (!percent.isEmpty()) {
        g.setColor(TextStyles.SECONDARY.getColor());
        g.drawString(percent, x + fm.stringWidth(text), baseline);
      }
    }
  }
}
