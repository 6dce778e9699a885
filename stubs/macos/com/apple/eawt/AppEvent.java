/*
 * Compile stand-in for the macOS-only com.apple.eawt.AppEvent (see Application).
 */
package com.apple.eawt;

import java.io.File;
import java.util.List;

/**
 * Extends nothing here, whereas the macOS class extends java.util.EventObject.
 */
public abstract class AppEvent {
  public static class AboutEvent extends AppEvent {
  }

  public static class QuitEvent extends AppEvent {
  }

  public static class OpenFilesEvent extends AppEvent {
    private final List<File> files;

    public OpenFilesEvent(List<File> files) {
      this.files = files;
    }

    public List<File> getFiles() {
      return files;
    }
  }
}
