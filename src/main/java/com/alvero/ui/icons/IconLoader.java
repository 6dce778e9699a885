/*
 * Caches one IconFactory per resource path, reading images through the Notifier's openResource. A
 * resource that is absent, unreadable or not a recognized image format gives a transparent 16x16
 * image.
 */
package com.alvero.ui.icons;

import com.alvero.app.Notifier;
import com.alvero.ui.laf.icons.IconFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the application's icon images by resource path, each once; a missing image gives a blank
 * icon.
 */
public class IconLoader {
  private final @NotNull Notifier resources;
  private final @NotNull HashMap<String, IconFactory> icons = new HashMap<>();

  public IconLoader(@NotNull Notifier resources) {
    this.resources = resources;
  }

  /**
   * Synchronized so that concurrent callers share one map and each path is loaded at most once.
   */
  public synchronized @NotNull IconFactory getIcon(@NotNull String path) {
    return icons.computeIfAbsent(path, this::load);
  }

  private @NotNull IconFactory load(@NotNull String path) {
    BufferedImage image = null;
    try (InputStream in = resources.openResource(path)) {
      if (in != null) image = ImageIO.read(in);
    } catch (IOException ignored) {
    }
    return new IconFactory(image != null ? image : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }
}
