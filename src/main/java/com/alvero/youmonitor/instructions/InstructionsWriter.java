package com.alvero.youmonitor.instructions;

import com.alvero.app.Notifier;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the instructions for running builds so that they log into a repository, and shows them.
 */
abstract class InstructionsWriter {
  @NotNull
  private final Notifier notifier;

  protected InstructionsWriter(@NotNull Notifier notifier) {
    this.notifier = notifier;
  }

  public abstract void writeInstructions(@NotNull String repositoryPath);

  /**
   * A text resource of the application, such as a template.
   */
  @NotNull
  protected final String loadResource(@NotNull String path) {
    try (InputStream in = notifier.openResource(path)) {
      if (in == null) {
        throw new ProfilerException("Resource not found: " + path);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return new String(out.toByteArray(), StringUtils.DEFAULT_CHARSET);
    }
    catch (IOException e) {
      throw new ProfilerException("Cannot read resource " + path + ": " + e.getMessage(), e);
    }
  }
}
