/*
 * Loopback control server that lets another instance send this one commands. The constructor binds
 * a ServerSocket on a port chosen by the OS, writes a marker file carrying that port so
 * InstanceFinder can find it, starts one listener thread, and registers destroy so shutdown closes
 * the socket and deletes the marker. Each connection carries a handshake number and one
 * newline-separated command: ping, activate window or connect, with the last two acting on the
 * Swing event thread. The reply is handshakeResponse on success and failureCode otherwise.
 */
package com.alvero.ui3;

import com.alvero.component.SessionComponent;
import com.alvero.controller.ProtocolIo;
import com.alvero.snapshot2.LocalController;
import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.MarkerFiles;
import com.alvero.util.StringUtils;
import com.alvero.util.WrappedException;
import com.alvero.util.concurrent.BackgroundTasks;
import com.alvero.util.Logger2.Log;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UiControlServer {
  public UiControlServer(@NotNull SessionComponent appComponent) {
    if (appComponent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      this.appComponent = appComponent;
      this.openSocket();
      // openSocket runs before destroy is registered; if the socket cannot open, no marker is
      // written and destroy later finds both fields null.
      this.appComponent.getParent().getDisposableRegistry().register(this::destroy);
    }
  }

  @NotNull
  public static final String markerPrefix = ".ym_ui_20161012_";
  // Magic numbers exchanged at the start of each request and reply
  public static final long handshakeRequest = 123456798L;
  public static final long handshakeResponse = 246913596L;
  private static final long failureCode;
  @NotNull
  public static final String pingCommand = "ui_ctrl_ping";
  @NotNull
  public static final String activateWindowCommand = "ui_ctrl_activate_window";
  @NotNull
  public static final String connectCommand = "ui_ctrl_connect";

  static {
    // failureCode differs from handshakeResponse, which is the only value the client accepts, so
    // writing it makes the client's command return false.
    failureCode = 0L;
  }

  @Nullable
  private ServerSocket serverSocket;
  @Nullable
  private File markerFile;
  @NotNull
  private final SessionComponent appComponent;

  public final int getPort() {
    // Returns -1 when openSocket failed or after destroy cleared the field.
    return this.serverSocket != null ? this.serverSocket.getLocalPort() : -1;
  }

  private void focusMainWindow() {
    // Swing components must be touched on the event dispatch thread, so the frame is brought to
    // the front through invokeLater rather than on the listener thread.
    EventQueue.invokeLater(() -> appComponent.getSettingsController().getFrame().toFront());
  }

  private void openSocket() {
    InetAddress address = InetAddress.getLoopbackAddress();

    try {
      // Port 0 lets the OS pick a free port, the backlog is 50, and binding to the loopback
      // address accepts only local connections.
      this.serverSocket = new ServerSocket(0, 50, address);
    } catch (IOException e) {
      Log.error("Cannot open socket", e);
      return;
    }

    int port = this.serverSocket.getLocalPort();
    if (port <= 0) {
      Assertions.fail();
    }

    Log.info("Open socket; port=" + port + "; address=" + address);
    // InstanceFinder reads the port back from whatever follows the prefix in the file name, so the
    // prefix here and the format MarkerFiles uses must agree with it.
    this.markerFile = MarkerFiles.create(".ym_ui_20161012_", port);
    Log.info("Marker created " + this.markerFile);
    // A local copy is kept so the listener still holds this socket and can check isClosed after
    // destroy has set the field to null.
    ServerSocket server = this.serverSocket;
    BackgroundTasks.start(() -> {
      Log.info("Listener thread started");

      // Requests are served one at a time on this thread. An IOException on one connection is
      // dropped and accepting resumes, until the socket is closed.
      while(true) {
        try {
          while(true) {
            try (Socket socket = server.accept()) {
              // A 30 second read timeout drops a client that connects but stalls; the resulting
              // SocketTimeoutException is an IOException and lands in the catch below.
              socket.setSoTimeout(30000);

              try (
                  DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                  DataInputStream is = new DataInputStream(new BufferedInputStream(socket.getInputStream()))
              ) {
                boolean ok = this.handleRequest(is);
                if (ok) {
                  os.writeLong(handshakeResponse);
                } else {
                  os.writeLong(UiControlServer.failureCode);
                }

                ProtocolIo.flush(os);
              }
            }
          }
        } catch (IOException ignore) {
          // When destroy closes the socket, accept throws and this check ends the thread; any
          // other IOException just resumes accepting.
          if (server.isClosed()) {
            return;
          }
        }
      }
    });
    (new InstanceFinder(markerPrefix)).discoverInstances();
  }

  public final void destroy() {
    if (this.serverSocket != null) {
      try {
        this.serverSocket.close();
        Log.info("Socket closed");
      } catch (IOException e) {
        Log.error("Cannot close socket", e);
      }

      this.serverSocket = null;
    }

    if (this.markerFile != null) {
      FileUtils.delete(this.markerFile);
      Log.info("Marker deleted " + this.markerFile);
      this.markerFile = null;
    }
  }

  /**
   * Returns false for a wrong handshake number, an unknown command or malformed connect arguments;
   * an IOException while reading goes to the listener loop.
   */
  private boolean handleRequest(@NotNull DataInputStream is) throws IOException {
    if (is == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      long handshake = is.readLong();
      if (handshake != handshakeRequest) {
        return false;
      } else {
        String request = ProtocolIo.readString(is);
        // An empty request yields one empty string and falls to default. Trailing empty fields
        // are kept: connect sends no snapshot directory as an empty last one.
        String[] command = request.split("\n", -1);
        if (command.length == 0) {
          return false;
        } else {
          switch(command[0]) {
            case "ui_ctrl_ping":
              return true;
            case "ui_ctrl_activate_window":
              this.focusMainWindow();
              return true;
            case "ui_ctrl_connect":
              // For example "ui_ctrl_connect\n8080\n42\n" splits into four fields: port 8080, run
              // id 42 and an empty snapshot directory; with fewer or more fields the request is
              // rejected.
              if (command.length != 4) {
                return false;
              } else {
                Integer processPort = StringUtils.tryParseInt(command[1]);
                if (processPort == null) {
                  return false;
                } else {
                  Long runId = StringUtils.tryParseLong(command[2]);
                  if (runId == null) {
                    return false;
                  } else {
                    String snapshotDir = command[3];
                    // Returns true once the work is queued, so the reply never waits for the
                    // profiler view and failures there never reach the client.
                    this.dispatchConnect(processPort, runId, snapshotDir);
                    return true;
                  }
                }
              }
            default:
              return false;
          }
        }
      }
    }
  }

  private void dispatchConnect(int port, long runId, @NotNull String snapshotDir) {
    if (snapshotDir == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else {
      EventQueue.invokeLater(() -> {
        // An empty string, which is what the client sends for no directory, skips adding to the
        // catalog.
        if (!snapshotDir.isEmpty()) {
          this.appComponent.getSnapshotCatalog().addDirectory(new File(snapshotDir));
        }

        try {
          CaptureLauncher.openProfilerView(this.appComponent, new LocalController(port));
        } catch (Exception e) {
          // A runId of -1 makes the failure propagate as WrappedException on the event thread; any
          // other run id falls back to opening that session's snapshots from the catalog.
          if (runId == -1L) {
            throw new WrappedException(e);
          } else {
            this.appComponent.getSnapshotCatalog().openSnapshotsOfSession(runId);
          }
        }

      });
    }
  }
}
