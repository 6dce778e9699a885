package com.alvero.remote;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A host and the list of ports where profiler agents may listen on it, kept as the text the user
 * typed: comma-separated ports and ranges, e.g. "10001-10010,10020,10021".
 */
public final class AgentAddress {
  @NotNull
  @SerializedName("host")
  private final String host;
  @NotNull
  @SerializedName("ports")
  public final String ports;

  public AgentAddress(@NotNull String host, @NotNull String ports) {
    this.host = host;
    this.ports = ports;
  }

  @NotNull
  public String getHost() {
    return host;
  }

  /**
   * The ports of the list in its order, a range expanded; null when the text is not a list of
   * ports 1..65535 (empty, a non-number, a reversed range).
   */
  @Nullable
  public static int[] parsePorts(@NotNull String text) {
    ArrayList<Integer> ports = new ArrayList<>();
    for (String part : text.split(",", -1)) {
      part = part.trim();
      int dash = part.indexOf('-');
      int from = parsePort(dash == -1 ? part : part.substring(0, dash));
      int to = dash == -1 ? from : parsePort(part.substring(dash + 1));
      if (from == 0 || to == 0 || to < from) return null;
      for (int port = from; port <= to; port++) {
        ports.add(port);
      }
    }
    int[] result = new int[ports.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ports.get(i);
    }
    return result;
  }

  /**
   * 0 for anything but a port number.
   */
  private static int parsePort(@NotNull String text) {
    text = text.trim();
    if (text.isEmpty() || text.length() > 5) return 0;
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isDigit(text.charAt(i))) return 0;
    }
    int port = Integer.parseInt(text);
    return port <= 0xFFFF ? port : 0;
  }
}
