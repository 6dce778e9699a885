/*
 * Compile stand-in for the macOS-only com.apple.eawt.QuitHandler (see Application).
 */
package com.apple.eawt;

public interface QuitHandler {
  void handleQuitRequestWith(AppEvent.QuitEvent e, QuitResponse response);
}
