/*
 * Reads and writes XML configuration files in one directory, and loads default XML through a
 * Notifier. A write first moves the old file aside as a backup named with a trailing tilde, and
 * reads fall back to that backup, so a failed write still leaves a loadable copy.
 */
package com.alvero.component;

import com.alvero.app.Notifier;
import com.alvero.util.FileUtils;
import com.alvero.util.XmlUtils;
import com.alvero.util.Logger2.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ConfigStore {
  private final @NotNull File configDir;

  public ConfigStore(final @NotNull File configDir) {
    this.configDir = configDir;
  }

  public final @NotNull File getConfigDir() {
    return configDir;
  }

  /**
   * Returns the root element of the named file, or of its tilde backup if the main file is missing
   * or unreadable. It returns null only when both fail, and logs a warning for each failure.
   */
  public final @Nullable Element loadXml(final @NotNull String fileName) {
    File file = new File(configDir, fileName);

    try {
      return parseXml(file);
    } catch (Exception e) {
      Log.warn("Cannot load XML configuration; " + e.getMessage());
    }

    file = new File(configDir, fileName + "~");

    try {
      return parseXml(file);
    } catch (Exception e) {
      Log.warn("Cannot load XML configuration; " + e.getMessage());
      return null;
    }
  }

  public final void saveXml(final @NotNull String fileName, final @NotNull Document doc) {
    if (!configDir.exists() && !configDir.mkdirs()) {
      Log.error(("Cannot create config directory; configDir=" + configDir));
      return;
    }

    File file = new File(configDir, fileName);

    File backup = null;
    // An older backup is deleted first because renameTo may fail if the target exists. If the
    // rename still fails, the save goes on without a backup.
    if (file.exists()) {
      backup = new File(configDir, file.getName() + "~");
      FileUtils.delete(backup);

      if (!file.renameTo(backup)) {
        Log.warn("Cannot backup config; file=" + file + "; backup=" + backup);  // NON-NLS
      }
    }

    // Write errors are rethrown unchecked, which skips the cleanup below and leaves the backup in
    // place for loadXml.
    try {
      XmlUtils.write(doc, file);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    if (backup != null) {
      FileUtils.delete(backup);
    }
  }

  private static @NotNull Element parseXml(final @NotNull File file) throws Exception {
    if (!file.exists()) {
      throw new Exception("XML configuration does not exist; file=" + file);
    }

    try (var is = new BufferedInputStream(new FileInputStream(file))) {
      Document doc = XmlUtils.newDocumentBuilder().parse(is);
      Element e = doc.getDocumentElement();

      if (e == null) {
        throw new Exception(("There is no XML root element; file=" + file));
      }

      return e;
    }
  }

  /**
   * Returns null when the resource is absent or fails to parse, and closes the stream it opened in
   * both cases.
   */
  public static @Nullable Element loadDefaultXml(
    final @NotNull Notifier resourceLoader,
    final @NotNull String configPath
  ) {
    InputStream is = resourceLoader.openResource(configPath);

    if (is == null) {
      return null;
    }

    try {
      Document document = XmlUtils.parse(is);
      return document.getDocumentElement();
    } catch (Exception e) {
      Log.error("Cannot load default configuration", e);
      return null;
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        Log.error("Cannot close stream", e);
      }
    }
  }
}
