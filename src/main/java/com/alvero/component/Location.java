/*
 * Qualifier that tells apart the two File bindings for app home and config directory, plus the
 * argument array; runtime retention keeps it readable by reflection.
 */
package com.alvero.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

import org.jetbrains.annotations.NotNull;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface Location {
  enum LocationKind {
    APP_HOME,
    COMMAND_LINE_ARGS,
    CONFIG_DIR,
  }

  @NotNull LocationKind kind();
}
