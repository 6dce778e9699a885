/*
 * Chooses a UI font and a default font per OS, or from the yk.font.name and yk.font.size settings.
 * Until initFonts runs, the getters return Dialog 12. On Linux-like systems the GTK font name is
 * parsed and resolved through sun.font.FontUtilities by reflection, falling back to plain fonts
 * when that fails. Mac and the Linux fallback share one look-and-feel font that is cached for the
 * whole process.
 */
package com.alvero.ui2;

import com.alvero.util.Environment;
import com.alvero.util.MethodInvoker;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Font;
import java.awt.Toolkit;
import java.util.StringTokenizer;

import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public final class FontConfig {
  @NotNull private final Environment os;
  /**
   * A placeholder until initFonts runs; defaultFont starts as this same object.
   */
  @NotNull private Font font = new Font("Dialog", Font.PLAIN, 12);
  @NotNull private Font defaultFont = font;
  /**
   * Static, so every instance shares the first look-and-feel font that is read.
   */
  @Nullable private static Font lookAndFeelFont;

  public FontConfig() {
    this(Environment.getInstance());
  }

  public FontConfig(@NotNull final Environment os) {
    this.os = os;
  }

  @NotNull
  public Font getFont() {
    return font;
  }

  public void setFont(@NotNull final Font font) {
    this.font = font;
  }

  @NotNull
  public Font getDefaultFont() {
    return defaultFont;
  }

  public void setDefaultFont(@NotNull final Font defaultFont) {
    this.defaultFont = defaultFont;
  }

  /**
   * Three cases: a font name setting wins and is used with yk.font.size or 12; a size setting
   * alone keeps only the OS font's name, always PLAIN; otherwise the OS fonts are used whole. Only
   * Windows can end with two different fonts, the message box one and the menu one. An OS outside
   * the listed cases throws.
   */
  public final void initFonts() {
    Font font, defaultFont;

    final String fontName = Settings.getString("yk.font.name", "");
    if (!fontName.isEmpty()) {
      final int fontSize = Settings.getInt("yk.font.size", 12);
      font = defaultFont = new Font(fontName, Font.PLAIN, fontSize);
    } else if (StringUtils.isNotEmpty(Settings.getString("yk.font.size", ""))) {
      final Font baseFont;
      switch (os) {
        case LINUX:
        case FREEBSD:
        case AIX:
          baseFont = getLinuxFont();
          break;
        case WINDOWS:
          baseFont = getWindowsMessageBoxFont();
          break;
        case MAC:
          baseFont = getMacFont();
          break;
        default:
          throw new UnexpectedTypeException(os);
      }
      final int fontSize = Settings.getInt("yk.font.size", 12);
      font = defaultFont = new Font(baseFont.getName(), Font.PLAIN, fontSize);
    } else {
      switch (os) {
        case LINUX:
        case FREEBSD:
        case AIX:
          defaultFont = font = getLinuxFont();
          break;
        case WINDOWS:
          font = getWindowsMessageBoxFont();
          defaultFont = getWindowsMenuFont();
          break;
        case MAC:
          defaultFont = font = getMacFont();
          break;
        default:
          throw new UnexpectedTypeException(os);
      }
    }

    setFont(font);
    setDefaultFont(defaultFont);
  }

  @NotNull
  private Font getWindowsMessageBoxFont() {
    return getDesktopFont("win.messagebox.font");
  }

  @NotNull
  private Font getWindowsMenuFont() {
    return getDesktopFont("win.menu.font");
  }

  @NotNull
  private Font getDesktopFont(@NotNull final String property) {
    final Object f = Toolkit.getDefaultToolkit().getDesktopProperty(property);
    // Anything other than a Font, including an absent property, falls back to Segoe UI 12.
    if (f instanceof Font) return (Font)f;
    return new Font("Segoe UI", Font.PLAIN, 12);
  }

  @NotNull
  private Font getLinuxFont() {
    final Object value = Toolkit.getDefaultToolkit().getDesktopProperty("gnome.Gtk/FontName");
    if (value instanceof String) {
      return parseFont((String)value);
    }
    // Without a GTK font string, the look-and-feel label font is used, forced to PLAIN.
    return getLookAndFeelFont().deriveFont(Font.PLAIN);
  }

  /**
   * The label font of the look and feel found first: a later theme puts its scaled font there, which
   * the next session's fonts must not be scaled from again.
   */
  @NotNull
  private static synchronized Font getLookAndFeelFont() {
    // A null from UIManager is not cached, so a later call tries again.
    if (lookAndFeelFont == null) lookAndFeelFont = UIManager.getFont("Label.font");
    return lookAndFeelFont;
  }

  @NotNull
  private static final String DIGITS = "0123456789";

  @NotNull
  private Font parseFont(@NotNull final String value) {
    String name = "";
    int style = Font.PLAIN;
    int size = 12;
    // Splits on whitespace: "Sans Bold 11" yields name "Sans", style BOLD and size 11, while "Sans
    // Italic 10.5" keeps size 12 because its size token fails to parse.
    final StringTokenizer st = new StringTokenizer(value);
    while (st.hasMoreTokens()) {
      final String token = st.nextToken();
      if (token.equalsIgnoreCase("italic")) {
        style |= Font.ITALIC;
      } else if (token.equalsIgnoreCase("bold")) {
        style |= Font.BOLD;
      } else if (DIGITS.indexOf(token.charAt(0)) != -1) {
        try {
          size = Integer.parseInt(token);
        }
        catch (NumberFormatException ignored) {}
      } else {
        // Tokens that are neither a style nor a size join the name with single spaces, so
        // multi-word family names survive.
        if (name.length() > 0) name += " ";
        name += token;
      }
    }

    final String lowerName = name.toLowerCase();
    // A name that fontconfig can map goes through FontUtilities in lowercase; otherwise the parsed
    // font is wrapped as a composite, or returned as it is.
    if (mapFontName(lowerName) != null) {
      return getFontConfigFont(lowerName, style, size);
    }
    return getCompositeFont(new Font(name, style, size));
  }

  /**
   * Calls JDK-internal FontUtilities by reflection. Any failure, including a missing class or
   * method, returns null.
   */
  @Nullable
  private String mapFontName(@NotNull final String name) {
    try {
      final Class<?> fontUtilities = Class.forName("sun.font.FontUtilities");
      return (String)new MethodInvoker(fontUtilities, "mapFcName", String.class).invoke(fontUtilities, name);
    }
    catch (Throwable t) {
      return null;
    }
  }

  @NotNull
  private Font getFontConfigFont(@NotNull final String name, final int style, final int size) {
    try {
      final Class<?> fontUtilities = Class.forName("sun.font.FontUtilities");
      // Reached only after mapFontName succeeded; unlike its sibling methods, a failure here
      // propagates wrapped in a RuntimeException.
      return (Font)new MethodInvoker(fontUtilities, "getFontConfigFUIR", String.class, int.class, int.class).invoke(fontUtilities, name, style, size);
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  @NotNull
  Font getCompositeFont(@NotNull final Font baseFont) {
    try {
      final Class<?> fontUtilities = Class.forName("sun.font.FontUtilities");
      return (Font)new MethodInvoker(fontUtilities, "getCompositeFontUIResource", Font.class).invoke(fontUtilities, baseFont);
    }
    catch (Throwable t) {
      // On any reflection failure the font is returned without a composite fallback.
      return baseFont;
    }
  }

  @NotNull
  private Font getMacFont() {
    // Returned unchanged, without the PLAIN style that the Linux fallback applies.
    return getLookAndFeelFont();
  }
}
