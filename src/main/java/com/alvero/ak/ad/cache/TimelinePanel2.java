/*
 * Paints the slots of a TimelineIndex as bars stacked by depth, with depth 0 in the bottom row;
 * each row is a label band above a bar. Hovering the mouse selects a slot. Each paint finds the
 * first slot touching the clip and asks the model to lay out labels for the clip's pixel range. It
 * then paints bars, connector arrows and the selected bar, and finally label texts on top.
 * Selection listeners hear each change, and a model update clears the selection.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.KeyBindings;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.alarms.ColorPolicy;
import com.alvero.ak.alarms.IconColors;
import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.CachedInt;
import com.alvero.ak.ad.model.Axis;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TimelinePanel2 extends JComponent {
  @NotNull private final ArrayList<SelectionListener> listeners = new ArrayList<>(2);
  @NotNull final RowHeight rowHeight = new RowHeight();
  @NotNull private final LabelHeight labelHeight = new LabelHeight();
  @NotNull final TimelineIndex model;
  /**
   * Supplies the preferred width.
   */
  @NotNull private final Axis sizes;
  /**
   * Gives the colors for each slot's table.
   */
  @NotNull private final ColorPolicy nodeRenderer;

  @Nullable private Selection selection;

  public TimelinePanel2(@NotNull FilteredObjectSet filteredSet, @NotNull TimelineIndex model) {
    this.model = model;

    this.sizes = filteredSet.budget;
    nodeRenderer = filteredSet.visibility;

    // The selection holds a model row index, so it is cleared when the model updates.
    this.model.addListener(new TimelineIndex.Listener() {
      @Override
      protected void onUpdate() {
        setSelection(null);
        invalidate();
      }
    });

    KeyBindings.install(this);

    MouseHandler mouseHandler = new MouseHandler();
    addMouseListener(mouseHandler);
    addMouseMotionListener(mouseHandler);
    enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);

    updateUI();
  }

  @Override
  public void updateUI() {
    // Both cached heights come from the label font's metrics, so they are recomputed whenever the
    // UI is reinstalled.
    super.updateUI();
    rowHeight.invalidate();
    labelHeight.invalidate();
  }

  public final void clearSelection() {
    setSelection(null);
  }

  final void addListener(@NotNull SelectionListener listener) {
    listeners.add(listener);
  }

  @Nullable
  public Selection getSelection() {
    return this.selection;
  }

  private void setSelection(@Nullable Selection newSelection) {
    // Equality includes the pointer coordinates, so each mouse move inside the same slot still
    // counts as a change, notifying listeners and repainting; only an identical selection, or null
    // twice, is ignored.
    if (Objects.equals(this.selection, newSelection)) {
      return;
    }
    this.selection = newSelection;
    for (SelectionListener listener : listeners) {
      listener.selectionChanged(newSelection);
    }
    repaint();
  }

  /**
   * Among slots whose table has a frame column, picks the one whose start is nearest x; the <=
   * lets a later slot win ties. Returns -1 when none qualifies.
   */
  final int findClosestRow(int x) {
    if (x < 0) {
      Assertions.fail();
    }
    int rows = model.size();
    int selectedRow = -1;
    long minDistance = Long.MAX_VALUE;

    for (int i = 0; i < rows; i++) {
      Slot slot = model.getEntry(i);
      if (slot.store.frameColumn == null) {
        continue;
      }
      long distance = Math.abs(x - slot.startX);
      if (distance <= minDistance) {
        minDistance = distance;
        selectedRow = i;
      }
    }
    return selectedRow;
  }

  private int rowAt(int x, int y) {
    if (x < 0) {
      Assertions.fail();
    }
    if (y < 0) {
      Assertions.fail();
    }
    // Turns y into a depth counted from the top: with maxDepth 3, row height 30 and gap 4, y 40
    // gives 40 / 34 = 1 and depth 3 - 1 - 1 = 1. The gap below a row counts as part of that row.
    y = model.getMaxDepth() - y / (rowHeight.value() + Theme.getMetrics().rowGap) - 1;
    int rows = model.size();
    int selectedRow = -1;
    int minDistance = Integer.MAX_VALUE;
    for (int i = 0; i < rows; i++) {
      Slot slot = model.getEntry(i);
      if (slot.depth != y) {
        continue;
      }
      // A slot containing x is returned at once; otherwise a slot at that depth whose nearer end
      // is under 3 pixels away is kept, the closest winning.
      if (slot.startX <= x && x <= slot.endX) {
        return i;
      }
      int distanceToClosestEnd = Math.min(Math.abs(x - slot.startX), Math.abs(x - slot.endX));
      if (distanceToClosestEnd < 3 && distanceToClosestEnd < minDistance) {
        minDistance = distanceToClosestEnd;
        selectedRow = i;
      }
    }
    return selectedRow;
  }

  private int rowY(int depth) {
    // Depth maxDepth - 1 sits at y 0 and depth 0 is the bottom row.
    return (model.getMaxDepth() - depth - 1) * (rowHeight.value() + Theme.getMetrics().rowGap);
  }

  @Override
  public Dimension getPreferredSize() {
    int height = model.getMaxDepth();
    if (height <=0) {
      return new Dimension(0, 0);
    }
    // Covers maxDepth rows plus the gaps between them: maxDepth 3, row height 30 and gap 4 give
    // 98.
    return new Dimension(sizes.getSize(), height * rowHeight.value() + (height - 1) * Theme.getMetrics().rowGap);
  }

  @Nullable
  private Color getBackgroundColor() {
    return SwingUtils.findOpaqueBackground(this);
  }

  @Override
  protected void paintComponent(@NotNull Graphics graphics) {
    PainterGraphics painterGraphics = new PainterGraphics(graphics);
    Rectangle clip = painterGraphics.getClipBounds();
    paintBackground(painterGraphics, clip);
    paintContent(painterGraphics, clip);
  }

  private void paintBackground(@NotNull Graphics2D g, @NotNull Rectangle clip) {
    if (isOpaque()) {
      g.setColor(getBackgroundColor());
      g.fillRect(clip.x, clip.y, clip.width, clip.height);
    }
  }

  /**
   * Returns the first slot whose bar or label reaches into the clip, or -1. The scan stops at the
   * first slot starting past the clip, so slots are expected in ascending startX order.
   */
  private int findFirstVisible(@NotNull Rectangle clip) {
    int rowCount = model.size();
    int lastPixel = clip.x + clip.width;
    for (int i = 0; i < rowCount; i++) {
      Slot slot = model.getEntry(i);
      int startX = slot.startX;
      if (startX > lastPixel) {
        return -1;
      }
      if (slot.getExtent() < clip.x) {
        continue;
      }
      return i;
    }
    return -1;
  }

  /**
   * With an upper color, paints a strip of upperBarHeight in it and the rest in the lower color,
   * which must then be set; otherwise the whole area takes the lower color.
   */
  private void paintRowBackground(@NotNull PainterGraphics g, @NotNull IconColors colors, int startX, int top, int width, int height) {
    if (colors.upperColor != null) {
      int barHeight = Theme.getMetrics().upperBarHeight;
      g.setColor(colors.upperColor);
      g.fillRect(startX, top, width, barHeight);

      if (colors.lowerColor == null) {
        Assertions.fail();
      }
      g.setColor(colors.lowerColor);
      g.fillRect(startX, top + barHeight, width, height - barHeight);
    } else {
      g.setColor(colors.lowerColor);
      g.fillRect(startX, top, width, height);
    }
  }

  /**
   * @return the selected row, or -1 if nothing is selected
   */
  private int paintRows(@NotNull PainterGraphics g, @NotNull Rectangle clip, int firstVisible) {
    if (firstVisible < 0) {
      Assertions.fail();
    }
    Theme.Metrics theme = Theme.getMetrics();
    int rowSize = theme.barHeight;
    int labelHeight = this.labelHeight.value();
    int lastPixel = clip.x + clip.width - 1;
    int selectedRow = selection != null ? selection.row : -1;
    int rowCount = model.size();
    for (int rowIdx = firstVisible; rowIdx < rowCount; rowIdx++) {
      Slot slot = model.getEntry(rowIdx);
      int startX = slot.startX;
      if (startX > lastPixel) {
        break;
      }
      // Bar ends are inclusive: startX 10 and endX 19 give width 10.
      int width = slot.endX - startX + 1;
      int top = rowY(slot.depth) + labelHeight;

      paintRowBackground(g, nodeRenderer.getColor(slot.store), startX, top, width, rowSize);

      // Arrows are drawn only for labelled slots above depth 0.
      if (slot.depth <= 0 || slot.getDescription() == null) {
        continue;
      }

      Object saveAntiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(theme.arrowColor);
        // The shaft runs from just below this bar, through the gap, to near the bottom of the
        // lower row's label band; two 3-pixel diagonals form an upward head.
        top += rowSize;
        int arrowTop = top + theme.arrowInsets.top;
        g.drawLine(startX, top + theme.rowGap + labelHeight - theme.arrowInsets.bottom - 1, startX, arrowTop);
        g.drawLine(startX - 3, arrowTop + 3, startX, arrowTop);
        g.drawLine(startX + 3, arrowTop + 3, startX, arrowTop);
      } finally {
        // Restored in finally so everything painted afterwards uses the original hint.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveAntiAliasing);
      }
    }


    Color color = getBackgroundColor();
    g.setColor(color);
    // Strips of background color 2 pixels wide on both sides of each labelled bar keep
    // neighbouring bars visually apart.
    for (int rowIdx = firstVisible; rowIdx < rowCount; rowIdx++) {
      Slot slot = model.getEntry(rowIdx);
      int startX = slot.startX;
      if (startX > lastPixel) {
        break;
      }
      if (slot.getDescription() == null) {
        continue;
      }
      int left = startX;
      int top = rowY(slot.depth) + labelHeight;
      g.fillRect(left - 2, top, 2, theme.barHeight);
      g.fillRect(slot.endX + 1, top, 2, theme.barHeight);
    }

    // The selected bar is painted last, grown by selectionInsets, then its sides are masked the
    // same way.
    if (selectedRow != -1) {
      Insets insets = theme.selectionInsets;
      Slot slot = model.getEntry(selectedRow);
      int left = slot.startX - insets.left;
      int width = slot.endX + insets.right - left + 1;
      int top = rowY(slot.depth) + labelHeight - insets.top;
      int height = rowSize + insets.top + insets.bottom;

      IconColors colors = nodeRenderer.getColor(slot.store);
      paintRowBackground(g, colors, left, top, width, height);

      // mask border
      g.setColor(getBackgroundColor());
      g.fillRect(left - 2, top, 2, height);
      g.fillRect(left + width - 1 + 1, top, 2, height);
    }
    return selectedRow;
  }

  private void paintLabels(@NotNull PainterGraphics g, @NotNull Rectangle clip, int firstVisible, int selectedRow) {
    Theme.Metrics theme = Theme.getMetrics();

    Font font = Theme.fonts.labelFont;
    g.setFont(font);
    FontMetrics fm = getFontMetrics(font);
    int textHeight = fm.getHeight();
    int halfWidth = textHeight / 2;
    int ascent = fm.getAscent();
    Color backgroundColor = getBackgroundColor();
    if (backgroundColor == null) {
      Assertions.fail();
    }
    // Label boxes use the background color at alpha 150 of 255, so whatever lies beneath shows
    // through.
    Color labelBackground = new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), 150);
    int rowCount = model.size();
    int lastPixel = clip.x + clip.width - 1;
    for (int rowIdx = firstVisible; rowIdx < rowCount; rowIdx++) {
      Slot slot = model.getEntry(rowIdx);
      int startX = slot.startX;
      if (startX > lastPixel) {
        break;
      }

      String description = slot.getDescription();
      if (description == null) {
        continue;
      }
      int rowTop = rowY(slot.depth);

      // translucent background
      int top = rowTop + theme.labelInsets.top;
      int left = startX + theme.labelInsets.left - 1;
      g.setColor(labelBackground);
      // Spans from one pixel before the text start to layoutEnd minus the right inset, covering
      // name, gap and description as measured by Slot.layout plus one pixel on each side.
      int width = slot.layoutEnd - left - theme.labelInsets.right + 1;
      if (rowIdx != selectedRow) {
        g.fillRect(left, top, width, textHeight);
      } else {
        int height = textHeight - theme.selectionInsets.bottom;
        g.fillRect(left, top, width, height);
      }

      // arrow
      g.setColor(theme.arrowColor);
      // A short tick of halfWidth - 3 pixels rises at the slot's start from the bottom of the
      // label band, with a 2-pixel stroke to the right at its top.
      int arrowBottom = (rowTop + labelHeight.value() - theme.arrowInsets.bottom) - 1;
      int arrowTop = arrowBottom - halfWidth + 3;
      g.drawLine(startX, arrowTop, startX, arrowBottom);
      g.drawLine(startX, arrowTop, startX + 2, arrowTop);

      // frame description
      g.setColor(theme.getTextColor());
      left = startX + theme.labelInsets.left;
      // Duration first; the description starts nameWidth plus labelGap further right, the spacing
      // Slot.layout measured, with the baseline at top plus ascent.
      KeyBindings.drawString(this, g, slot.getName(), -1, left, top + ascent);
      KeyBindings.drawString(this, g, description, -1, left + slot.nameWidth + theme.labelGap, top + ascent);

    }
  }

  private void paintContent(@NotNull PainterGraphics g, @NotNull Rectangle clip) {
    int firstVisible = findFirstVisible(clip);
    if (firstVisible == -1) {
      return;
    }
    // Layout must precede painting so slots have descriptions; labels follow rows so text stays
    // above bars and arrows.
    model.layout(this, clip.x, clip.x + clip.width - 1);
    int selectedRow = paintRows(g, clip, firstVisible);
    paintLabels(g, clip, firstVisible, selectedRow);
  }

  /**
   * Model row index of the hovered slot plus the pointer position that chose it; hashCode uses
   * only the row, which is consistent with equals.
   */
  static class Selection {
    final int row;
    final int pointX;
    final int pointY;

    Selection(int row, int x, int y) {
      if (row < 0) {
        Assertions.fail();
      }
      this.row = row;
      pointX = x;
      pointY = y;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;
      Selection selection = (Selection)obj;
      return row == selection.row && pointX == selection.pointX && pointY == selection.pointY;
    }

    @Override
    public int hashCode() {
      return row;
    }
  }

  interface SelectionListener {
    void selectionChanged(@Nullable Selection selection);
  }

  /**
   * Entering or moving selects the slot under the pointer, leaving clears the selection, and a
   * press only requests focus.
   */
  private final class MouseHandler extends MouseAdapter {
    private void selectAt(@NotNull MouseEvent e) {
      int x = e.getX();
      int y = e.getY();
      int row = rowAt(x, y);
      if (row != -1) {
        setSelection(new Selection(row, x, y));
      } else {
        setSelection(null);
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      SwingUtils.requestFocus(TimelinePanel2.this);
    }

    @Override
    public void mouseEntered(@NotNull MouseEvent e) {
      selectAt(e);
    }

    @Override
    public void mouseExited(@NotNull MouseEvent e) {
      setSelection(null);
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent e) {
      selectAt(e);
    }
  }

  /**
   * A full row is the label band plus the bar; rowY and rowAt add the gaps separately.
   */
  private final class RowHeight extends CachedInt {
    @Override
    protected int compute() {
      return TimelinePanel2.this.labelHeight.value() + Theme.getMetrics().barHeight;
    }
  }

  /**
   * Label font line height plus the top and bottom label insets.
   */
  private final class LabelHeight extends CachedInt {

    @Override
    protected int compute() {
      int textHeight = getFontMetrics(Theme.fonts.labelFont).getHeight();
      Insets insets = Theme.getMetrics().labelInsets;
      return insets.top + textHeight + insets.bottom;
    }
  }
}
