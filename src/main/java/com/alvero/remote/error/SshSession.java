package com.alvero.remote.error;

import com.alvero.aa.error.ErrorOrigin;
import com.alvero.aa.error.RemoteException;
import com.alvero.aa.sftp.SshConnection;
import com.alvero.aa.sftp.SshException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SSH login to the host of a profile, to learn what system it runs.
 */
public final class SshSession implements Closeable {
  @NotNull
  private final SshConnection connection;
  @Nullable
  private OsType osType;

  public SshSession(@NotNull SshProfile profile) {
    connection = new SshConnection(profile.getTarget());
  }

  public void connect() throws RemoteException {
    try {
      connection.connect();
      osType = detectOs(connection);
    } catch (SshException e) {
      throw new RemoteException(ErrorOrigin.SSH, e.getMessage(), e);
    }
  }

  /**
   * Null until connected.
   */
  @Nullable
  public OsType getOsType() {
    return osType;
  }

  @Override
  public void close() {
    connection.close();
  }

  @NotNull
  static OsType detectOs(@NotNull SshConnection connection) throws SshException {
    return OsType.fromUname(exec(connection, "uname -s"));
  }

  /**
   * The command's standard output; its error output and exit code are not looked at.
   */
  @NotNull
  static String exec(@NotNull SshConnection connection, @NotNull String command) throws SshException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    connection.execCommand(command, (stdin, stdout, stderr) -> {
      stdin.close();
      stdout.transferTo(out);
    });
    return out.toString(StandardCharsets.UTF_8);
  }
}
