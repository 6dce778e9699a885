/*
 * Holds a network address string together with the host and port split out of it. The string
 * constructors parse "host:port", or a bare "host" when a default port is given, through
 * parseAddress, which fills two holders and returns an error message or null. On error the host
 * becomes "" and the port 0, and the message stays available from getErrorMessage. Equality and
 * hashing use only the address string.
 */
package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HostPort {
  @NotNull
  public final String address;

  public HostPort(@NotNull final String address) {
    // A null default port means the address itself must contain a port.
    this(address, (Integer) null);
  }

  /**
   * A host and port as they are, unchecked; the address is "host:port".
   */
  public HostPort(@NotNull final String host, final int port) {
    this.address = host + ":" + port;
    this.errorMessage = null;
    this.host = host;
    this.port = port;
  }

  public HostPort(@NotNull final String address, @Nullable final Integer defaultPort) {
    this.address = address;

    final Holder<String> hostHolder = new Holder<>();
    // The ChunkStats instance serves as the int holder for the port through its set and get.
    final ChunkStats portHolder = new ChunkStats();
    errorMessage = parseAddress(address, defaultPort, hostHolder, portHolder);

    if (errorMessage != null) {
      host = "";
      port = 0;
    } else {
      host = hostHolder.get();
      port = portHolder.get();
    }
  }

  public int getPort() {
    return port;
  }

  @Nullable
  public String getErrorMessage() {
    return errorMessage;
  }

  @Nullable
  private static String parseAddress(@NotNull final String address, @Nullable Integer defaultPort, @NotNull final Holder<String> hostHolder, final ChunkStats portHolder) {
    // Resetting first means every error return leaves the holders at null and 0.
    hostHolder.set(null);
    portHolder.set(0);

    final String adviceForProperFormat;
    if (defaultPort != null)
      adviceForProperFormat = " (format \"host:port\" or \"host\")";
    else
      adviceForProperFormat = " (format \"host:port\")";

    if (address.isEmpty()) {
      return "Host name or IP address should be specified" + adviceForProperFormat;
    }

    // Splits at the first colon, so "a:b:80" gives host "a" and port text "b:80", which then fails
    // the number parse.
    final int hostEnd = address.indexOf(':');
    if (hostEnd == -1) {
      // Without a colon, "localhost" with default 8080 yields host "localhost" and port 8080;
      // without a default it is an error.
      if (defaultPort == null) {
        return "Port must be specified" + adviceForProperFormat;
      }
      hostHolder.set(address);
      portHolder.set(defaultPort);
      return null;
    }

    final String host = address.substring(0, hostEnd);
    final String portStr = address.substring(hostEnd + 1);

    if (host.isEmpty()) {
      return "Host name or IP address should be specified" + adviceForProperFormat;
    }
    if (portStr.isEmpty()) {
      return "Port should be specified" + adviceForProperFormat;
    }
    try {
      portHolder.set(Integer.parseInt(portStr));
    } catch (NumberFormatException e) {
      return "Port should be a number";
    }

    // Only 1..65535 passes; e.g. "h:0" and "h:70000" are rejected, while "h:-1" parses and then
    // fails here.
    if (portHolder.get() <= 0 || portHolder.get() > 0xFFFF) {
      return "Port should be in the range 1..65535";
    }
    // The host is set only after the port passes, so success is the only path that fills both
    // holders.
    hostHolder.set(host);
    return null;
  }

  @Nullable
  private final String errorMessage;
  @NotNull
  public final String host;
  public final int port;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HostPort hostPort = (HostPort) o;

    // The error state and the parsed parts play no role, so two instances are equal whenever their
    // address strings match.
    if (!address.equals(hostPort.address)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return address.hashCode();
  }
}
