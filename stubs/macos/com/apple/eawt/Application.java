/*
 * Compile stand-in for the macOS-only com.apple.eawt.Application, which no Java 11 JDK off macOS
 * holds. It only keeps the handlers set on it; no macOS event ever reaches them. It is compiled so
 * that ak/macos/MacHandlers builds, and is left out of the shipped jar.
 */
package com.apple.eawt;

public class Application {
  private static final Application application = new Application();

  private AboutHandler aboutHandler;
  private OpenFilesHandler openFileHandler;
  private QuitHandler quitHandler;

  public static Application getApplication() {
    return application;
  }

  public void setAboutHandler(AboutHandler handler) {
    aboutHandler = handler;
  }

  public void setOpenFileHandler(OpenFilesHandler handler) {
    openFileHandler = handler;
  }

  public void setQuitHandler(QuitHandler handler) {
    quitHandler = handler;
  }
}
