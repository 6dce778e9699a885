package com.alvero.youmonitor.modules;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A task run for one module of a project, such as compiling it.
 */
public class ModuleEvent extends LogEvent {
  public ModuleEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public final String moduleName = attributes.getStringOrDefault("module", "");

  /**
   * The enclosing project's name, else the project attribute.
   */
  @NotNull
  public String getProjectName() {
    for (LogEvent e = parent; e != null; e = e.parent) {
      if (e instanceof ProjectEvent) {
        return ((ProjectEvent) e).getName();
      }
    }
    return attributes.getStringOrDefault("project", "");
  }

  /**
   * The task, so that the same task of all modules adds up.
   */
  @NotNull
  public String getGroupKey() {
    return attributes.getStringOrDefault("task", moduleName);
  }
}
