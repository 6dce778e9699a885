package com.alvero.ui;

import com.alvero.util.ProfilerException;

/**
 * Size limit of exported images: one ARGB raster holds at most Integer.MAX_VALUE pixels.
 */
public final class ImageLimits {
  private ImageLimits() {
  }

  public static void checkSize(int width, int height) {
    if (width <= 0 || height <= 0 || (long)width * height > Integer.MAX_VALUE) {
      throw new ProfilerException("Image of " + width + " x " + height + " pixels is too large to export");
    }
  }
}
