package com.alvero.ui.config;

import com.alvero.component.ProfilerAction;
import com.alvero.util.Checks;

import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the application's main window. The instance of the running UI is published in instance.
 */
public abstract class ConfigHolder<F extends JFrame> {
  public static @Nullable ConfigHolder<?> instance;

  private @Nullable ArrayList<Consumer<? super F>> pending = new ArrayList<>();

  public static @NotNull ConfigHolder<?> getInstance() {
    ConfigHolder<?> holder = instance;
    if (holder == null) Checks.fail();
    return holder;
  }

  /**
   * The main window; the first call (on the event thread) creates it.
   */
  public abstract @NotNull F getFrame();

  /**
   * Runs the action on the event thread once the main window exists (at once if it does).
   */
  public final void whenReady(@NotNull Consumer<? super F> action) {
    SwingUtilities.invokeLater(() -> {
      ArrayList<Consumer<? super F>> waiting = pending;
      if (waiting != null) waiting.add(action);
      else action.accept(getFrame());
    });
  }

  /**
   * Called by getFrame once the window is created: runs the actions waiting for it.
   */
  protected final void frameCreated(@NotNull F frame) {
    ArrayList<Consumer<? super F>> waiting = pending;
    pending = null;
    if (waiting != null) waiting.forEach(action -> action.accept(frame));
  }

  /**
   * How the application ends when the user quits it.
   */
  public @NotNull ProfilerAction getExitReason() {
    return ProfilerAction.OK;
  }

  public abstract void exit(@NotNull ProfilerAction action);
}
