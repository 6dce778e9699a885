package com.alvero.ui;

import com.alvero.AppConfig;
import com.alvero.util.FileIO;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CPU profiling settings the user keeps for the agent, sent with the request that starts CPU
 * profiling: one file for sampling and one for tracing.
 */
public final class AgentSettings {
  @NotNull
  public static final File SAMPLING_FILE = new File(AppConfig.DATA_DIR, "cpu_sampling_settings.txt");
  @NotNull
  public static final File TRACING_FILE = new File(AppConfig.DATA_DIR, "cpu_tracing_settings.txt");

  private AgentSettings() {
  }

  /**
   * The sampling settings, null when the user has none.
   */
  @Nullable
  public static String loadSamplingSettings() {
    return load(SAMPLING_FILE);
  }

  /**
   * The tracing settings, null when the user has none.
   */
  @Nullable
  public static String loadSettingsWithoutFilters() {
    return load(TRACING_FILE);
  }

  @Nullable
  private static String load(@NotNull File file) {
    return file.isFile() ? FileIO.readText(file) : null;
  }
}
