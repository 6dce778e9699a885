package com.alvero.app;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the resources bundled with the application (templates, images, default configs) from the
 * class path.
 */
public class Notifier {
  /**
   * Returns null when there is no such resource. The caller closes the stream.
   */
  public @Nullable InputStream openResource(@NotNull String path) {
    return Notifier.class.getResourceAsStream(path);
  }
}
