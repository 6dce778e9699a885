package com.alvero.license;

import com.alvero.AppConfig;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * This installation of the UI as the license service knows it.
 */
final class Ui {
  private static String clientId;

  /**
   * A random id made on first use and kept in the data directory.
   */
  @NotNull
  static synchronized String getClientId() {
    if (clientId != null) return clientId;
    File file = new File(AppConfig.DATA_DIR, "client.id");
    try {
      if (file.isFile()) {
        String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        if (!s.isEmpty()) return clientId = s;
      }
      String id = UUID.randomUUID().toString();
      Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
      Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
      return clientId = id;
    } catch (IOException e) {
      Log.warn("Cannot keep client id in " + file, e);
      return clientId = UUID.randomUUID().toString();
    }
  }
}
