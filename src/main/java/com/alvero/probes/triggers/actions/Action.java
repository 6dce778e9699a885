package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.Serialization;

import org.jetbrains.annotations.NotNull;

/**
 * What a trigger does when its event happens. The text form is one line: the external name
 * (Serialization.getExternalNameByClass) and the fields as key=value.
 */
public abstract class Action {
  @NotNull
  public String serialize() {
    return Serialization.serialize(this);
  }
}
