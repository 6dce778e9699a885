/*
 * Saves a view component as a PNG file. The image is as wide as the view and as tall as the chart
 * layout's header height. Painting runs inside SwingUtils.invokeAndWait, and the graphics are
 * disposed only after that returns.
 */
package com.alvero.export;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.view.ViewComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

public final class ImageExporter {
  public static void writePng(@NotNull ViewComponent<?> view, @NotNull File file) throws IOException {
    // The file stream is closed by try-with-resources even when rendering fails.
    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
      ImageExporter.renderPng(view, outputStream);
    }
  }

  private static void renderPng(@NotNull ViewComponent<?> view, @NotNull OutputStream o) throws IOException {
    Dimension s = view.getSize();
    int h = view.getChartLayout().getHeaderHeight();
    BufferedImage image = ExportUtils.createImage(s.width, h);
    Graphics g = image.createGraphics();
    // only the bottom part of the view, h pixels high, goes into the image
    SwingUtils.invokeAndWait(() -> {
      // For example, a view 400 high with a header height of 30 gives y = 370, so rows 370 to 399
      // of the view are drawn at 0 to 29 of the image.
      int y = s.height - h;
      g.translate(0, -y);
      g.setClip(0, y, s.width, h);
      view.paint(g);
    });
    g.dispose();
    ImageIO.write(image, "png", o);
  }
}
