/*
 * Builds usage statistics for a run without a user interface, handing its four dependencies to the
 * base class.
 */
package com.alvero.statistics;

import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.settings.SettingsRegistry;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Statistics of a run without UI: no displays, no consent dialog.
 */
public final class HeadlessUsageStatistics extends UsageStatistics {
  public HeadlessUsageStatistics(@NotNull File statsDirectory, @NotNull SaveScheduler saves, @NotNull DisposableRegistry disposer, @NotNull SettingsRegistry settingsRegistry) {
    super(statsDirectory, saves, disposer, settingsRegistry);
    // init is called only after the base constructor has received all four dependencies.
    init();
  }
}
