/*
 * Compile stand-in for the macOS-only com.apple.eawt.OpenFilesHandler (see Application).
 */
package com.apple.eawt;

public interface OpenFilesHandler {
  void openFiles(AppEvent.OpenFilesEvent e);
}
