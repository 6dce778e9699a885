/*
 * Keeps an ordered list of text, gap and icon parts in a StyledText and draws them with one
 * private walk that serves painting, hit testing and sizing alike. Every append, link or reset
 * goes through changed(), which revalidates and repaints only for the COMPONENT kind. The RENDERER
 * kind also drops revalidate, repaint and most property events. Clicks, tooltips and preferred
 * size all map a point or the whole content through the same walk, so they agree with what was
 * painted. Link state lives beside the text, as tooltips keyed by part index.
 */
package com.alvero.ui;

import com.alvero.ui.render.icons.TitledIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A component that shows styled text, gaps and icons on one or more lines (a '\n' in a text part
 * starts a new line). A COMPONENT lives in a layout; a RENDERER is stamped by tables and lists and
 * skips revalidation.
 */
public class TextBuilder extends JComponent implements TextOutput {
  public enum LabelKind { COMPONENT, RENDERER }

  private final @NotNull LabelKind kind;
  private final @NotNull StyledText text = new StyledText();
  /**
   * Keys are part indices; a key with a null tooltip still marks that part as a link for isLink.
   */
  private final @NotNull HashMap<Integer, String> linkTooltips = new HashMap<>();
  private final @NotNull FontCache fonts = new FontCache(this);
  /**
   * The font FontCache was last given; fonts() compares it by identity.
   */
  private @Nullable Font cachedFont;
  private @Nullable Matcher highlighter;
  private @Nullable Runnable action;
  private @Nullable java.awt.event.MouseListener clickHandler;

  public TextBuilder(@NotNull LabelKind kind) {
    this.kind = kind;
    setFont(Fonts.getDefaultFont());
    setForeground(javax.swing.UIManager.getColor("Label.foreground"));
  }

  public final @NotNull LabelKind getKind() {
    return kind;
  }

  @Override
  public @NotNull TextBuilder appendText(@NotNull String s) {
    return append(s, TextStyles.PLAIN);
  }

  @Override
  public @NotNull TextBuilder append(@NotNull String s, @NotNull TextStyles style) {
    text.append(s, style);
    return changed();
  }

  /**
   * In a selected row the style keeps its font but takes the component's (selection) foreground.
   */
  public @NotNull TextBuilder append(@NotNull String s, @NotNull TextStyles style, boolean selected) {
    // Only the flags carry over: TextStyles.of gives a null color, which paints in the foreground,
    // and a non-clickable style.
    return append(s, selected ? TextStyles.of(null, style.styleFlags) : style);
  }

  public @NotNull TextBuilder append(@NotNull String text) {
    return appendText(text);
  }

  public @NotNull TextBuilder append(@NotNull Spacing gap) {
    return appendGap(gap);
  }

  public @NotNull TextBuilder append(@Nullable Icon icon) {
    return appendIcon(icon);
  }

  @Override
  public @NotNull TextBuilder appendGap(@NotNull Spacing gap) {
    text.appendGap(gap);
    return changed();
  }

  @Override
  public @NotNull TextBuilder appendIcon(@Nullable Icon icon) {
    // Only a COMPONENT registers with the tooltip manager, so that getToolTipText can show the
    // icon's title.
    if (icon instanceof TitledIcon && kind == LabelKind.COMPONENT) javax.swing.ToolTipManager.sharedInstance().registerComponent(this);
    text.appendIcon(icon);
    return changed();
  }

  /**
   * Highlights the parts of the text that the matcher finds; null highlights nothing.
   */
  public @NotNull TextBuilder append(@Nullable Matcher matcher) {
    highlighter = matcher;
    return changed();
  }

  /**
   * Runs the action when a link of this component is clicked; null removes it.
   */
  public void setAction(@Nullable Runnable action) {
    // The listener is added once and reads the action field at click time, so later calls only
    // swap the action; after null it stays attached but does nothing.
    if (action != null && clickHandler == null) {
      clickHandler = new java.awt.event.MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          int index = indexAt(e.getX(), e.getY());
          if (TextBuilder.this.action != null && index != -1 && isLink(index)) TextBuilder.this.action.run();
        }
      };
      addMouseListener(clickHandler);
    }
    this.action = action;
  }

  public @NotNull TextBuilder append(@NotNull StyledText other) {
    text.append(other);
    return changed();
  }

  /**
   * Makes the last part a link; the tooltip is shown when the mouse is over it.
   */
  public void addLink(@Nullable String tooltip) {
    // With no parts there is nothing to mark, and no tooltip is stored.
    int last = text.size() - 1;
    if (last < 0) return;
    TextStyles style = text.getStyle(last);
    // A part with a null style keeps it; the map entry below still makes it a link.
    if (style != null && !style.isClickable()) text.setLastStyle(TextStyles.LINK);
    linkTooltips.put(last, tooltip);
    if (kind == LabelKind.COMPONENT && tooltip != null) javax.swing.ToolTipManager.sharedInstance().registerComponent(this);
    changed();
  }

  /**
   * Replaces the content by one plain text (nothing for null).
   */
  public void setText(@Nullable String s) {
    reset();
    if (s != null) appendText(s);
  }

  public void setText(@Nullable String s, @NotNull TextStyles style) {
    reset();
    if (s != null) append(s, style);
  }

  public void setText(@NotNull StyledText styledText) {
    reset();
    append(styledText);
  }

  public void reset() {
    text.reset();
    linkTooltips.clear();
    highlighter = null;
    // The action goes but the click listener stays, ready for a later setAction.
    action = null;
    changed();
  }

  /**
   * Lays out and repaints after a batch of appends.
   */
  public void commit() {
    revalidate();
    repaint();
  }

  private @NotNull TextBuilder changed() {
    // For a RENDERER the overrides below already suppress both calls in commit, so nothing is done
    // per append.
    if (kind == LabelKind.COMPONENT) commit();
    return this;
  }

  public final boolean isEmpty() {
    return text.isEmpty();
  }

  public final int getPartCount() {
    return text.size();
  }

  public final @NotNull Object getPart(int index) {
    return text.getPart(index);
  }

  public final @Nullable TextStyles getStyle(int index) {
    return text.getStyle(index);
  }

  public final @Nullable TextStyles styleAt(int index) {
    // Unlike getStyle, an out-of-range index, such as -1 from indexAt, gives null.
    return index < 0 || index >= text.size() ? null : text.getStyle(index);
  }

  public @NotNull String getText() {
    return text.getText();
  }

  public final @NotNull StyledText getStyledText() {
    return text;
  }

  /**
   * The index of the part under the point, or -1.
   */
  public int indexAt(int x, int y) {
    return walk(null, x, y);
  }

  /**
   * The tooltip of the link under the point, or null.
   */
  public @Nullable String linkTooltipAt(int x, int y) {
    int index = indexAt(x, y);
    return index == -1 ? null : linkTooltips.get(index);
  }

  public final boolean isLink(int index) {
    // True for a part with a tooltip entry or a clickable style; among the styles TextStyles can
    // build, only LINK is clickable.
    return linkTooltips.containsKey(index) || (index >= 0 && index < text.size() && text.getStyle(index) != null && text.getStyle(index).isClickable());
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    int index = indexAt(event.getX(), event.getY());
    // A TitledIcon's title wins over a link tooltip; with neither, the component's own tooltip
    // text is used.
    if (index != -1 && text.getPart(index) instanceof TitledIcon) return ((TitledIcon)text.getPart(index)).getTitle();
    String tip = index == -1 ? null : linkTooltips.get(index);
    return tip != null ? tip : super.getToolTipText(event);
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    Dimension d = new Dimension();
    // Integer.MIN_VALUE as hitX lies left of every part, so no hit returns early and the walk
    // reaches the end, where it fills d.
    walk(null, Integer.MIN_VALUE, 0, d);
    Insets in = getInsets();
    d.width += in.left + in.right;
    d.height += in.top + in.bottom;
    return d;
  }

  @Override
  public Dimension getMinimumSize() {
    // Without a set minimum, the text is never squeezed below its content size.
    return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    // A copy of the context keeps the antialiasing hint, color and font changes from reaching the
    // caller; finally disposes it even if an icon throws.
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // The same MIN_VALUE hit point paints every part without stopping at a hit.
      walk(g2, Integer.MIN_VALUE, 0);
    } finally {
      g2.dispose();
    }
  }

  private @NotNull FontCache fonts() {
    Font font = getFont();
    if (font == null) font = Fonts.getDefaultFont();
    // FontCache is reset only when getFont returns a different object, so its derived fonts and
    // metrics are reused between walks.
    if (cachedFont != font) {
      fonts.setFont(font);
      cachedFont = font;
    }
    return fonts;
  }

  private int walk(@Nullable Graphics2D g, int hitX, int hitY) {
    return walk(g, hitX, hitY, null);
  }

  /**
   * Visits the parts in layout order: paints them when g is given, returns the index of the part
   * containing (hitX, hitY) (or -1), and stores the content size in size when given.
   */
  private int walk(@Nullable Graphics2D g, int hitX, int hitY, @Nullable Dimension size) {
    FontCache fc = fonts();
    // The base line height uses only the bold and italic bits of the component font, not the style
    // flags of any part.
    FontMetrics baseMetrics = fc.styledMetrics(fc.getFont().getStyle() & (Font.BOLD | Font.ITALIC));
    int lineHeight = baseMetrics.getHeight();
    for (int i = 0; i < text.size(); i++) {
      Object part = text.getPart(i);
      // All lines share one height: the tallest of the base font and every icon anywhere in the
      // text, even one on another line.
      if (part instanceof Icon) lineHeight = Math.max(lineHeight, ((Icon)part).getIconHeight());
    }
    Insets in = getInsets();
    int top = in.top;
    // Vertically centered when the component is taller than the content.
    int lines = 1 + countLineBreaks();
    int contentHeight = lines * lineHeight;
    // Example: an inner height of 50 and two lines of 16 give a content height of 32, so top moves
    // down by 9.
    if (getHeight() - in.top - in.bottom > contentHeight) top += (getHeight() - in.top - in.bottom - contentHeight) / 2;
    int x = in.left, y = top, maxX = x;
    for (int i = 0; i < text.size(); i++) {
      Object part = text.getPart(i);
      if (part instanceof Spacing) {
        int w = ((Spacing)part).size;
        // Gaps are hit-testable but never painted.
        if (hitY >= y && hitY < y + lineHeight && hitX >= x && hitX < x + w) return i;
        x += w;
      } else if (part instanceof Icon) {
        Icon icon = (Icon)part;
        int w = icon.getIconWidth();
        if (g != null) icon.paintIcon(this, g, x, y + (lineHeight - icon.getIconHeight()) / 2);
        if (hitY >= y && hitY < y + lineHeight && hitX >= x && hitX < x + w) return i;
        x += w;
      } else {
        TextStyles style = text.getStyle(i);
        int flags = style == null ? 0 : style.styleFlags;
        FontMetrics fm = fc.styledMetrics(flags);
        // The -1 limit keeps trailing empty segments, so "ab\n" yields two segments and the next
        // part starts on a new line.
        String[] segments = part.toString().split("\n", -1);
        for (int s = 0; s < segments.length; s++) {
          if (s > 0) {
            // maxX remembers the widest line before x returns to the left inset.
            maxX = Math.max(maxX, x);
            x = in.left;
            y += lineHeight;
          }
          String seg = segments[s];
          int w = fm.stringWidth(seg);
          if (g != null && !seg.isEmpty() && highlighter != null) {
            g.setColor(HIGHLIGHT_COLOR);
            // Matches are found per segment, so a highlight never spans a line break or two parts;
            // each box runs from the width of the text before the match start to the width before
            // its end, over the full line height.
            for (highlighter.reset(seg); highlighter.find(); ) {
              int from = fm.stringWidth(seg.substring(0, highlighter.start()));
              g.fillRect(x + from, y, fm.stringWidth(seg.substring(0, highlighter.end())) - from, lineHeight);
            }
          }
          if (g != null && !seg.isEmpty()) {
            Color color = style == null || style.getColor() == null ? getForeground() : style.getColor();
            // A disabled component draws all text in the secondary color, overriding any style
            // color.
            if (!isEnabled()) color = SECONDARY_COLOR;
            g.setColor(color);
            g.setFont(fc.styledFont(flags));
            // Centers the font's own height in the line; e.g. a line height of 20 from an icon,
            // font height 16 and ascent 12 give a baseline 14 below y.
            int baseline = y + (lineHeight - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(seg, x, baseline);
            // The underline sits one pixel under the baseline and spans the segment width.
            if ((flags & TextStyles.UNDERLINE) != 0) g.drawLine(x, baseline + 1, x + w - 1, baseline + 1);
          }
          // A hit is tested on each segment, so a point on the second line of a part still returns
          // that part's index.
          if (hitY >= y && hitY < y + lineHeight && hitX >= x && hitX < x + w) return i;
          x += w;
        }
      }
    }
    // Width is the widest line and height is the line count times lineHeight; e.g. "abc\nd" with
    // widths 30 and 10 gives maxX 30 and a width of 30.
    if (size != null) size.setSize(Math.max(maxX, x) - in.left, y + lineHeight - top);
    return -1;
  }

  private static final @NotNull Color HIGHLIGHT_COLOR = new ColorPair(new Color(0xFF, 0xE0, 0x80), new Color(0x80, 0x6A, 0x20));
  private static final @NotNull Color SECONDARY_COLOR = new ColorPair(new Color(0x80, 0x80, 0x80), new Color(0x8C, 0x8C, 0x8C));

  /**
   * Counts '\n' in String parts to size the content before any part is placed; walk splits on the
   * same character when it places them.
   */
  private int countLineBreaks() {
    int n = 0;
    for (int i = 0; i < text.size(); i++) {
      Object part = text.getPart(i);
      if (part instanceof String) {
        String s = (String)part;
        for (int k = s.indexOf('\n'); k != -1; k = s.indexOf('\n', k + 1)) n++;
      }
    }
    return n;
  }

  // A renderer is only stamped, never laid out in place, so these calls are skipped for speed.
  @Override
  public void revalidate() {
    if (kind == LabelKind.COMPONENT) super.revalidate();
  }

  @Override
  public void repaint(long tm, int x, int y, int width, int height) {
    if (kind == LabelKind.COMPONENT) super.repaint(tm, x, y, width, height);
  }

  @Override
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    // For a RENDERER only "font" changes are fired, so setFont still reports its change while the
    // events of other per-cell setters are dropped.
    if (kind == LabelKind.COMPONENT || "font".equals(propertyName)) super.firePropertyChange(propertyName, oldValue, newValue);
  }
}
