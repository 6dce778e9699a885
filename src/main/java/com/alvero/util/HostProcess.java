package com.alvero.util;

import com.alvero.AppConfig;
import com.alvero.util.Logger2.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A child process of the host: run runs it to the end and collects its standard output (with
 * capture, its error output too), start launches it without waiting.
 */
public final class HostProcess {
  /**
   * The exit code and the collected output of a finished process. A process that could not be
   * started (with setIgnoreErrors) gives exit code -1 and no output.
   */
  public static final class HostProcessResult {
    public final int exitCode;
    @NotNull public final byte[] output;
    @NotNull public final String stdout;
    @NotNull public final String[] outputLines;

    HostProcessResult(int exitCode, @NotNull byte[] output) {
      this.exitCode = exitCode;
      this.output = output;
      stdout = StringUtils.bytesToString(output);
      outputLines = stdout.isEmpty() ? new String[0] : stdout.split("\r?\n");
    }

    @NotNull
    public String getOutput() {
      return stdout;
    }

    @NotNull
    public String describe() {
      return "exit code: " + exitCode + "\n" + stdout;
    }
  }

  @NotNull private final ProcessBuilder builder;
  @Nullable private String input;
  private boolean ignoreErrors;
  private boolean async;

  public HostProcess(@NotNull String... command) {
    builder = new ProcessBuilder(command);
  }

  @NotNull
  public HostProcess setWorkingDirectory(@NotNull File directory) {
    builder.directory(directory);
    return this;
  }

  @NotNull
  public HostProcess setEnv(@NotNull String name, @NotNull String value) {
    builder.environment().put(name, value);
    return this;
  }

  /**
   * The error output is collected together with the standard output.
   */
  @NotNull
  public HostProcess capture() {
    builder.redirectErrorStream(true);
    return this;
  }

  /**
   * A process that cannot be started gives a result with exit code -1 instead of an exception.
   */
  @NotNull
  public HostProcess setIgnoreErrors(boolean ignoreErrors) {
    this.ignoreErrors = ignoreErrors;
    return this;
  }

  /**
   * With async, start(Holder) returns at once and its future completes when the process ends.
   */
  @NotNull
  public HostProcess setAsync(boolean async) {
    this.async = async;
    return this;
  }

  /**
   * Text written to the process input, which is then closed.
   */
  @NotNull
  public HostProcess withInput(@NotNull String input) {
    this.input = input;
    return this;
  }

  /**
   * Runs the process to the end.
   */
  @NotNull
  public HostProcessResult run() {
    Process process;
    if (!builder.redirectErrorStream()) builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    try {
      process = launch();
    } catch (ProfilerException e) {
      if (ignoreErrors) return new HostProcessResult(-1, new byte[0]);
      throw e;
    }
    return collect(process);
  }

  /**
   * Launches the process and does not wait for it; its output is discarded.
   */
  public void start() {
    builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    launch();
  }

  /**
   * Launches the process, hands it to the holder and returns its result to come.
   */
  @NotNull
  public Future<HostProcessResult> start(@NotNull Holder<Process> holder) {
    Process process = launch();
    holder.set(process);
    if (!async) return CompletableFuture.completedFuture(collect(process));
    return CompletableFuture.supplyAsync(() -> collect(process));
  }

  /**
   * Ends the process with the given id forcibly.
   */
  @NotNull
  public static HostProcessResult kill(int pid) {
    HostProcess process = AppConfig.IS_WINDOWS
                          ? new HostProcess("taskkill", "/F", "/PID", Integer.toString(pid))
                          : new HostProcess("kill", "-9", Integer.toString(pid));
    return process.capture().setIgnoreErrors(true).run();
  }

  @NotNull
  private Process launch() {
    try {
      Process process = builder.start();
      if (input != null) {
        try (OutputStream os = process.getOutputStream()) {
          os.write(input.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
          process.destroy();
          throw e;
        }
      }
      return process;
    } catch (IOException e) {
      Log.warn("Cannot run " + Arrays.toString(builder.command().toArray()) + ": " + e.getMessage());
      throw new ProfilerException("Cannot run " + builder.command().get(0), e);
    }
  }

  @NotNull
  private static HostProcessResult collect(@NotNull Process process) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream is = process.getInputStream()) {
      is.transferTo(out);
      return new HostProcessResult(process.waitFor(), out.toByteArray());
    } catch (IOException e) {
      return new HostProcessResult(-1, out.toByteArray());
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      return new HostProcessResult(-1, out.toByteArray());
    }
  }
}
