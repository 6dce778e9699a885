/*
 * Keeps one main window, created lazily. getFrame builds the SettingsModel on its first call,
 * routes window closing to exit, caches it and calls frameCreated; later calls return the cached
 * window. exit posts the given action to the session unless the user declines the confirmation.
 */
package com.alvero.ui;

import com.alvero.component.ProfilerAction;
import com.alvero.component.SessionComponent;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.util.MessageDialogs;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The session's user interface: its main window, created on first use, and how it ends.
 */
public final class SettingsController extends ConfigHolder<SettingsModel> {
  private final @NotNull SessionComponent session;
  private @Nullable SettingsModel frame;

  public SettingsController(@NotNull SessionComponent session) {
    this.session = session;
  }

  @Override
  public @NotNull SettingsModel getFrame() {
    SettingsModel result = frame;
    if (result == null) {
      result = new SettingsModel(session);
      // SettingsModel uses DO_NOTHING_ON_CLOSE, so closing the window acts only through this
      // listener.
      result.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          exit(getExitReason());
        }
      });
      // Cached before frameCreated runs, so any getFrame call reached from it returns this window
      // instead of building a second one.
      frame = result;
      frameCreated(result);
    }
    return result;
  }

  public @NotNull SettingsModel getModel() {
    return getFrame();
  }

  /**
   * Small screens get tighter spacing.
   */
  public boolean isCompactLayout() {
    // Headless counts as compact. Otherwise, usable screen height below 800 pixels, as on a
    // 768-pixel-tall display, gives the tighter layout.
    return GraphicsEnvironment.isHeadless() || GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height < 800;
  }

  /**
   * With Settings | Show Confirmation on Exit on, the user is asked first.
   */
  @Override
  public void exit(@NotNull ProfilerAction action) {
    // Any answer other than index 0, the Exit button, leaves without posting the action.
    if (session.getUiState().isConfirmExit() &&
        MessageDialogs.showOption("Exit the profiler?", "Acme Observer 2021.6-b257", new String[]{"Exit{x}", "Cancel"}, 0) != 0) {
      return;
    }
    session.postEvent(action);
  }
}
