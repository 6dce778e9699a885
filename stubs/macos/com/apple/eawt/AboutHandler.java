/*
 * Compile stand-in for the macOS-only com.apple.eawt.AboutHandler (see Application).
 */
package com.apple.eawt;

public interface AboutHandler {
  void handleAbout(AppEvent.AboutEvent e);
}
