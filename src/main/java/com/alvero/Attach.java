package com.alvero;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;
import com.alvero.util.Logger2.Diagnostics;
import com.alvero.util.NamedLogger;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Attaches to a running JVM by PID and loads a native agent into it. Every path ends the process
 * through System.exit with a status code.
 */
public final class Attach {
  public static void main(String[] args) {
    // Exactly two or three arguments are accepted. A wrong count and a non-numeric PID both exit
    // with 33.
    if (!(args.length == 2 || args.length == 3)) {
      log("Use: PID path_to_agent [startup_options]");
      exit(33);
      return;
    }

    String pidStr = args[0];
    Integer pid = StringUtils.tryParseInt(pidStr);
    if (pid == null) {
      log("PID is not a number: " + pidStr);
      exit(33);
      return;
    }

    log("PID: " + pidStr);

    String agentPath = args[1];
    log("path_to_agent: " + agentPath);

    String startupOptions = args.length == 3 ? args[2] : "";
    log("startupOptions: " + startupOptions);

    startAgent(pid, agentPath, startupOptions);
  }

  private static void startAgent(int pid, String agentPath, String startupOptions) {
    try {
      VirtualMachine virtualMachine = VirtualMachine.attach(Integer.toString(pid));
      log("VirtualMachine: " + virtualMachine);

      try {
        log("Waiting the agent to load...");

        // Watchdog: if loadAgentPath has not returned within 30 seconds, the whole process exits
        // with 35. As a daemon it never keeps the JVM alive, and exit(0) ends it on success.
        Thread statusChecker = new Thread(() -> {
          final int timeoutInSeconds = 30;
          try {
            Thread.sleep(timeoutInSeconds * 1000L);
          } catch (InterruptedException ignore) {}
          log("Timeout: VirtualMachine.loadAgentPath() has not finished in " + timeoutInSeconds + " seconds...");
          exit(35);
        }, "Agent status checker");
        statusChecker.setDaemon(true);
        statusChecker.start();

        virtualMachine.loadAgentPath(agentPath, startupOptions);

        log("OK (loadAgentPath successfully finished)");
      } finally {
        // Detach runs even when loading throws, before the catch blocks below map the failure to
        // an exit code.
        virtualMachine.detach();
      }
    } catch (UnsatisfiedLinkError e) {
      log("Attach native library failed to load: " + Diagnostics.getStackTrace(e));
      // Exits with 31 directly, so the "exit:" line that exit() logs is not written.
      System.exit(31);
    } catch (AgentInitializationException e) {
      log("Cannot attach profiler agent to JVM: AgentInitializationException, return value=" + e.returnValue());
      log(Diagnostics.getStackTrace(e));
      exit(34);
    } catch (Throwable e) {
      log(Diagnostics.getStackTrace(e));
      exit(34);
    }

    exit(0);
  }

  private static void log(@NotNull String message) {
    logger.log(message);
  }

  private static final NamedLogger logger = new NamedLogger("Attach", Settings.getBoolean("yjp.attach.use.SimpleLogger", false));

  private static void exit(int exitCode) {
    log("exit: " + exitCode);
    System.exit(exitCode);
  }
}
