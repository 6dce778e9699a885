/*
 * Wraps one JSch SSH session to a target and runs session work, port forwarding, remote commands
 * and disconnects on a single daemon worker thread, so these calls reach the session one at a
 * time. Callers block in runOnExecutor until the worker finishes, and an SshException thrown there
 * reaches them unchanged. A session is opened by connect, or by ensureSession whenever the current
 * one is missing or no longer connected. Timeouts, debug logging and extra JSch options come from
 * Settings, read once in the static initializer. close disconnects on the worker thread and then
 * shuts the worker down.
 */
package com.alvero.aa.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.alvero.AppConfig;
import com.alvero.NamedWorkerThread;
import com.alvero.remote.AuthParams;
import com.alvero.remote.Credentials;
import com.alvero.util.HostPort;
import com.alvero.util.Assertions;
import com.alvero.util.IntMarkSet;
import com.alvero.util.Logger2.Diagnostics;
import com.alvero.util.Logger2.Log;
import com.alvero.util.NetUtils;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SshConnection
        implements Closeable {

    /**
     * Used both as the JSch socket timeout and as the longest wait for a remote command's channel
     * to close in execCommand.
     */
    private static final int connectTimeoutMs;
    private static final String propertyPrefix = "yk.ssh.prop.";
    private static final boolean debug;
    /**
     * Receives a mark for each JSch failure description; its size argument is
     * yk.ssh.exception.log.limit, which defaults to 20, or to Integer.MAX_VALUE when debug is on.
     */
    private static final IntMarkSet exceptionLogger;
    @NotNull
    private final SshTarget target;
    @NotNull
    private SshTarget activeTarget;
    @Nullable
    private Session session;
    @NotNull
    final ExecutorService executor;

    public SshConnection(@NotNull SshTarget target) {
        this.target = target;
        this.activeTarget = target;
        // A single thread means each submitted callable runs only after the previous one has
        // finished.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            NamedWorkerThread namedWorkerThread = new NamedWorkerThread("YJP-SshConnection"){

                @Override
                public void run() {
                    runnable.run();
                }
            };
            // A daemon worker does not keep the JVM alive if close is never called.
            namedWorkerThread.setDaemon(true);
            return namedWorkerThread;
        });
    }

    public void connect()
            throws SshException {
        // Opens a new session on the worker even if one is already connected; ensureConnected
        // reuses a live one.
        this.session = this.runRequired(this::openSession);
    }

    public void ensureConnected()
            throws SshException {
        this.runRequired(this::ensureSession);
    }

    @NotNull
    <T> T runRequired(@NotNull Callable<T> callable)
            throws SshException {
        // A null result also arises when the caller is interrupted, because runOnExecutor then
        // returns null.
        T t = this.runOnExecutor(callable);
        if (t == null) {
            Assertions.fail();
        }
        return t;
    }

    @Nullable
    <T> T runOnExecutor(@NotNull Callable<T> callable)
            throws SshException {
        try {
            // Blocks the calling thread until the worker has run the callable.
            return this.executor.submit(callable).get();
        }
        catch (InterruptedException interruptedException) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (ExecutionException executionException) {
            // SshException is unwrapped so callers catch it directly; any other failure is wrapped
            // in an unchecked RuntimeException.
            if (executionException.getCause() instanceof SshException) {
                throw (SshException)executionException.getCause();
            }
            throw new RuntimeException(executionException);
        }
    }

    @NotNull
    Session ensureSession()
            throws SshException {
        // Reopens after the server drops the link or after close, which leaves the field set but
        // disconnected.
        if (this.session == null || !this.session.isConnected()) {
            this.session = this.openSession();
        }
        return this.session;
    }

    @NotNull
    protected Session openSession()
            throws SshException {
        @NotNull Session session;
        HostPort hostPort = this.target.getHostPort();
        @NotNull AuthParams authParams = this.target.getAuthParams();
        byte[] secret = null;
        try {
            JSch jSch = new JSch();
            // the server must show the host key recorded for it in the user's known_hosts
            jSch.setKnownHosts(new File(AppConfig.DEFAULT_HOME_DIR, ".ssh/known_hosts").getPath());
            if (authParams instanceof SshCredentials) {
                SshCredentials sshCredentials = (SshCredentials)authParams;
                File file = new File(sshCredentials.key);
                // Checked before addIdentity so a missing or unreadable key gets a message naming
                // the file rather than a generic JSch failure.
                if (!file.isFile()) {
                    throw new SshException(this.activeTarget, "Cannot find private key " + sshCredentials.key, null);
                }
                if (!file.canRead()) {
                    throw new SshException(this.activeTarget, "Cannot read private key " + sshCredentials.key, null);
                }
                secret = sshCredentials.getPassPhrase();
                jSch.addIdentity(sshCredentials.key, secret);
            }
            Session session2 = jSch.getSession(authParams.getUser(), hostPort.host, hostPort.getPort());
            // Sends keep-alive messages every 10000 ms so an idle connection to a dead server is
            // noticed.
            session2.setServerAliveInterval(10000);
            Properties properties = new Properties();
            properties.put("StrictHostKeyChecking", "yes");
            if (authParams instanceof Credentials) {
                Credentials credentials = (Credentials)authParams;
                secret = credentials.getPassword();
                session2.setPassword(secret);
                // Password credentials use only password authentication; every other AuthParams
                // type uses only public key authentication.
                properties.put("PreferredAuthentications", "password");
            } else {
                properties.put("PreferredAuthentications", "publickey");
            }
            // extra session options come from "yk.ssh.prop.*" settings
            for (String name : Settings.namesWithPrefix(propertyPrefix)) {
                // Put after the defaults, so a setting such as yk.ssh.prop.StrictHostKeyChecking
                // replaces the value above under the key StrictHostKeyChecking.
                properties.put(StringUtils.removePrefix(name, propertyPrefix), Settings.getString(name, ""));
            }
            session2.setConfig(properties);
            session2.setDaemonThread(true);
            session2.setTimeout(connectTimeoutMs);
            session2.connect();
            session = session2;
        }
        catch (JSchException jSchException) {
            String message;
            exceptionLogger.mark(Diagnostics.describe(jSchException));
            HostPort activeHostPort = this.activeTarget.getHostPort();
            // Lower-casing lets the check match the JSch message text regardless of case.
            if ((message = jSchException.getMessage().toLowerCase()).contains("auth fail") || message.contains("invalid privatekey")) {
                // Port 22 is left out, giving user@host, while any other port is appended as
                // user@host:2222.
                String userAtHost = this.activeTarget.getAuthParams().getUser() + "@" + activeHostPort.host + (activeHostPort.getPort() == 22 ? "" : ":" + activeHostPort.getPort());
                throw new SshException(this.activeTarget, "Failed to authenticate to " + userAtHost, jSchException);
            }
            throw new SshException(this.activeTarget, "Failed to connect to " + activeHostPort.host + ":" + activeHostPort.getPort(), jSchException);
        }
        finally {
            // wipe the secret from memory
            if (secret != null) {
                // Runs whether connect succeeded or threw, so the password or passphrase bytes do
                // not stay in memory.
                Arrays.fill(secret, (byte)0);
            }
        }
        return session;
    }

    @Override
    protected void finalize()
            throws Throwable {
        super.finalize();
        // Releases the session and the worker thread if the connection is collected without having
        // been closed.
        this.close();
    }

    @Override
    public final void close() {
        try {
            // Errors from disconnecting are ignored so the executor is still shut down.
            this.disconnectSession();
        }
        catch (Throwable throwable) {
        }
        try {
            this.executor.shutdown();
            this.executor.awaitTermination(5L, TimeUnit.SECONDS);
        }
        catch (InterruptedException interruptedException) {
            // The finally block below still runs on this return, so an interrupted wait still ends
            // in shutdownNow.
            return;
        }
        finally {
            // Forces a stop when a task is still running after the 5-second wait.
            if (!this.executor.isTerminated()) {
                this.executor.shutdownNow();
            }
        }
    }

    private void disconnectSession()
            throws SshException {
        this.runOnExecutor(() -> {
            try {
                if (this.session != null) {
                    // Runs on the worker so it cannot overlap a command or forward in progress.
                    this.session.disconnect();
                }
            }
            catch (Exception exception) {
                Log.warn("SSH: disconnect error: " + exception.getMessage());
            }
            return null;
        });
    }

    public void removePortForward(int localPort) {
        try {
            this.runOnExecutor(() -> {
                if (this.session != null) {
                    // Failures are logged and not thrown, so removing a forward that no longer
                    // exists does not stop the caller.
                    this.session.delPortForwardingL(NetUtils.getLocalhost(), localPort);
                }
                return null;
            });
        }
        catch (Exception exception) {
            Log.warn("SSH: delPortForwarding error: " + exception.getMessage());
        }
    }

    public int addPortForward(@NotNull String remoteHost, int remotePort)
            throws SshException {
        return this.runRequired(() -> {
            try {
                Session session = this.ensureSession();
                // Local port 0 lets a free port be chosen, and JSch returns that port, which
                // callers later pass to removePortForward.
                return session.setPortForwardingL(NetUtils.getLocalhost(), 0, remoteHost, remotePort);
            }
            catch (JSchException jSchException) {
                String address = remoteHost + ":" + remotePort;
                Log.info("SSH: setPortForwarding error (" + address + "): " + jSchException.getMessage());
                throw new SshException(this.activeTarget, "Port forwarding failed: " + address, jSchException);
            }
        });
    }

    @NotNull
    protected Channel openChannel(@NotNull String type)
            throws SshException {
        try {
            // Unlike the other session calls, this runs on the calling thread, not on the
            // executor.
            Session session = this.ensureSession();
            Channel channel = session.openChannel(type);
            channel.connect();
            return channel;
        }
        catch (JSchException jSchException) {
            throw new SshException(this.activeTarget, "Failed to create channel: " + type, jSchException);
        }
    }

    public int execCommand(@NotNull String command, @Nullable CommandStreamHandler commandStreamHandler)
            throws SshException {
        return this.runRequired(() -> {
            try {
                Session session = this.ensureSession();
                ChannelExec channelExec = (ChannelExec)session.openChannel("exec");
                channelExec.setCommand(command);
                try (OutputStream outputStream = channelExec.getOutputStream();
                     InputStream inputStream = channelExec.getInputStream();
                     InputStream errStream = channelExec.getErrStream();){
                    channelExec.connect();
                    if (commandStreamHandler != null) {
                        // The handler runs while the streams are open; they are closed when the
                        // try block ends, before the exit status is returned.
                        commandStreamHandler.accept(outputStream, inputStream, errStream);
                    }
                    // the exit status comes after the output, when the channel closes
                    for (long end = System.currentTimeMillis() + connectTimeoutMs; !channelExec.isClosed() && System.currentTimeMillis() < end; ) {
                        Thread.sleep(10L);
                    }
                    return channelExec.getExitStatus();
                }
                finally {
                    // Runs on every path, so a failed handler or the wait still releases the
                    // channel.
                    channelExec.disconnect();
                }
            }
            catch (JSchException jSchException) {
                Log.error("SSH: exec error for command \"" + command + "\"", jSchException);
                throw new SshException(this.activeTarget, "Failed to execute remote command", jSchException);
            }
        });
    }

    @NotNull
    public String getHost() {
        return this.activeTarget.getHostPort().host;
    }

    @NotNull
    public final SshTarget getConfig() {
        // Returns the target given to the constructor, not the one set later by setTarget.
        return this.target;
    }

    public void setTarget(@NotNull SshTarget sshTarget) {
        this.activeTarget = sshTarget;
    }

    @NotNull
    public SshTarget getTarget() {
        return this.activeTarget;
    }

    static {
        connectTimeoutMs = Settings.getInt("yk.ssh.timeout", 20000);
        debug = Settings.getBoolean("yk.ssh.debug", false);
        // With debug on, the limit defaults to Integer.MAX_VALUE, and JSch log lines are sent to
        // Log.
        exceptionLogger = new IntMarkSet(Settings.getInt("yk.ssh.exception.log.limit", debug ? Integer.MAX_VALUE : 20));
        if (debug) {
            JSch.setLogger(new com.jcraft.jsch.Logger(){

                @Override
                public boolean isEnabled(int level) {
                    return true;
                }

                @Override
                public void log(int level, String message) {
                    String levelName;
                    // JSch levels 0 to 4 get names, and any other level is printed as its number.
                    switch (level) {
                        case 0: {
                            levelName = "DEBUG";
                            break;
                        }
                        case 1: {
                            levelName = "INFO";
                            break;
                        }
                        case 2: {
                            levelName = "WARN";
                            break;
                        }
                        case 3: {
                            levelName = "ERROR";
                            break;
                        }
                        case 4: {
                            levelName = "FATAL";
                            break;
                        }
                        default: {
                            levelName = Integer.toString(level);
                        }
                    }
                    Log.info("[jsch]: [" + levelName + "] " + message);
                }
            });
        }
    }

    @FunctionalInterface
    public interface CommandStreamHandler {
        /**
         * Gets the command's stdin, stdout and stderr streams after the channel connects; an
         * IOException thrown here leaves execCommand through the worker as a RuntimeException.
         */
        public void accept(OutputStream outputStream, InputStream inputStream, InputStream errStream) throws IOException;
    }
}
