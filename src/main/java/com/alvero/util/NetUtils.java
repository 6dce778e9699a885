/*
 * Networking helpers for starting a profiling session: choosing a port, connecting a
 * LocalController to it with retries, and giving the loopback host's address.
 */
package com.alvero.util;

import com.alvero.Natives;
import com.alvero.controller.ProfilerController;
import com.alvero.snapshot2.LocalController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.jetbrains.annotations.NotNull;

public final class NetUtils {
  public static int findFreePort() {
    // Asks Natives.getFreePort with bounds 10001 and 10010 first; a result of zero or below falls
    // back to the ephemeral port the OS assigns when binding port 0, released again before
    // returning.
    final int result = Natives.getFreePort(10001, 10010);
    if (result > 0) {
      return result;
    }
    try (ServerSocket tempServer = new ServerSocket(0)) {
      return tempServer.getLocalPort();
    } catch (IOException e) {
      throw new ProfilerException("Launch failed: cannot allocate agent port: maximum connections reached?", e);
    }
  }

  @NotNull
  public static ProfilerController connectWithRetries(int port) {
    Exception last = null;
    int count = 0;
    // Makes up to 15 attempts, sleeping one second after each failure, about 15 seconds in the
    // worst case; the last failure is wrapped and thrown.
    while (count < 15) {
      try {
        return new LocalController(port);
      } catch (Exception e) {
        last = e;
        MathUtil.sleep(1_000);
        count++;
      }
    }
    throw new WrappedException(last);
  }

  @NotNull
  public static String getLocalhost() {
    final String name = InetAddress.getLoopbackAddress().getHostAddress();
    if (name == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return name;
  }
}
