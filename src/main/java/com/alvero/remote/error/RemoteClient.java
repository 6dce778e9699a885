/*
 * Runs a helper program on a remote host so the local UI can list the JVMs there and attach to
 * them. State builds up in a fixed order: initAgentListener fills ssh, reachableTarget, osType and
 * helperDir, and startAgentListener then fills java. Only after both can request run, and
 * listProcesses and attach go through request, so calling them earlier throws
 * IllegalStateException. Each request starts a new helper JVM over the one SSH connection, writes
 * one JSON object to it and parses one JSON object back. close clears the connection, helperDir
 * and java, so the client must be initialised again before further requests.
 */
package com.alvero.remote.error;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvero.aa.error.ErrorOrigin;
import com.alvero.aa.error.RemoteException;
import com.alvero.aa.server.CommandHandler;
import com.alvero.aa.sftp.SftpClient;
import com.alvero.aa.sftp.SshConnection;
import com.alvero.aa.sftp.SshException;
import com.alvero.aa.sftp.SshTarget;
import com.alvero.agent.AgentPaths;
import com.alvero.attach.ProcessInfo2;
import com.alvero.remote.AttachResult;
import com.alvero.remote.IndexIterator;
import com.alvero.remote.SshConfig;
import com.alvero.util.HostPort;
import com.alvero.util.Logger2.Log;
import com.alvero.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists and attaches the JVMs of a host over SSH. initAgentListener logs in (through the tunnel,
 * if any) and copies the helper there by SFTP: this program's classes, Gson and the agent
 * library's directory, under ~/.youmonitor/helper. startAgentListener finds the Java to run it
 * with and checks it answers. Each request then runs aa.server.CommandHandler over the SSH exec
 * channel, one JSON request on its input and one reply on its output.
 */
public final class RemoteClient implements Closeable {
  /**
   * Relative to the remote home directory; it must match the node tree built in initAgentListener,
   * because helperDir is formed from it.
   */
  private static final String HELPER_DIR = ".youmonitor/helper";

  @NotNull
  private final RemoteConnection connection;
  @NotNull
  private final Gson gson = new Gson();
  @Nullable
  private SshConnection ssh;
  /**
   * The address that is actually dialled: the target itself, or a local port forwarded through the
   * tunnel; the SFTP session uses it too.
   */
  @Nullable
  private SshTarget reachableTarget;
  /**
   * Absolute remote path of the uploaded helper; it is set only after a complete upload and
   * cleared by close.
   */
  @Nullable
  private String helperDir;
  /**
   * The java command run on the host; null until startAgentListener finds one.
   */
  @Nullable
  private String java;
  @NotNull
  private OsType osType = OsType.OTHER;

  public RemoteClient(@NotNull RemoteConnection connection) {
    this.connection = connection;
  }

  /**
   * Logs in to the host and copies the helper there.
   */
  public void initAgentListener() throws SshException, RemoteException {
    // Drops any earlier connection and clears helperDir and java, so a repeated call starts from
    // scratch.
    close();
    SshTarget target = connection.getProfile().getTarget();
    SshConfig tunnel = connection.getSessionHandle().getSshConfig();
    if (tunnel != null) {
      // The host's SSH port is forwarded through the tunnel to a local port, and the connection
      // then dials localhost at that port with the original credentials.
      int port = tunnel.connect().addPortForward(target.getHost(), target.getHostPort().getPort());
      reachableTarget = new SshTarget(new HostPort(NetUtils.getLocalhost(), port), target.getAuthParams());
    } else {
      reachableTarget = target;
    }
    SshConnection connection = new SshConnection(reachableTarget);
    connection.setTarget(target);
    connection.connect();
    // ssh is set before the OS check, so an exception from here on still leaves the connection for
    // close to release.
    ssh = connection;
    osType = SshSession.detectOs(connection);
    // Only an empty uname answer, or one naming Windows, mingw or cygwin, lands here; the helper
    // command lines below use sh quoting and ':' classpath separators.
    if (osType == OsType.WINDOWS) {
      throw new RemoteException(ErrorOrigin.HELPER, "Windows hosts are not supported by the remote helper");
    }

    // A separate SFTP session on the same reachable address; try-with-resources closes it even
    // when the upload fails.
    try (SftpClient sftp = new SftpClient(reachableTarget)) {
      String home = sftp.getHome();
      if (home == null) {
        throw new RemoteException(ErrorOrigin.HELPER, "Cannot find the home directory of " + target.getAuthParams().getUser());
      }
      // The tree mirrors HELPER_DIR: the helperClasspath files go directly into helper, and the
      // agent library's whole directory goes under helper/agent, which is where request and attach
      // point the agent path.
      SftpClient.RemoteNode root = new SftpClient.RemoteNode(".youmonitor");
      SftpClient.RemoteNode helper = root.getChild("helper");
      for (File file : helperClasspath()) {
        helper.addFiles(file);
      }
      helper.getChild("agent").addDirectory(agentLibrary().getParentFile());
      Log.info("Remote helper: uploading to " + home + "/" + HELPER_DIR);
      sftp.upload(root);
      // Set only after the upload succeeds, so a failed upload leaves helperDir null and later
      // requests fail fast.
      helperDir = home + "/" + HELPER_DIR;
    }
  }

  /**
   * Finds the Java to run the helper with and checks the helper answers.
   */
  public void startAgentListener() throws SshException, RemoteException {
    JavaSettings settings = connection.getProfile().getJavaSettings();
    // The 64-bit path wins when both are set; with java64 empty and java32 set to
    // /opt/jdk/bin/java, the java32 path is used.
    String found = !settings.getJava64Path().isEmpty() ? settings.getJava64Path() : settings.getJava32Path();
    if (found.isEmpty()) {
      // Asks the remote shell for $JAVA_HOME/bin/java when JAVA_HOME is set, else for the java on
      // PATH; the path is not checked, so a wrong JAVA_HOME surfaces as a helper failure in the
      // request below.
      found = SshSession.exec(requireSsh(), "sh -c 'if [ -n \"$JAVA_HOME\" ]; then echo \"$JAVA_HOME/bin/java\"; else command -v java; fi'").trim();
    }
    if (found.isEmpty()) {
      throw new RemoteException(ErrorOrigin.JAVA, "Java not found on " + connection.getSessionHandle().getHostName() + ": specify its path in Options");
    }
    // request refuses to run without java, so it must be set first; getHostInfo then doubles as a
    // check that the helper starts and answers.
    java = found;
    JsonElement info = request("getHostInfo", null);
    Log.info("Remote helper runs on " + info.getAsJsonObject().get("java.version") + " at " + java);
  }

  @NotNull
  public ProcessInfo2[] listProcesses() throws SshException, RemoteException {
    ProcessInfo2[] processes = gson.fromJson(request("getVmInfos", null), ProcessInfo2[].class);
    // A JSON null reply makes Gson return null, which becomes an empty array.
    return processes != null ? processes : new ProcessInfo2[0];
  }

  /**
   * Attaches the uploaded agent library to the JVM; the result carries the agent's port.
   */
  @NotNull
  public AttachResult attach(int pid, @Nullable String options) throws SshException, RemoteException {
    // The same location as the -D property in request: the helper directory, then agent/, then the
    // local library's file name.
    String agentPath = requireHelperDir() + "/agent/" + agentLibrary().getName();
    return gson.fromJson(request("attachToVm", gson.toJsonTree(new IndexIterator(pid, agentPath, options))), AttachResult.class);
  }

  @NotNull
  public SshConnection getSshConnection() {
    return requireSsh();
  }

  @NotNull
  private SshConnection requireSsh() {
    if (ssh == null) throw new IllegalStateException("not connected");
    return ssh;
  }

  @NotNull
  private String requireHelperDir() {
    if (helperDir == null) throw new IllegalStateException("the helper is not installed");
    return helperDir;
  }

  /**
   * Runs one command of the helper and returns the "out" member of its reply.
   */
  @NotNull
  private JsonElement request(@NotNull String command, @Nullable JsonElement params) throws SshException, RemoteException {
    // Needs both java and helperDir, that is, initAgentListener and startAgentListener have both
    // run.
    if (java == null) throw new IllegalStateException("no Java found for the helper");
    String dir = requireHelperDir();
    // Rebuilds the remote classpath from the same local files that were uploaded, using only their
    // names under dir, for example dir/app.jar:dir/gson.jar.
    StringBuilder classpath = new StringBuilder();
    for (File file : helperClasspath()) {
      if (classpath.length() > 0) classpath.append(':');
      classpath.append(dir).append('/').append(file.getName());
    }
    // Each variable part is single-quoted for the remote shell; --add-exports opens
    // sun.jvmstat.monitor to the helper, and the system property gives it the uploaded agent
    // library's path.
    String commandLine = quote(java)
                         + " --add-exports jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED"
                         + " " + quote("-D" + AgentPaths.AGENT_PATH_PROPERTY + "=" + dir + "/agent/" + agentLibrary().getName())
                         + " -cp " + quote(classpath.toString())
                         + " " + CommandHandler.class.getName();
    JsonObject req = new JsonObject();
    req.addProperty("cmd", command);
    if (params != null) req.add("params", params);
    byte[] input = gson.toJson(req).getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Standard input is closed after the request so the helper sees end of input; standard output
    // is read to its end before the error output is read.
    int exitCode = requireSsh().execCommand(commandLine, (stdin, stdout, stderr) -> {
      stdin.write(input);
      stdin.close();
      stdout.transferTo(out);
      stderr.transferTo(err);
    });
    String reply = out.toString(StandardCharsets.UTF_8).trim();
    // An empty standard output counts as failure whatever the exit code; the full error output
    // goes to the log and only its first line into the exception.
    if (reply.isEmpty()) {
      Log.warn("Remote helper " + command + " failed (exit code " + exitCode + "): " + err.toString(StandardCharsets.UTF_8));
      throw new RemoteException(ErrorOrigin.HELPER, "The remote helper failed: " + firstLine(err.toString(StandardCharsets.UTF_8), exitCode));
    }
    try {
      // A reply that does not parse, is not an object or lacks "out" ends in the catch below as a
      // RemoteException carrying the raw reply.
      JsonElement result = gson.fromJson(reply, JsonObject.class).get("out");
      if (result == null) throw new IllegalStateException("no \"out\" in the reply");
      return result;
    } catch (RuntimeException e) {
      throw new RemoteException(ErrorOrigin.HELPER, "Unexpected reply of the remote helper: " + reply, e);
    }
  }

  @NotNull
  private static String firstLine(@NotNull String text, int exitCode) {
    // For example, "  Error: boom\n\tat x" gives "Error: boom", and blank error output with exit
    // code 1 gives "exit code 1".
    String line = text.trim();
    int end = line.indexOf('\n');
    if (end != -1) line = line.substring(0, end);
    return line.isEmpty() ? "exit code " + exitCode : line;
  }

  @NotNull
  private static String quote(@NotNull String s) {
    // POSIX shell quoting: each ' becomes '\'' (close the quote, add an escaped quote, reopen), so
    // it's becomes 'it'\''s'.
    return "'" + s.replace("'", "'\\''") + "'";
  }

  /**
   * Where this program's classes and Gson come from: the helper runs with the same.
   */
  @NotNull
  private static ArrayList<File> helperClasspath() {
    ArrayList<File> files = new ArrayList<>();
    // Gson's location is skipped when it is the same file as this program's, so a shared jar is
    // neither uploaded nor listed twice.
    files.add(AgentPaths.getOwnLocation());
    File gsonLocation = AgentPaths.getClassLocation(Gson.class);
    if (!files.contains(gsonLocation)) files.add(gsonLocation);
    return files;
  }

  @NotNull
  private static File agentLibrary() {
    // Its parent directory is uploaded whole, and its file name is reused for the remote agent
    // path.
    return new File(AgentPaths.getAgentPath(true));
  }

  @Override
  public void close() {
    if (ssh != null) {
      ssh.close();
      // Nulling ssh lets close be called again, as initAgentListener does first.
      ssh = null;
    }
    SshConfig tunnel = connection.getSessionHandle().getSshConfig();
    if (tunnel != null) {
      tunnel.close();
    }
    // With these cleared, request throws IllegalStateException until both listener steps run
    // again.
    helperDir = null;
    java = null;
  }
}
