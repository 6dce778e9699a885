/*
 * Client side of the loopback control protocol. Each public command opens a new connection to the
 * given port, sends UiControlServer's handshakeRequest followed by the newline-joined command, and
 * reports whether the reply equals handshakeResponse; no connection is kept between calls.
 */
package com.alvero.ui3;

import com.alvero.controller.ProtocolIo;
import com.alvero.util.NetUtils;
import com.alvero.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UiControlClient {
  public UiControlClient(int port) {
    this.port = port;
  }

  private final int port;

  public final int getPort() {
    return port;
  }

  public final boolean activateWindow() {
    return send(UiControlServer.activateWindowCommand);
  }

  public final boolean connect(int processPort, long runId, @Nullable String snapshotDir) {
    // A null snapshotDir goes out as an empty fourth field, which the server treats as no
    // directory; connect(5000, 7, null) sends the command, "5000", "7" and an empty last field.
    return send(UiControlServer.connectCommand, Integer.toString(processPort), Long.toString(runId), StringUtils.nullToEmpty(snapshotDir));
  }

  public final boolean ping() {
    return send(UiControlServer.pingCommand);
  }

  // Sends one newline-joined command; true only if the server answers with the expected handshake
  private boolean send(@NotNull String... args) {
    if (args == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      try {
        try (
            Socket socket = new Socket(NetUtils.getLocalhost(), port);
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream is = new DataInputStream(new BufferedInputStream(socket.getInputStream()))
        ) {
          // The 5 second limit bounds only the wait for the reply; the connection attempt in the
          // Socket constructor happens before it is set.
          socket.setSoTimeout(5000);
          os.writeLong(UiControlServer.handshakeRequest);
          ProtocolIo.writeString(os, StringUtils.join(args, "\n", false));
          os.flush();
          // The server writes failureCode (0) when it rejects a request, so only an exact match
          // counts as success.
          return is.readLong() == UiControlServer.handshakeResponse;
        }
      } catch (Throwable ignore) {
        // A refused connection, a timeout or any other failure is reported as false rather than
        // thrown.
        return false;
      }
    }
  }
}
