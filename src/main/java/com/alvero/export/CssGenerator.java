/*
 * Builds the stylesheet for an HTML export in one growing text buffer, and hands out short
 * generated class names for icons, spacers and text colours. Each image becomes an empty
 * pseudo-element whose background is an inline base64 data URI. Fixed images use ::before and
 * value images use ::after, and the fixed class names are collected so the cell writer can tell
 * the two kinds apart. A run of repeated icons is drawn as one element widened by a width rule,
 * which tiles the background. Icons and colour styles are cached, so each distinct one is written
 * to the stylesheet only once.
 */
package com.alvero.export;

import com.alvero.app.Notifier;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.ImageUtils;
import com.alvero.ui.render.icons.TitledIcon;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.StringUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssGenerator {

  @NotNull
  public static final String VALUE_ROW_CLASS = "va";

  public static final String PERCENT_CLASS = "pc";

  /**
   * Pixel edge of every SVG image and spacer, and the step by which the width rules grow.
   */
  private final static int ICON_SIZE = 23;
  static final String WIDTH_CLASS_PREFIX = "w";
  static final String VALUE_CLASS_PREFIX = "v";
  /**
   * Number of width rules written; the cell writer ends a run of repeated icons so that its width
   * suffix never passes MAX_CELLS - 1.
   */
  static final int MAX_CELLS = 32;

  @NotNull
  private final Notifier resources;
  /**
   * Keyed by Icon, so an icon is rendered and written once and later lookups reuse its class name.
   */
  @NotNull
  final HashMap<Icon, String> iconClasses = new HashMap<Icon, String>();
  /**
   * Rules are appended here in the order they are created, and nothing is ever removed.
   */
  @NotNull
  public final StringBuilder css = new StringBuilder();
  @NotNull
  final HashMap<Color, String> boldColorClasses = new HashMap<Color, String>();
  @NotNull
  final HashMap<Color, String> colorClasses = new HashMap<Color, String>();
  /**
   * Maps an image class name to the tooltip text of its image; only images that carry a title get
   * an entry.
   */
  @NotNull
  final HashMap<String, String> titles = new HashMap<String, String>();
  /**
   * Names of the ::before classes (spacers and non-value images); HtmlCellWriter checks membership
   * here to decide which pending run a class joins.
   */
  @NotNull
  final HashSet<String> fixedClasses = new HashSet<String>();
  /**
   * Counts every name handed out, so names never repeat within one generator.
   */
  private int classCounter;

  public CssGenerator(@NotNull Notifier resources) {
    this.resources = resources;
  }

  @NotNull
  public String nextClassName() {
    // Example: counter 0 gives "a", 25 gives "z", 26 gives "a0" and 27 gives "a1", which keeps the
    // names short and unique.
    int i = classCounter++;
    String next = i < 26
      ? Character.toString((char) ('a' + i))
      : "a" + (i - 26);
    if (next == null) throw new IllegalStateException("Method must not return null");
    return next;
  }

  void writeWidthRules() {
    // Writes one shared rule per size. For i = 0 the selectors .w0::before and .v0::after get 46px
    // (two icons), and for i = 31 they get 759px (33 icons). A run of n equal icons gets suffix n
    // - 2, so its width is exactly n * 23 pixels.
    for (int i = 0; i < MAX_CELLS; i++) {
      css.append(selector(WIDTH_CLASS_PREFIX + i, false));
      css.append(", ");
      css.append(selector(VALUE_CLASS_PREFIX + i, true));
      css.append("{\n");
      css.append("  width: ").append(ICON_SIZE * (i + 2)).append("px;\n");
      css.append("}\n");
    }
  }


  /**
   * Value images attach to ::after and fixed ones to ::before, so both can share one div with the
   * fixed image first.
   */
  private static String selector(String className, boolean isValue) {
    return "." + className + (isValue ? "::after" : "::before");
  }

  private static String classSelector(String className) {
    return "." + className;
  }

  @NotNull
  private String addImageClass(@NotNull ImageData d, boolean isValue) {

    // The image bytes go inline, so the stylesheet needs no separate image files.
    String dataUri = "data:image/" + d.mimeType + ";base64," + Base64.getEncoder().encodeToString(d.data);

    String iconClass = nextClassName();
    css.append(selector(iconClass, isValue) + "{\n");
    css.append("  display: block;\n");
    css.append("  float: left;\n");
    // Repeat tiling lets a wider width class draw several copies of the same image.
    css.append("  background: url(" + dataUri + ") repeat;\n");
    css.append("  width: " + d.width + "px;\n");
    css.append("  height: " + d.height + "px;\n");
    css.append("  vertical-align: middle;\n");
    // Only ::before classes are recorded; value classes stay out of the set so the cell writer
    // queues them as values.
    if (!isValue) {
      fixedClasses.add(iconClass);
    }

    // Without a content value the pseudo-element is not generated and the image would not show.
    css.append("  content: '';\n");
    css.append("  font-size: '0';\n");

    css.append("}\n");

    if (d.title != null) {
      titles.put(iconClass, d.title);
    }

    if (iconClass == null) throw new IllegalStateException("Method must not return null");
    return iconClass;
  }


  @NotNull
  String addSpacerClass() {
    // Makes a blank block one icon in size, used as a fixed ::before element.
    String iconClass = nextClassName();
    css.append(selector(iconClass, false) + "{\n");
    css.append("  display: block;\n");
    css.append("  float: left;\n");
    css.append("  width: " + ICON_SIZE + "px;\n");
    css.append("  height: " + ICON_SIZE + "px;\n");
    css.append("  vertical-align: middle;\n");

    css.append("  content: '';\n");
    css.append("  font-size: '0';\n");

    css.append("}\n");

    fixedClasses.add(iconClass);

    if (iconClass == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return iconClass;
  }


  @NotNull
  String addSvg(@NotNull String name) throws IOException {
    // Loads the resource as a value (::after) image one icon in size.
    String iconClass = addSvgImage(name, true);
    if (iconClass == null) throw new IllegalStateException("Method must not return null");
    return iconClass;
  }

  @NotNull
  String addSvgImage(@NotNull String res, boolean isValue) throws IOException {
    byte[] b;
    // The bytes are read in full before the stream closes; a null stream is passed to
    // Assertions.fail.
    try (InputStream in = resources.openResource(res)) {
      if (in == null) {
        Assertions.fail();
      }
      b = FileUtils.readBytes(in);
    }
    ImageData i = new ImageData(b, ICON_SIZE, ICON_SIZE, "svg+xml", null);

    String iconClass = addImageClass(i, isValue);

    if (iconClass == null) throw new IllegalStateException("Method must not return null");
    return iconClass;
  }

  @NotNull
  String iconClass(@NotNull Icon icon) throws IOException {
    // A cache miss renders the icon and writes its rule; a hit adds nothing to the stylesheet.
    String ret = iconClasses.get(icon);

    if (ret == null) {
      ImageData data = renderIcon(icon);
      ret = addImageClass(data, true);
      iconClasses.put(icon, ret);
    }
    if (ret == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return ret;
  }

  /**
   * Paints the icon at its own size into an ARGB image and encodes it as PNG. Only a TitledIcon
   * gets a title.
   */
  @NotNull
  private static ImageData renderIcon(Icon icon) throws IOException {
    BufferedImage image = ImageUtils.createArgbImage(
      icon.getIconWidth(),
      icon.getIconHeight());
    icon.paintIcon(null, image.getGraphics(), 0, 0);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ImageIO.write(image, "png", os);
    String title = icon instanceof TitledIcon
      ? StringUtils.concat(((TitledIcon) icon).getTitle(), " - see \"Settings | Filters...\"")
      : null;
    byte[] data = os.toByteArray();
    return new ImageData(data, icon.getIconWidth(), icon.getIconHeight(), "png", title);
  }

  @NotNull
  String colorClass(boolean bold, @Nullable Color color) {
    // Plain uncoloured text needs no class, so callers get an empty string and write a bare div.
    if (!bold && color == null) {
      return "";
    }

    // Bold and non-bold rules live in separate maps because the same colour yields different
    // rules; bold text with no colour is stored under the null key.
    HashMap<Color, String> map = bold ? boldColorClasses : colorClasses;

    String className = map.get(color);

    if (className == null) {
      className = nextClassName();
      css.append(classSelector(className)).append("{\n");
      if (bold) {
        css.append("  font-weight: bold;\n");
      }
      if (color != null) {
        // SwingUtils.toHex supplies the digits and the # is added here.
        String s = SwingUtils.toHex(color);
        css.append("  color:#").append(s).append(";\n");
      }
      css.append("}\n");

      map.put(color, className);
    }

    if (className == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return className;

  }

  /**
   * Carries one image's encoded bytes, its pixel size, the MIME subtype placed after data:image/,
   * and an optional tooltip title.
   */
  static class ImageData {
    @NotNull
    final byte[] data;
    final int width;
    final int height;
    @NotNull
    final String mimeType;
    @Nullable
    final String title;

    public ImageData(@NotNull byte[] b, int width, int height, @NotNull String type, @Nullable String title) {
      data = b;
      this.width = width;
      this.height = height;
      this.mimeType = type;
      this.title = title;
    }
  }
}
