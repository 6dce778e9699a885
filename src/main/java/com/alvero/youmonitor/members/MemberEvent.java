/*
 * Event that copies its "class" and "member" attributes into two final strings, each empty by
 * default.
 */
package com.alvero.youmonitor.members;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * An access to a monitored field or member.
 */
public class MemberEvent extends LogEvent {
  public MemberEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  /**
   * Field initializers run after the super call, so attributes is already set here.
   */
  @NotNull
  public final String className = attributes.getStringOrDefault("class", "");
  @NotNull
  public final String memberName = attributes.getStringOrDefault("member", "");
}
