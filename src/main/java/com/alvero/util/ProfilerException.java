package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error whose message is meant for the user. It may carry an action that brings the user to the
 * cause, for example by focusing the field holding the wrong value.
 */
public class ProfilerException extends RuntimeException {
  @Nullable
  private final Runnable focusAction;

  public ProfilerException(@NotNull final String message) {
    this(message, (Throwable)null, null);
  }

  public ProfilerException(@NotNull final String message, @Nullable final Throwable cause) {
    this(message, cause, null);
  }

  /**
   * The detail goes on its own line after the message.
   */
  public ProfilerException(@NotNull final String message, @NotNull final String detail) {
    this(message + "\n" + detail, (Throwable)null, null);
  }

  public ProfilerException(@NotNull final String message, @Nullable final Throwable cause, @Nullable final Runnable focusAction) {
    super(message, cause);
    this.focusAction = focusAction;
  }

  @Nullable
  public Runnable getFocusAction() {
    return focusAction;
  }

  /**
   * A ProfilerException is returned as is; anything else is wrapped with its own message.
   */
  @NotNull
  public static ProfilerException wrap(@NotNull final Throwable e) {
    if (e instanceof ProfilerException) return (ProfilerException)e;
    final String message = e.getMessage();
    return new ProfilerException(message != null ? message : e.toString(), e);
  }
}
