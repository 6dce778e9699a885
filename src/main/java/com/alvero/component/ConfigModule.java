/*
 * Holds the startup mode and the three location values that the graph injects under Location
 * qualifiers, with defaults set in the constructor that the setters may replace. The provide
 * methods read the fields on each call, so a setter affects only values provided afterwards.
 */
package com.alvero.component;

import com.alvero.AppConfig;

import dagger.Module;
import dagger.Provides;

import java.io.File;

import org.jetbrains.annotations.NotNull;

@Module
public final class ConfigModule {
  private final @NotNull StartupMode mode;

  private @NotNull File myAppHome;
  private @NotNull String @NotNull [] commandLineArgs;
  private @NotNull File configDir;

  public ConfigModule(final @NotNull StartupMode mode) {
    commandLineArgs = new String[0];
    this.mode = mode;
    myAppHome = AppConfig.DATA_DIR;
    // Derived once here: a later setAppHome does not move configDir, so both setters are needed to
    // relocate it.
    configDir = new File(myAppHome, "config");
  }

  @Provides
  public @NotNull StartupMode provideMode() {
    return mode;
  }

  @Provides
  @Location(kind = Location.LocationKind.APP_HOME)
  public @NotNull File provideAppHome() {
    return myAppHome;
  }

  public void setAppHome(final @NotNull File myAppHome) {
    this.myAppHome = myAppHome;
  }

  @Provides
  @Location(kind = Location.LocationKind.COMMAND_LINE_ARGS)
  public @NotNull String @NotNull [] provideCommandLineArgs() {
    return commandLineArgs;
  }

  public void setCommandLineArgs(final @NotNull String @NotNull [] commandLineArgs) {
    this.commandLineArgs = commandLineArgs;
  }

  @Provides
  @Location(kind = Location.LocationKind.CONFIG_DIR)
  public @NotNull File provideConfigDir() {
    return configDir;
  }

  public void setConfigDir(final @NotNull File configDir) {
    this.configDir = configDir;
  }
}
