package com.alvero.statistics;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;

/**
 * What was used in one version of the application: its features, how long it was active and how
 * long each named component was visible.
 */
public final class Session {
  @SerializedName("activeMs")
  public long activeTimeMs;

  @SerializedName("features")
  @NotNull
  public LinkedHashSet<String> features = new LinkedHashSet<>();

  @SerializedName("components")
  @NotNull
  public ArrayList<TimedEntry> components = new ArrayList<>();

  public void addFeature(@NotNull String name) {
    features.add(name);
  }

  public void addComponentTime(@NotNull String name, long durationMs) {
    for (TimedEntry entry : components) {
      if (entry.id.equals(name)) {
        entry.durationMs += durationMs;
        return;
      }
    }
    TimedEntry entry = new TimedEntry(name);
    entry.durationMs = durationMs;
    components.add(entry);
  }
}
