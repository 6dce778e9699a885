/*
 * Installs About, Open File and Quit handlers on the macOS Application object, adapting each event
 * to a plain Runnable or File consumer.
 */
package com.alvero.ak.macos;

import com.apple.eawt.Application;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class MacHandlers {
  public static void onAbout(@NotNull final Runnable aboutHandler) {
    getApplication().setAboutHandler(e -> aboutHandler.run());
  }

  public static void onOpenFile(@NotNull final Consumer<File> fileHandler) {
    getApplication().setOpenFileHandler(e -> {
      final List<File> files = e.getFiles();
      // Only the first file is passed on, and an empty list is ignored.
      if (files.isEmpty()) return;
      fileHandler.accept(files.get(0));
    });
  }

  public static void onQuit(@NotNull final Runnable quitHandler) {
    getApplication().setQuitHandler((e, r) -> {
      // The quit is cancelled first, so the app exits only if quitHandler itself shuts it down.
      r.cancelQuit();
      quitHandler.run();
    });
  }

  @NotNull
  private static Application getApplication() {
    return Application.getApplication();
  }
}
