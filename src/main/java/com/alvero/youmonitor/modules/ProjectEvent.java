/*
 * Represents a project build whose name comes from its name attribute.
 */
package com.alvero.youmonitor.modules;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * The build of a project.
 */
public class ProjectEvent extends LogEvent {
  public ProjectEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public String getName() {
    // An empty string when the attribute is absent; ModuleEvent.getProjectName reads this from the
    // nearest enclosing project.
    return attributes.getStringOrDefault("name", "");
  }
}
