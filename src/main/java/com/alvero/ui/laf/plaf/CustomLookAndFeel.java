/*
 * Extends Metal with a palette chosen on each call. getDefaults installs a PaletteTheme built from
 * the current bright or dark setting and from the fonts given to setFont and setMenuFont. It then
 * lets Metal build the defaults from that theme, and applyDefaults adds the program's own keys.
 * Fonts therefore take effect only if they are set before the defaults are requested. The painted
 * icons and ThemeTreeUI live here because applyDefaults registers them.
 */
package com.alvero.ui.laf.plaf;

import com.alvero.ui.Icons;
import com.alvero.ui.laf.theme.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's look and feel: Metal with the colors of the current theme (com.alvero.ui2.Theme)
 * and the fonts ThemeManager chose, plus the keys the program's own components read.
 */
public class CustomLookAndFeel extends MetalLookAndFeel {
  private final @NotNull Icons icons;
  /**
   * Null until setFont is called; PaletteTheme then keeps Metal's own fonts.
   */
  private @Nullable Font font;
  private @Nullable Font menuFont;

  public CustomLookAndFeel(final @NotNull Icons icons) {
    this.icons = icons;
  }

  public final @NotNull Icons getIcons() {
    return icons;
  }

  public final void setFont(final @NotNull Font font) {
    this.font = font;
  }

  public final void setMenuFont(final @NotNull Font menuFont) {
    this.menuFont = menuFont;
  }

  @Override
  public String getName() {
    return "Alvero";
  }

  @Override
  public String getID() {
    return "Alvero";
  }

  @Override
  public String getDescription() {
    return "Look and feel with bright and dark themes";
  }

  @Override
  public UIDefaults getDefaults() {
    // The theme is set on every call, so each request for defaults picks up the current palette;
    // it must come before super.getDefaults, which reads the theme.
    setCurrentTheme(new PaletteTheme(!com.alvero.ui2.Theme.isBright(), font, menuFont));
    final UIDefaults defaults = super.getDefaults();
    applyDefaults(defaults);
    return defaults;
  }

  /**
   * Puts the keys the program reads beyond the standard ones, and hands the font to the palette.
   */
  public void applyDefaults(final @NotNull UIDefaults defaults) {
    // Only when a font has been set; otherwise Theme keeps its fonts.
    if (font != null) {
      Theme.updateFonts(font);
    }
    // Wrapped as UIResource so the values count as look-and-feel defaults, which a later
    // look-and-feel change may replace.
    defaults.put("TreeTableHeader.configureIcon", new IconUIResource(new ConfigureIcon()));
    defaults.put("TreeTableHeader.magnifierIcon", new IconUIResource(new MagnifierIcon()));
    // The value is a class name; UIManager loads that class and calls its static createUI for each
    // tree.
    defaults.put("TreeUI", ThemeTreeUI.class.getName());
    defaults.put("Tree.paintLines", Boolean.TRUE);
    // getRGB and the int constructor always give an opaque color, even when the theme color has
    // alpha.
    defaults.put("Table.background", new ColorUIResource(Theme.rowColors.evenRowBackground.getRGB()));
    defaults.put("Tree.background", new ColorUIResource(Theme.rowColors.evenRowBackground.getRGB()));
    defaults.put("Table.gridColor", new ColorUIResource(Theme.separatorColor.getRGB()));
    // Wrapped as UIResource through ThemeBorderResource, for the same reason as the icons.
    defaults.put("ScrollBar.border", new ThemeBorderResource(Theme.BORDER_COLOR));
  }

  /**
   * Metal's colors for the bright or the dark palette.
   */
  private static final class PaletteTheme extends DefaultMetalTheme {
    private final boolean dark;
    private final @Nullable FontUIResource font;
    private final @Nullable FontUIResource menuFont;

    PaletteTheme(final boolean dark, final @Nullable Font font, final @Nullable Font menuFont) {
      this.dark = dark;
      // Wrapped in FontUIResource so the fonts count as look-and-feel defaults, like Metal's own.
      this.font = font != null ? new FontUIResource(font) : null;
      this.menuFont = menuFont != null ? new FontUIResource(menuFont) : null;
    }

    private @NotNull ColorUIResource color(final int bright, final int darkValue) {
      // Picks the dark or bright RGB; the int constructor makes both opaque.
      return new ColorUIResource(dark ? darkValue : bright);
    }

    @Override
    public String getName() {
      return dark ? "Dark" : "Bright";
    }

    /**
     * In dark mode Metal's white becomes a dark gray and its black a light gray, which gives a
     * dark background with light text.
     */
    @Override protected ColorUIResource getPrimary1() { return color(0x2F65CA, 0x4A88C7); }
    @Override protected ColorUIResource getPrimary2() { return color(0x8FB0E0, 0x3D6A99); }
    @Override protected ColorUIResource getPrimary3() { return color(0xC5DAF5, 0x2F4A6B); }
    @Override protected ColorUIResource getSecondary1() { return color(0x8A8A8A, 0x6E7173); }
    @Override protected ColorUIResource getSecondary2() { return color(0xC9C9C9, 0x4E5254); }
    @Override protected ColorUIResource getSecondary3() { return color(0xF2F2F2, 0x3C3F41); }
    @Override protected ColorUIResource getWhite() { return color(0xFFFFFF, 0x2B2B2B); }
    @Override protected ColorUIResource getBlack() { return color(0x1E1E1E, 0xBBBBBB); }

    @Override
    public FontUIResource getControlTextFont() {
      return font != null ? font : super.getControlTextFont();
    }

    @Override
    public FontUIResource getSystemTextFont() {
      return font != null ? font : super.getSystemTextFont();
    }

    @Override
    public FontUIResource getUserTextFont() {
      return font != null ? font : super.getUserTextFont();
    }

    @Override
    public FontUIResource getMenuTextFont() {
      return menuFont != null ? menuFont : super.getMenuTextFont();
    }

    @Override
    public FontUIResource getWindowTitleFont() {
      // The bold form of the set font, built as a new resource on each call.
      return font != null ? new FontUIResource(font.deriveFont(Font.BOLD)) : super.getWindowTitleFont();
    }

    @Override
    public FontUIResource getSubTextFont() {
      // Two points smaller than the set font: a 12-point font gives 10.
      return font != null ? new FontUIResource(font.deriveFont(font.getSize2D() - 2)) : super.getSubTextFont();
    }
  }

  private static final class ThemeBorderResource extends com.alvero.ui.laf.theme.ThemeBorder implements javax.swing.plaf.UIResource {
    ThemeBorderResource(final @NotNull Color color) {
      super(color, 0, 0, 0, 0);
    }
  }

  /**
   * A 14 by 14 icon drawn smoothly in the theme's icon color.
   */
  private abstract static class PaintedIcon implements Icon {
    @Override
    public final void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      // Works on a copy, so the hint, color and stroke set by paint never reach the caller's
      // Graphics; finally disposes it even if paint throws.
      final Graphics2D g2 = (Graphics2D)g.create();
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The color is read at paint time, so a theme switch shows without new icon objects.
        g2.setColor(Theme.palette.iconColor);
        paint(g2, x, y);
      } finally {
        g2.dispose();
      }
    }

    protected abstract void paint(final @NotNull Graphics2D g2, final int x, final int y);

    @Override
    public int getIconWidth() {
      return 14;
    }

    @Override
    public int getIconHeight() {
      return 14;
    }
  }

  /**
   * Three lines with a dot on each, the columns menu of tree table headers.
   */
  private static final class ConfigureIcon extends PaintedIcon {
    @Override
    protected void paint(final @NotNull Graphics2D g2, final int x, final int y) {
      for (int i = 0; i < 3; i++) {
        // The lines sit at y+3, y+7 and y+11.
        final int yy = y + 3 + i * 4;
        g2.drawLine(x + 2, yy, x + 11, yy);
        // The 3x3 dot starts one pixel above its line, so it is centered on it, and it moves right
        // by 3 per line: x+3, x+6, x+9.
        g2.fillOval(x + 3 + i * 3, yy - 1, 3, 3);
      }
    }
  }

  private static final class MagnifierIcon extends PaintedIcon {
    @Override
    protected void paint(final @NotNull Graphics2D g2, final int x, final int y) {
      // This stroke stays on the copy made in paintIcon.
      g2.setStroke(new BasicStroke(1.5f));
      // The lens circle spans x+2 to x+9, and the handle runs from near its lower right edge to
      // x+12, y+12.
      g2.drawOval(x + 2, y + 2, 7, 7);
      g2.drawLine(x + 8, y + 8, x + 12, y + 12);
    }
  }

  /**
   * Metal's tree UI that also takes the expand and collapse icons and the line setting a tree
   * asked for through TreeStyles, so they outlive updateUI.
   */
  public static final class ThemeTreeUI extends javax.swing.plaf.metal.MetalTreeUI {
    /**
     * Metal calls this static method by reflection; each tree gets its own instance.
     */
    public static javax.swing.plaf.ComponentUI createUI(final JComponent c) {
      return new ThemeTreeUI();
    }

    @Override
    protected void installDefaults() {
      // super runs first because it installs Metal's icons, which the client properties then
      // override.
      super.installDefaults();
      final Object expand = tree.getClientProperty(com.alvero.ui.laf.styles.TreeStyles.EXPAND_ICON_KEY);
      // Only Icon values are taken; a missing property or one of another type leaves Metal's icon.
      if (expand instanceof Icon) setExpandedIcon((Icon)expand);
      final Object collapse = tree.getClientProperty(com.alvero.ui.laf.styles.TreeStyles.COLLAPSE_ICON_KEY);
      if (collapse instanceof Icon) setCollapsedIcon((Icon)collapse);
    }
  }
}
