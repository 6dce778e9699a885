/*
 * Compile stand-in for the macOS-only com.apple.eawt.QuitResponse (see Application).
 */
package com.apple.eawt;

public class QuitResponse {
  private boolean cancelled;

  public void cancelQuit() {
    cancelled = true;
  }
}
