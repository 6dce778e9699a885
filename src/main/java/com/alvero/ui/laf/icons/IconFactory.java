/*
 * Wraps an image as a Swing Icon kept in ARGB form and derives variants from it: tinted icons that
 * keep only each pixel's alpha and replace the colour, an icon with a corner badge, and a grey,
 * faded disabled version. Tinted images are built once per ARGB value and cached per instance.
 * Sources can be any Image, any Icon or a class path resource.
 */
package com.alvero.ui.laf.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An icon image that can also be drawn in other colors: its shape (the alpha of its pixels) is
 * painted in the color asked for. Tinted icons follow ColorPair colors at paint time.
 */
public class IconFactory implements Icon {
  private final @NotNull BufferedImage image;
  private final @NotNull HashMap<Integer, BufferedImage> tinted = new HashMap<>();

  public IconFactory(final @NotNull Image image) {
    // Stored as TYPE_INT_ARGB so that per-pixel reads and alpha handling work the same for every
    // source.
    this.image = toBuffered(image);
  }

  /**
   * Loads a class path resource; a missing or unreadable image gives a blank 16x16 icon.
   */
  public static @NotNull IconFactory load(final @NotNull String resourcePath) {
    BufferedImage image = null;
    try (InputStream in = IconFactory.class.getResourceAsStream(resourcePath)) {
      if (in != null) image = ImageIO.read(in);
    } catch (IOException ignored) {
    }
    return new IconFactory(image != null ? image : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }

  public static @NotNull IconFactory fromIcon(final @NotNull Icon icon) {
    if (icon instanceof IconFactory) return (IconFactory)icon;
    // Icons reporting zero or negative size still get a 1x1 canvas; they are painted with no
    // component.
    final BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = image.createGraphics();
    try {
      icon.paintIcon(null, g, 0, 0);
    } finally {
      g.dispose();
    }
    return new IconFactory(image);
  }

  private static @NotNull BufferedImage toBuffered(final @NotNull Image image) {
    // An image already in TYPE_INT_ARGB is kept as the same object.
    if (image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB) {
      return (BufferedImage)image;
    }
    // getWidth(null) and getHeight(null) return -1 while an image is not yet loaded; Math.max
    // keeps each size at least 1.
    final BufferedImage result = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = result.createGraphics();
    try {
      g.drawImage(image, 0, 0, null);
    } finally {
      g.dispose();
    }
    return result;
  }

  public final @NotNull BufferedImage getImage() {
    return image;
  }

  /**
   * The icon drawn in the given color; a ColorPair is resolved each time it is painted.
   */
  public @NotNull Icon createIcon(final @NotNull Color color) {
    return new Icon() {
      @Override
      public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        // getRGB is read on each paint, so a Color whose value changes gets a fresh tint, which is
        // then cached for that value.
        g.drawImage(tint(color.getRGB()), x, y, null);
      }

      @Override
      public int getIconWidth() {
        return image.getWidth();
      }

      @Override
      public int getIconHeight() {
        return image.getHeight();
      }
    };
  }

  /**
   * The icon in the tint of a theme part, for example Theme.TOOLBAR.
   */
  public @NotNull Icon withTheme(final @NotNull Color themeColor) {
    return createIcon(themeColor);
  }

  /**
   * The icon with a badge drawn over its bottom-right corner.
   */
  public @NotNull IconFactory withOverlay(final @NotNull Icon badge) {
    final BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = result.createGraphics();
    try {
      g.drawImage(image, 0, 0, null);
      // Aligns the badge's bottom-right corner with the icon's; a larger badge starts at a
      // negative offset and is clipped.
      badge.paintIcon(null, g, image.getWidth() - badge.getIconWidth(), image.getHeight() - badge.getIconHeight());
    } finally {
      g.dispose();
    }
    return new IconFactory(result);
  }

  /**
   * The icon grayed out and faded, for disabled buttons.
   */
  public @NotNull Icon toDisabled() {
    final BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        final int argb = image.getRGB(x, y);
        // Luminance weighted 30, 59 and 11 percent. Example: opaque pure red gives gray 255 * 30 /
        // 100 = 76.
        final int gray = (((argb >> 16) & 0xFF) * 30 + ((argb >> 8) & 0xFF) * 59 + (argb & 0xFF) * 11) / 100;
        // Alpha is cut to two fifths: 255 becomes 102.
        final int alpha = ((argb >>> 24) * 2) / 5;
        result.setRGB(x, y, alpha << 24 | gray << 16 | gray << 8 | gray);
      }
    }
    return new IconFactory(result);
  }

  private @NotNull BufferedImage tint(final int rgb) {
    return tinted.computeIfAbsent(rgb, key -> {
      final BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
      // The colour's own alpha scales every pixel's alpha. Example: pixel alpha 200 with colour
      // alpha 128 gives 200 * 128 / 255 = 100.
      final int colorAlpha = rgb >>> 24;
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          final int alpha = (image.getRGB(x, y) >>> 24) * colorAlpha / 255;
          // Only alpha comes from the source pixel; red, green and blue all come from the colour.
          result.setRGB(x, y, alpha << 24 | (rgb & 0xFFFFFF));
        }
      }
      return result;
    });
  }

  @Override
  public void paintIcon(final @Nullable Component c, final Graphics g, final int x, final int y) {
    // Paints the untinted image; the component argument is not used.
    g.drawImage(image, x, y, null);
  }

  @Override
  public int getIconWidth() {
    return image.getWidth();
  }

  @Override
  public int getIconHeight() {
    return image.getHeight();
  }
}
