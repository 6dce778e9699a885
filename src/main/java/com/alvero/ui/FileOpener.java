package com.alvero.ui;

import com.alvero.settings.SettingsRegistry;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.jetbrains.annotations.NotNull;

/**
 * Hands files, folders and web pages to the desktop: the file manager, the application registered
 * for a file, and the browser. Site paths (starting with "/") are resolved against the site root.
 */
public final class FileOpener {
  public static final @NotNull String OPEN_LABEL = "Open";
  public static final @NotNull String REVEAL_LABEL = "Show in Folder";

  private static volatile boolean installed;

  private FileOpener() {
  }

  /**
   * Called when the UI starts; before that (headless modes) nothing is handed to the desktop.
   */
  public static void install(@NotNull SettingsRegistry settings) {
    installed = true;
  }

  /**
   * Opens a web page: a full URL, or a path on the site ("" is the site root).
   */
  public static void open(@NotNull String urlOrSitePath) {
    String url = urlOrSitePath.isEmpty() || urlOrSitePath.startsWith("/") ? SiteUrls.buildSiteUrl(urlOrSitePath) : urlOrSitePath;
    run("browse", url, () -> Desktop.getDesktop().browse(new URI(url)), Desktop.Action.BROWSE);
  }

  /**
   * Opens the file with the application registered for it, or a folder in the file manager.
   */
  public static void open(@NotNull File file) {
    run("open", file.getPath(), () -> Desktop.getDesktop().open(file), Desktop.Action.OPEN);
  }

  public static void openInEditor(@NotNull File file) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.EDIT)) {
      run("edit", file.getPath(), () -> Desktop.getDesktop().edit(file), Desktop.Action.EDIT);
    } else {
      open(file);
    }
  }

  /**
   * Shows the file in its folder, selected where the desktop supports that.
   */
  public static void reveal(@NotNull File file) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
      run("reveal", file.getPath(), () -> Desktop.getDesktop().browseFileDirectory(file), Desktop.Action.BROWSE_FILE_DIR);
    } else {
      File folder = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
      if (folder != null) open(folder);
    }
  }

  private interface DesktopCall {
    void run() throws Exception;
  }

  private static void run(@NotNull String what, @NotNull String target, @NotNull DesktopCall call, @NotNull Desktop.Action action) {
    Log.info("FileOpener: " + what + " " + target);
    if (!installed) return;
    try {
      if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
        throw new UnsupportedOperationException("the desktop does not support " + action);
      }
      call.run();
    } catch (Exception e) {
      Log.warn("Cannot " + what + " " + target + ": " + e);
      MessageDialogs.showError("Cannot open " + target + "\n" + e.getMessage());
    }
  }
}
