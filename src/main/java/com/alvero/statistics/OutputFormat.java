/*
 * Holds the statistics tree that Gson maps to the keys named in each field's annotation: counters,
 * properties, sessions per version, display sizes and two event lists; the add methods append to
 * the event lists in call order.
 */
package com.alvero.statistics;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The statistics as saved to the JSON file and sent.
 */
final class OutputFormat {
  /**
   * Category, then key, then count or maximum.
   */
  @SerializedName("counters")
  @NotNull
  public HashMap<String, HashMap<String, Long>> counters = new HashMap<>();

  @SerializedName("properties")
  @NotNull
  public HashMap<String, String> properties = new HashMap<>();

  /**
   * By version name.
   */
  @SerializedName("sessions")
  @NotNull
  public HashMap<String, Session> sessions = new HashMap<>();

  /**
   * Each entry is one display size, and equal sizes are kept as separate entries.
   */
  @SerializedName("displays")
  @NotNull
  public ArrayList<DisplayResolution> displays = new ArrayList<>();

  @SerializedName("events")
  @NotNull
  public ArrayList<StatsEvent> events = new ArrayList<>();

  @SerializedName("sessionEvents")
  @NotNull
  public ArrayList<StatsEvent> sessionEvents = new ArrayList<>();

  public void addEvent(@NotNull StatsEvent event) {
    events.add(event);
  }

  public void addSessionEvent(@NotNull StatsEvent event) {
    sessionEvents.add(event);
  }
}
