/*
 * Defines every theme color as a ColorPair of a light and a dark value, grouped into static holder
 * objects such as palette, rowColors, ruler and gutter that views read directly. The pair helpers
 * build these values from 0xRRGGBB integers, and withAlpha makes translucent copies that keep both
 * halves. Static fields initialize in the order written: the shared colors near the top come
 * first, then palette, whose fields TileStyle copies while it is built, so palette must stay above
 * the holders that read it. updateFonts swaps the font fields in palette, fonts and ruler in
 * place.
 */
package com.alvero.ui.laf.theme;

import com.alvero.ui.ColorPair;
import com.alvero.ui.TextStyles;
import com.alvero.ui.laf.theme.icons.IconSet;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;

/**
 * The palette of the bright and the dark theme. Every color is a ColorPair, so a color read once
 * still follows the theme that com.alvero.ui2.Theme says is current when it is painted. Fonts
 * follow the look and feel and are set again by CustomLookAndFeel when a theme is applied.
 */
public final class Theme {
  private Theme() {
  }

  /**
   * new Color(int) reads only the low 24 bits, so both halves are fully opaque; for example
   * 0xC9C9C9 gives red, green and blue of 201 each.
   */
  static @NotNull ColorPair pair(final int light, final int dark) {
    return new ColorPair(new Color(light), new Color(dark));
  }

  /**
   * Splits each 0xRRGGBB value into its channels and gives both halves the same alpha (0-255);
   * shifts bind tighter than the mask, so light >> 16 & 0xFF is the red byte. For example 0x2F65CA
   * with alpha 40 gives red 47, green 101, blue 202 at about 16% opacity.
   */
  static @NotNull ColorPair pair(final int light, final int dark, final int alpha) {
    return new ColorPair(new Color(light >> 16 & 0xFF, light >> 8 & 0xFF, light & 0xFF, alpha), new Color(dark >> 16 & 0xFF, dark >> 8 & 0xFF, dark & 0xFF, alpha));
  }

  /**
   * The same color with the given alpha (0-255); a ColorPair keeps both of its halves.
   */
  public static @NotNull Color withAlpha(final @NotNull Color color, final int alpha) {
    // A ColorPair is itself a Color, so it has to be checked first; the plain branch below would
    // return a single Color instead of a pair.
    if (color instanceof ColorPair) {
      final ColorPair p = (ColorPair)color;
      return new ColorPair(withAlpha(p.light, alpha), withAlpha(p.dark, alpha));
    }
    // Red, green and blue are kept, and any alpha the color already had is replaced, not
    // multiplied: a color at alpha 100 passed with 160 comes back at 160.
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
  }

  static @NotNull Font uiFont(final float size, final int style) {
    // Starts from the look and feel's Label.font so theme text matches labels; Dialog plain 12 is
    // used when no such default is set.
    final Font font = UIManager.getFont("Label.font");
    final Font base = font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
    // A size of zero or less keeps the base size, which is how Palette.baseFont takes the label
    // font as it is; for example uiFont(11, Font.PLAIN) on a 13-point label font gives an 11-point
    // plain font.
    return base.deriveFont(style, size > 0 ? size : base.getSize2D());
  }

  /**
   * Called by CustomLookAndFeel when a theme is applied with a (scaled) base font.
   */
  public static void updateFonts(final @NotNull Font baseFont) {
    // The font fields are replaced, not changed, so code that reads them again at paint time sees
    // the new font while code that kept the old Font object does not.
    palette.baseFont = baseFont;
    // Sizes follow the base font and keep its style: a 13-point base gives a 12-point label font
    // and an 11-point small font.
    fonts.labelFont = baseFont.deriveFont(baseFont.getSize2D() - 1);
    fonts.smallFont = baseFont.deriveFont(baseFont.getSize2D() - 2);
    // The ruler shares the small font, so getLabelHeight then returns 11 + 3 = 14 for a 13-point
    // base.
    ruler.labelFont = fonts.smallFont;
  }

  // lines between panels and around them
  public static final @NotNull Color BORDER_COLOR = pair(0xC9C9C9, 0x323232);
  /**
   * Palette.separatorColor copies this field while palette is built, so it must stay declared
   * above palette.
   */
  public static final @NotNull Color separatorColor = pair(0xD4D4D4, 0x3C3F41);
  public static final @NotNull Color lineColor = pair(0x9A9A9A, 0x6E6E6E);
  public static final @NotNull Color BACKGROUND = pair(0xF2F2F2, 0x3C3F41);
  public static final @NotNull Color ERROR_COLOR = pair(0xD02020, 0xFF6060);

  // chart series
  public static final @NotNull ColorPair PRIMARY = pair(0x2F7ED8, 0x5A9BE6);
  public static final @NotNull ColorPair SECONDARY = pair(0xF28F43, 0xE8A060);
  /**
   * PRIMARY_COLOR and valueColor are the same object as PRIMARY, typed as Color;
   * MEMORY_USAGE_COLOR, PROCESS_CPU_COLOR and STRONG_REACHABLE_COLOR hold equal values but are
   * separate objects.
   */
  public static final @NotNull Color PRIMARY_COLOR = PRIMARY;
  public static final @NotNull Color valueColor = PRIMARY;
  public static final @NotNull Color OPENED_COLOR = pair(0x4CAF50, 0x66BB6A);
  public static final @NotNull Color CLOSED_COLOR = pair(0xE53935, 0xEF5350);
  public static final @NotNull Color AVERAGE_COLOR = pair(0x8E6FC9, 0xA58AD8);
  public static final @NotNull Color MAX_COLOR = pair(0xE08A00, 0xF0A030);
  public static final @NotNull Color EXCEPTION_COLOR = pair(0xC62828, 0xE57373);
  public static final @NotNull Color VIRTUAL_MEMORY_COLOR = pair(0x7F7F7F, 0xA0A0A0);
  public static final @NotNull Color MEMORY_USAGE_COLOR = pair(0x2F7ED8, 0x5A9BE6);
  public static final @NotNull Color GC_COLOR = pair(0xE0A000, 0xE8B84A);
  public static final @NotNull Color GC_TIME = pair(0xD4553A, 0xE07A62);
  public static final @NotNull Color CLASSES_COLOR = pair(0x3D9970, 0x5CB88A);
  /**
   * The same object as CLASSES_COLOR under a second name.
   */
  public static final @NotNull Color classLoadingColor = CLASSES_COLOR;
  public static final @NotNull Color PROCESS_CPU_COLOR = pair(0x2F7ED8, 0x5A9BE6);
  public static final @NotNull Color SYSTEM_CPU_COLOR = pair(0xB0B0B0, 0x7A7A7A);
  public static final @NotNull Color PROCESS_KERNEL_CPU_COLOR = pair(0xD4553A, 0xE07A62);
  public static final @NotNull Color THREAD_COUNT_COLOR = pair(0x8E6FC9, 0xA58AD8);
  /**
   * The same object as PROCESS_CPU_COLOR, so the two always paint alike.
   */
  public static final @NotNull Color CPU_USAGE_COLOR = PROCESS_CPU_COLOR;
  public static final @NotNull Color STRONG_REACHABLE_COLOR = pair(0x2F7ED8, 0x5A9BE6);
  public static final @NotNull Color WEAK_REACHABLE_COLOR = pair(0x8CB4E8, 0x4A6E9A);
  public static final @NotNull Color UNREACHABLE_COLOR = pair(0xB0B0B0, 0x6E6E6E);
  public static final @NotNull Color OPEN_EVENT = pair(0xE08A00, 0xF0A030);
  public static final @NotNull Color CLOSED_EVENT = pair(0x6A9FD8, 0x4F7FB0);
  public static final @NotNull Color BAR_BORDER = pair(0x5A7FA8, 0x8AA8C8);
  /**
   * Tint of toolbar icons.
   */
  public static final @NotNull ColorPair TOOLBAR = pair(0x505050, 0xAFB1B3);

  /**
   * Created before TILE and ruler because TileStyle copies palette's tile colors and borders in
   * its field initializers; declared below them, those reads would find palette still null and
   * throw NullPointerException.
   */
  public static final @NotNull Palette palette = new Palette();
  /**
   * Its fields start from the label font at class load and are overwritten by updateFonts.
   */
  public static final @NotNull Fonts fonts = new Fonts();
  /**
   * Every icon in the set is built from this one grey pair, so the icons follow the theme like the
   * colors do.
   */
  public static final @NotNull IconSet icons = new IconSet(pair(0x7A7A7A, 0x9A9A9A));
  public static final @NotNull RowColors rowColors = new RowColors();
  public static final @NotNull TileStyle TILE = new TileStyle();
  public static final @NotNull RulerStyle ruler = new RulerStyle();
  public static final @NotNull ThreadStates threadStates = new ThreadStates();
  public static final @NotNull LinkColors link = new LinkColors();
  /**
   * The four plain areas share BORDER_COLOR as their edge color.
   */
  public static final @NotNull Area HEADER = new Area(pair(0xF5F5F5, 0x3C3F41), BORDER_COLOR);
  public static final @NotNull Area panel = new Area(pair(0xFFFFFF, 0x2B2B2B), BORDER_COLOR);
  public static final @NotNull Area secondary = new Area(pair(0xF2F2F2, 0x313335), BORDER_COLOR);
  public static final @NotNull Area highlight = new Area(pair(0xFFF3B0, 0x52503A), BORDER_COLOR);
  /**
   * The balloon's edge is black at alpha 48 in both themes, a soft shadow rather than a line.
   */
  public static final @NotNull Area balloon = new Area(pair(0xFFFFE1, 0x4B4D4D), pair(0x000000, 0x000000, 48));
  public static final @NotNull Messages messages = new Messages();
  public static final @NotNull Gutter gutter = new Gutter();
  /**
   * Private, unlike the other holders; code reaches it only through getMetrics.
   */
  private static final @NotNull Metrics metrics = new Metrics();

  public static @NotNull Metrics getMetrics() {
    return metrics;
  }

  /**
   * Colors, strokes and spacing of panels, lists, tiles, tool bar buttons and charts.
   */
  public static final class Palette {
    /**
     * Not final: updateFonts replaces it, and uiFont(0, ...) keeps the look and feel's own size
     * until then.
     */
    public @NotNull Font baseFont = uiFont(0, Font.PLAIN);
    public final @NotNull Color background = pair(0xFFFFFF, 0x2B2B2B);
    public final @NotNull Color infoBackground = pair(0xFFFBE6, 0x45443A);
    /**
     * The same object as Theme.separatorColor, read while Palette is built.
     */
    public final @NotNull Color separatorColor = Theme.separatorColor;
    public final @NotNull Color textColor = pair(0x1E1E1E, 0xBBBBBB);
    public final @NotNull Color selectedTextColor = pair(0xFFFFFF, 0xFFFFFF);
    public final @NotNull Color normalForeground = pair(0x3C3C3C, 0xBBBBBB);
    public final @NotNull Color selectedForeground = pair(0x000000, 0xFFFFFF);
    public final @NotNull Color iconColor = pair(0x6E6E6E, 0xAFB1B3);
    public final @NotNull Color arrowColor = pair(0x6E6E6E, 0xAFB1B3);
    public final @NotNull Color accentColor = pair(0x2F65CA, 0x4A88C7);
    public final @NotNull Color selectedBorderColor = pair(0x2F65CA, 0x4A88C7);
    public final @NotNull com.alvero.ui.laf.paint.ColorPair selectedGradient =
        new com.alvero.ui.laf.paint.ColorPair(pair(0xDCE8F8, 0x34465C), pair(0xF4F8FD, 0x2E3A48));
    public final @NotNull Stroke stroke = new BasicStroke(1f);
    public final @NotNull Stroke outlineStroke = new BasicStroke(1f);

    // selection and hover of list rows and tiles
    public final @NotNull Color selectionColor = pair(0x2F65CA, 0x4A88C7);
    public final @NotNull Stroke selectionStroke = new BasicStroke(1.5f);
    /**
     * Alpha 40 of 255 lays a light tint of the selection blue over a row; selectionFill at 48 is
     * slightly stronger.
     */
    public final @NotNull Color selectionBackground = pair(0x2F65CA, 0x4A88C7, 40);
    public final @NotNull Color selectionFill = pair(0x2F65CA, 0x4A88C7, 48);
    /**
     * Black at alpha 24 in the light theme and white at alpha 24 in the dark one, so hovering
     * darkens a light surface and lightens a dark one.
     */
    public final @NotNull Color hoverColor = pair(0x000000, 0xFFFFFF, 24);
    public final @NotNull Color selectedBackground = pair(0x5A8FDB, 0x2F65CA);
    /**
     * tileBorder here is the static helper below, not the field of the same name; field
     * initializers run top to bottom, so the item fields that copy tileBackground, tileBorder,
     * hoverBackground, hoverBorder and selectedBorder must stay below them.
     */
    public final @NotNull Border selectedBorder = tileBorder(pair(0x2F65CA, 0x4A88C7));
    public final @NotNull Color hoverBackground = pair(0xEEF3FB, 0x3A4350);
    public final @NotNull Border hoverBorder = tileBorder(pair(0x8FB0E0, 0x5A7090));
    public final @NotNull Color tileBackground = pair(0xFFFFFF, 0x313335);
    public final @NotNull Border tileBorder = tileBorder(pair(0xD0D0D0, 0x4A4C4E));
    public final @NotNull Color itemBackground = tileBackground;
    public final @NotNull Border itemBorder = tileBorder;
    public final @NotNull Color itemHoverBackground = hoverBackground;
    public final @NotNull Border itemHoverBorder = hoverBorder;
    public final @NotNull Color itemSelectedBackground = pair(0xDCE8F8, 0x34465C);
    public final @NotNull Border itemSelectedBorder = selectedBorder;

    // tool bar buttons and popups
    public final @NotNull ColorPair buttonRollover = pair(0x000000, 0xFFFFFF, 28);
    /**
     * Pressed rollover uses twice the alpha of plain rollover, 56 against 28, so a pressed tool
     * bar button looks darker in light and brighter in dark.
     */
    public final @NotNull ColorPair buttonPressedRollover = pair(0x000000, 0xFFFFFF, 56);
    public final @NotNull Color buttonBorder = pair(0x000000, 0xFFFFFF, 40);
    public final @NotNull Color popupBorder = pair(0xA0A0A0, 0x555555);
    public final @NotNull Insets itemInsets = new Insets(2, 8, 2, 8);
    /**
     * An empty border with zero insets, so a scroll bar styled with it draws no edge and takes no
     * extra room.
     */
    public final @NotNull Border scrollBarBorder = BorderFactory.createEmptyBorder();

    // charts
    public final @NotNull Color gridLine = pair(0xE8E8E8, 0x3A3A3A);
    public final @NotNull Color gridColor = pair(0xE8E8E8, 0x3A3A3A);
    public final @NotNull Color markerFill = pair(0x2F65CA, 0x4A88C7, 60);
    public final @NotNull Color markerStroke = pair(0x2F65CA, 0x4A88C7);
    public final @NotNull Color rangeBackground = pair(0x000000, 0x000000, 24);
    public final @NotNull Color rangeStartColor = pair(0x2F65CA, 0x4A88C7);
    /**
     * Dashes of 3 with gaps of 3, starting at phase 0, with butt caps and miter joins; 10 is the
     * usual miter limit.
     */
    public final @NotNull Stroke rangeStartStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{3f, 3f}, 0f);
    public final @NotNull Color handleColor = pair(0x7A7A7A, 0x9A9A9A);
    public final @NotNull Color triggerColor = pair(0xE08A00, 0xF0A030);
    public final @NotNull Color defaultColor = pair(0x7A7A7A, 0x9A9A9A);
    public final int eventDiameter = 7;

    // spacing of message, status and list panels
    public final @NotNull Insets contentInsets = new Insets(8, 10, 8, 10);
    public final @NotNull Insets padding = new Insets(4, 8, 4, 8);
    public final int marginTop = 4;
    public final int marginBottom = 4;
    public final int headerTopInset = 6;
    public final int headerBottomInset = 4;
    public final int messageTopInset = 4;
    public final int messageBottomInset = 4;
    public final int separatorTopInset = 4;
    public final int separatorBottomInset = 4;
    public final int titleItemsGap = 6;
    public final @NotNull TextStyles titleStyle = TextStyles.EMPHASIS;

    Palette() {
    }

    /**
     * A one-pixel line with one pixel of empty space inside it, so content sits two pixels in from
     * each edge.
     */
    private static @NotNull Border tileBorder(final @NotNull Color color) {
      return BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color, 1), BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    public @NotNull Color getBackground() {
      return background;
    }

    /**
     * Returns the same object as getBackground under a second name.
     */
    public @NotNull Color getBackgroundColor() {
      return background;
    }

    /**
     * Covers what lies outside the selected range of a chart.
     */
    public @NotNull Color getDimColor() {
      // 160 of 255 is about 63% opaque, so the chart behind shows through faintly; for a ColorPair
      // background both halves get that alpha.
      return withAlpha(background, 160);
    }

    public @NotNull Color getMarkColor() {
      return markerStroke;
    }

    public @NotNull TextStyles getTextStyles() {
      return TextStyles.of(textColor, Font.PLAIN);
    }
  }

  /**
   * Sizes of the timeline and thread views.
   */
  public static final class Metrics {
    public final @NotNull Insets labelInsets = new Insets(2, 4, 2, 4);
    public final @NotNull Insets padding = new Insets(2, 2, 2, 2);
    public final @NotNull Insets arrowInsets = new Insets(2, 2, 2, 2);
    public final @NotNull Insets selectionInsets = new Insets(1, 1, 1, 1);
    public final @NotNull Insets selectionOutset = new Insets(1, 1, 1, 1);
    public final int selectionBorderWidth = 2;
    public final int labelGap = 4;
    public final int barHeight = 14;
    public final int upperBarHeight = 4;
    public final int rowGap = 1;
    public final int handleWidth = 5;
    public final int minLabelWidth = 20;
    public final int minDescriptionWidth = 40;
    public final @NotNull Color arrowColor = pair(0x6E6E6E, 0xAFB1B3);
    /**
     * Paints over what lies below at 40% opacity with source-over blending.
     */
    public final @NotNull Composite dimComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);

    Metrics() {
    }

    /**
     * Reads palette each time it is called, not once when Metrics is built.
     */
    public @NotNull Color getTextColor() {
      return palette.textColor;
    }
  }

  public static final class Fonts {
    public @NotNull Font labelFont = uiFont(11, Font.PLAIN);
    public @NotNull Font smallFont = uiFont(10, Font.PLAIN);

    Fonts() {
    }
  }

  /**
   * Backgrounds of table rows; odd rows are a shade darker unless zebra is off.
   */
  public static final class RowColors {
    public final @NotNull Color evenRowBackground = pair(0xFFFFFF, 0x2B2B2B);
    public final @NotNull Color oddRowBackground = pair(0xF5F7FA, 0x303234);
    public final @NotNull Color selectedBackground = pair(0xC5DAF5, 0x2F4A6B);
    public final @NotNull Color hoverBackground = pair(0xE9F0FA, 0x343B44);

    RowColors() {
    }

    /**
     * Selection wins over hover and hover over stripes. Parity uses %, so row 3 gets the odd color
     * and row 4 the even one; a negative row such as -1 gives -1, not 0, and also gets the odd
     * color.
     */
    public @NotNull Color getColor(final int row, final boolean selected, final boolean hover) {
      if (selected) return selectedBackground;
      if (hover) return hoverBackground;
      return row % 2 == 0 ? evenRowBackground : oddRowBackground;
    }

    public @NotNull Color getColor(final boolean selected, final boolean hover) {
      // Passes row 0, so with neither selection nor hover this returns the even background.
      return getColor(0, selected, hover);
    }
  }

  /**
   * Tiles of the choosers that show one large button per option.
   */
  public static final class TileStyle {
    /**
     * References copied once from palette while TileStyle is built, so both refer to the same
     * color and border objects.
     */
    public final @NotNull Color background = palette.tileBackground;
    public final @NotNull Border border = palette.tileBorder;
    public final @NotNull Color hoverBackground = palette.hoverBackground;
    public final @NotNull Border hoverBorder = palette.hoverBorder;
    public final @NotNull Color selectedBackground = palette.itemSelectedBackground;
    public final @NotNull Border selectedBorder = palette.selectedBorder;

    TileStyle() {
    }
  }

  public static final class RulerStyle {
    public final @NotNull Color lineColor = pair(0xB0B0B0, 0x5A5A5A);
    public final @NotNull Color tickColor = pair(0x9A9A9A, 0x6E6E6E);
    public final @NotNull Color labelColor = pair(0x505050, 0xA0A0A0);
    public final @NotNull Color background = pair(0xF7F7F7, 0x313335);
    /**
     * Not final: updateFonts sets it to the small font.
     */
    public @NotNull Font labelFont = uiFont(10, Font.PLAIN);

    RulerStyle() {
    }

    public @NotNull Color getBackground() {
      return background;
    }

    public @NotNull Color getLabelColor() {
      return labelColor;
    }

    public int getLabelHeight() {
      // Font size in whole points plus 3; the initial 10-point font gives 13.
      return labelFont.getSize() + 3;
    }
  }

  public static final class ThreadStates {
    public final @NotNull Color newColor = pair(0xB0B0B0, 0x7A7A7A);
    public final @NotNull Color terminatedColor = pair(0x808080, 0x5A5A5A);
    public final @NotNull Color runnableColor = pair(0x4CAF50, 0x5DAA60);
    public final @NotNull Color waitingColor = pair(0xF2C94C, 0xC8A640);
    public final @NotNull Color waitingInNativeColor = pair(0x9CCC65, 0x7FA855);
    public final @NotNull Color blockedColor = pair(0xE53935, 0xD05050);
    public final @NotNull Color sleepingColor = pair(0x8E6FC9, 0x9A85C8);
    public final @NotNull Color unknownColor = pair(0xD0D0D0, 0x4A4A4A);

    ThreadStates() {
    }
  }

  public static final class LinkColors {
    public final @NotNull Color normal = pair(0x2470B3, 0x589DF6);
    public final @NotNull Color hover = pair(0x1A5A96, 0x7AB4FF);

    LinkColors() {
    }

    public @NotNull Color resolve(final boolean hovered) {
      // The hover color is darker than normal in the light theme and brighter in the dark one.
      return hovered ? hover : normal;
    }
  }

  /**
   * A background, with the shadow or border color drawn around it.
   */
  public static final class Area {
    public final @NotNull Color background;
    public final @NotNull Color shadow;

    Area(final @NotNull Color background, final @NotNull Color shadow) {
      this.background = background;
      this.shadow = shadow;
    }
  }

  public static final class Messages {
    public final @NotNull Color messageColor = pair(0x2F7ED8, 0x5A9BE6);

    Messages() {
    }
  }

  /**
   * The colored stripe at the side of a notification.
   */
  public static final class Gutter {
    public final @NotNull Color color = pair(0x2F65CA, 0x4A88C7);
    /**
     * The same object as ERROR_COLOR, so error stripes match that color wherever else it is used.
     */
    public final @NotNull Color errorColor = ERROR_COLOR;

    Gutter() {
    }

    public @NotNull Color getColor(final boolean error) {
      return error ? errorColor : color;
    }
  }
}
