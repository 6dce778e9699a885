/*
 * Tests the SSH and SFTP client against a real OpenSSH server on localhost, and skips the whole
 * class when the port is closed. Setup makes two ECDSA keys in a shared temporary directory,
 * appends only the first to the user's authorized_keys, and rewrites known_hosts from the server's
 * own host keys. Cases share that setup through static fields. removeKey afterwards takes the
 * added key back out. The key swap in hostShowingAnotherKeyIsRefused restores known_hosts in
 * finally, so later cases still see the real host keys.
 */
package com.alvero.aa.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.alvero.attach.StandInLibrary;
import com.alvero.attach.TargetJvm;
import com.alvero.controller.ProfilerController;
import com.alvero.remote.AttachResult;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.remote.error.RemoteClient;
import com.alvero.util.HostPort;
import com.alvero.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Against the OpenSSH server on 127.0.0.1, port yk.test.ssh.port (2222 if not set): the test makes
 * a key, authorizes it for the current user for its duration, and logs in with it.
 */
class SshConnectionTest {
  /**
   * Read once per class load. Integer.getInteger falls back to 2222 when the property is absent or
   * not a number.
   */
  private static final int PORT = Integer.getInteger("yk.test.ssh.port", 2222);
  private static final String USER = System.getProperty("user.name");
  @TempDir
  static File dir;
  /**
   * Stays null when the reachability assumption aborts setup. removeKey checks this before
   * touching the file.
   */
  private static File authorizedKeys;
  private static String publicKey;
  private static File knownHosts;

  /**
   * Setup ends early through assumeTrue, so neither key nor known_hosts is touched when no server
   * listens.
   */
  @BeforeAll
  static void authorizeKey() throws Exception {
    boolean reachable;
    try (Socket socket = new Socket()) {
      // A 2000 ms connect timeout keeps an unreachable port from stalling the class.
      socket.connect(new InetSocketAddress("127.0.0.1", PORT), 2000);
      reachable = true;
    } catch (IOException e) {
      reachable = false;
    }
    assumeTrue(reachable, "No SSH server on 127.0.0.1:" + PORT + " (set yk.test.ssh.port): the SSH tests are skipped");

    publicKey = makeKey(new File(dir, "id_test"));
    // Written but never authorized. keyNotAuthorizedFailsToAuthenticate relies on it being
    // refused.
    makeKey(new File(dir, "id_other"));
    File sshDir = new File(System.getenv("HOME"), ".ssh");
    sshDir.mkdirs();
    // Each pair first clears the permission for everyone and then grants it to the owner only,
    // which leaves the directory accessible to its owner alone.
    sshDir.setReadable(false, false);
    sshDir.setReadable(true, true);
    sshDir.setWritable(false, false);
    sshDir.setWritable(true, true);
    sshDir.setExecutable(false, false);
    sshDir.setExecutable(true, true);
    authorizedKeys = new File(sshDir, "authorized_keys");
    // APPEND keeps the keys already in the file. CREATE makes the file when it does not exist.
    Files.writeString(authorizedKeys.toPath(), publicKey + "\n", StandardCharsets.UTF_8,
                      java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    // the server's own host keys, as a first ssh to it would record them
    StringBuilder hostKeys = new StringBuilder();
    // Each host public key line is "type base64 comment". Only the first two fields go into
    // known_hosts.
    for (File key : new File("/etc/ssh").listFiles((d, name) -> name.matches("ssh_host_.*_key\\.pub"))) {
      String[] parts = Files.readString(key.toPath()).trim().split(" ");
      hostKeys.append("[127.0.0.1]:").append(PORT).append(' ').append(parts[0]).append(' ').append(parts[1]).append('\n');
    }
    knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
    knownHosts.getParentFile().mkdirs();
    // Replaces the whole known_hosts file rather than appending to it.
    Files.writeString(knownHosts.toPath(), hostKeys);
  }

  @AfterAll
  static void removeKey() throws IOException {
    if (authorizedKeys == null) return;
    List<String> kept = new ArrayList<>();
    for (String line : Files.readAllLines(authorizedKeys.toPath())) {
      // Keeps every line except those exactly equal to the added key, so duplicates of that key
      // are dropped too.
      if (!line.equals(publicKey)) kept.add(line);
    }
    Files.write(authorizedKeys.toPath(), kept);
  }

  private static String makeKey(File file) throws Exception {
    // Writes the private key file to the given path and returns the public key line in
    // authorized_keys form, trimmed of its trailing newline.
    KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
    pair.writePrivateKey(file.getPath());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pair.writePublicKey(out, "alvero-test");
    pair.dispose();
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  private static SshTarget target(String keyName) {
    // Logs in as the current OS user with a key file from the temporary directory and an empty
    // passphrase.
    return new SshTarget(new HostPort("127.0.0.1", PORT), new SshCredentials(USER, new File(dir, keyName).getPath(), new byte[0]));
  }

  /**
   * Returns the command's trimmed stdout. The exit status goes back through exitCode[0], because a
   * lambda cannot assign to a local variable.
   */
  private static String exec(SshConnection connection, String command, int[] exitCode) throws SshException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    exitCode[0] = connection.execCommand(command, (stdin, stdout, stderr) -> {
      // Closing stdin gives the remote command end of input at once.
      stdin.close();
      stdout.transferTo(out);
    });
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  @Test
  void logsInWithKeyAndExecutes() throws Exception {
    try (SshConnection connection = new SshConnection(target("id_test"))) {
      connection.connect();
      int[] exitCode = new int[1];
      // The remote shell evaluates 6*7, so stdout is "42".
      assertEquals("42", exec(connection, "echo $((6*7))", exitCode));
      assertEquals(0, exitCode[0]);
      exec(connection, "exit 3", exitCode);
      assertEquals(3, exitCode[0]);
    }
  }

  @Test
  void keyNotAuthorizedFailsToAuthenticate() {
    // id_other was never added to authorized_keys, so the server refuses it and connect throws.
    try (SshConnection connection = new SshConnection(target("id_other"))) {
      SshException e = assertThrows(SshException.class, connection::connect);
      assertEquals("Failed to authenticate to " + USER + "@127.0.0.1:" + PORT, e.getMessage());
    }
  }

  @Test
  void hostShowingAnotherKeyIsRefused() throws Exception {
    String known = Files.readString(knownHosts.toPath());
    // Replaces the known host entry with the client's own public key, so the key the server
    // presents no longer matches and the connection is refused.
    Files.writeString(knownHosts.toPath(), "[127.0.0.1]:" + PORT + " " + publicKey + "\n");
    try (SshConnection connection = new SshConnection(target("id_test"))) {
      SshException e = assertThrows(SshException.class, connection::connect);
      assertEquals("Failed to connect to 127.0.0.1:" + PORT, e.getMessage());
    } finally {
      Files.writeString(knownHosts.toPath(), known);
    }
  }

  @Test
  void uploadsListsAndDownloads(@TempDir File local) throws Exception {
    File file = new File(local, "a.txt");
    Files.writeString(file.toPath(), "first file");
    File sub = new File(local, "sub");
    sub.mkdir();
    Files.writeString(new File(sub, "b.txt").toPath(), "second");
    // nanoTime makes the remote directory name unique for each run, so leftovers from an earlier
    // run do not collide.
    String name = "alvero-sftp-test-" + System.nanoTime();

    try (SftpClient client = new SftpClient(target("id_test"))) {
      String home = client.getHome();
      assertNotNull(home);
      SftpClient.RemoteNode root = new SftpClient.RemoteNode(name);
      root.addFiles(file, sub);
      client.upload(root);

      List<String> names = new ArrayList<>();
      for (ChannelSftp.LsEntry entry : client.listFiles(home + "/" + name)) names.add(entry.getFilename());
      assertTrue(names.contains("a.txt") && names.contains("sub"), names.toString());
      // The remote b.txt holds "second", which is 6 bytes.
      assertEquals(6, client.statFile(home + "/" + name + "/sub/b.txt").getSize());
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      client.download(home + "/" + name + "/a.txt", content);
      assertEquals("first file", content.toString(StandardCharsets.UTF_8));

      // the chooser's view of the same directory
      try (SftpFileSystemView view = new SftpFileSystemView(target("id_test"))) {
        assertEquals(home, view.getHomeDirectory().getPath());
        File[] files = view.getFiles(view.createFileObject(home + "/" + name), true);
        // The uploaded directory holds exactly a.txt and sub.
        assertEquals(2, files.length);
        File remoteFile = view.getChild(view.createFileObject(home + "/" + name), "a.txt");
        assertTrue(remoteFile.isFile());
        // "first file" is 10 bytes.
        assertEquals(10, remoteFile.length());
        assertTrue(view.isTraversable(view.getParentDirectory(remoteFile)));
      }
    } finally {
      // Cleanup opens its own connection, so the remote directory is removed even when the SFTP
      // client failed.
      try (SshConnection connection = new SshConnection(target("id_test"))) {
        connection.connect();
        exec(connection, "rm -rf ~/" + name, new int[1]);
      }
    }
  }

  /**
   * Remote applications: the helper is copied to the host, lists its JVMs and attaches one, and
   * the session reaches the agent through a forwarded port.
   */
  @Test
  void helperListsAndAttachesJvmsOfTheHost() throws Exception {
    StandInLibrary.ensure();
    ConnectionSettings settings = new ConnectionSettings();
    // Edits the target that the settings' SSH profile already holds, rather than making a new one.
    SshTarget target = settings.getSshProfile().getTarget();
    target.setHostPort(new HostPort("127.0.0.1", PORT));
    target.setAuthParams(new SshCredentials(USER, new File(dir, "id_test").getPath(), new byte[0]));
    // the agent writes its marker in the home of the SSH user, where the helper looks for it
    try (TargetJvm jvm = new TargetJvm(new File(System.getenv("HOME")));
         RemoteClient client = new RemoteClient(settings.createConnection())) {
      // The listener is initialised and then started, in that order, before any process is listed
      // or attached.
      client.initAgentListener();
      client.startAgentListener();
      assertTrue(Arrays.stream(client.listProcesses()).anyMatch(p -> p.pid == jvm.pid));
      AttachResult result = client.attach(jvm.pid, null);
      assertFalse(result.hasError(), result.getErrorMessage());
      // The agent's port on the remote host is reached through a local port forward, and the
      // controller then reports the target's pid over it.
      int localPort = client.getSshConnection().addPortForward("127.0.0.1", result.port);
      assertEquals(jvm.pid, new ProfilerController(NetUtils.getLocalhost(), localPort).getPid());
    }
  }
}
