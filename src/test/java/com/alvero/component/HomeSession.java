package com.alvero.component;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Test helper: a session of the program built by its own component graph, with the application
 * home (and the config folder in it) in the given folder.
 */
public final class HomeSession {
  private HomeSession() {
  }

  public static @NotNull SessionComponent create(@NotNull StartupMode mode, @NotNull File home) {
    ConfigModule module = new ConfigModule(mode);
    module.setAppHome(home);
    module.setConfigDir(new File(home, "config"));
    return AppComponent2.builder().setModule(module).build().getBuilderHandle().build();
  }
}
