/*
 * Loads the profiler agent into a running local JVM from the console and reports the port it
 * listens on. Given a PID, it parses it and keeps the given options. Without one, it lists running
 * JVMs, prompts for a PID and, where the agent is not yet loaded, prompts for startup options that
 * are validated natively. After attaching it waits up to ten seconds for the agent's port, unless
 * a setting skips that wait. Fatal errors print a message and call System.exit(1), which ends the
 * whole JVM.
 */
package com.alvero.attach;

import com.alvero.Natives;
import com.alvero.remote.AttachResult;
import com.alvero.util.ConsoleInput;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class AgentAttacher {
  /**
   * PID of this JVM, used to hide it from the listing and to refuse attaching to itself.
   */
  private static final int ownPid = Natives.getPid();

  public static void attach(@Nullable String pid, @Nullable String options) {
    // Enumeration needs the attach library only when no PID is given; an explicit PID skips this
    // check.
    if (pid == null && !JvmEnumerator.isAvailable()) {
      System.out.println("Cannot start: attach.jar is not in the classpath");
      System.exit(1);
      return;
    }

    // Get PID.
    // Attach
    // Wait for port.
    final int pidInt;
    if (pid != null) {
      // A non-numeric PID such as "12a" yields null and ends the process; a number is used as
      // given, without checking it against the listed JVMs or this JVM's PID.
      final Integer parsedPid = StringUtils.tryParseInt(pid);
      if (parsedPid == null) {
        System.out.println("PID should be a number");
        System.exit(1);
        // System.exit never returns, but the compiler cannot know that, so this return keeps
        // pidInt definitely assigned on the path below.
        return;
      }
      pidInt = parsedPid.intValue();
    } else {
      final List<ProcessInfo2> list = listRunningJvms();
      final AttachTarget target = selectTarget(list);
      // Null means the user typed 0 at a prompt, so this returns quietly without exiting the JVM.
      if (target == null)
        return;
      else {
        pidInt = target.pid;
        // Options read from the console replace the passed-in options, even when the typed line is
        // empty.
        options = target.options;
      }
    }

    System.out.println("Attaching to process " + pidInt + (StringUtils.isNullOrEmpty(options)
            ? " using default options"
            : " using options " + StringUtils.quote(options)));
    final AttachResult result = JvmAttacher.attach(pidInt, options, null, null, false);
    if (result.hasError()) {
      // Both streams are flushed before the error text so earlier output does not interleave with
      // it.
      System.out.flush();
      System.err.flush();
      System.out.println("\n" + result.getErrorMessage() + "\n"
              + "\nSolution: start JVM with the profiler agent instead of attaching it to a running JVM:\n"
              + "https://docs.profiler.example/docs/java/help/running_with_profiler.jsp");
      System.exit(1);
      return;
    }

    // When this setting is true, success is reported right after attaching, without waiting for
    // the agent's port.
    if (Settings.getBoolean("yjp.attach.wizard.skip.process.check", false)) {
      System.out.println("The profiler agent has attached.");
      return;
    }

    System.out.println("The profiler agent has attached. Waiting while it initializes...");
    final int TIMEOUT = 10;
    // A result of 0 means no port appeared within TIMEOUT seconds, which is treated as failure.
    final int port = JvmAttacher.waitForMarker(TIMEOUT, pidInt);
    if (port == 0) {
      System.out.println("\nSorry, the profiler agent has not been detected after waiting for " + TIMEOUT + " seconds."
              + "\nPlease check whether the process " + pidInt + " is still running."
              + "\nAlso check log file <process " + pidInt + "'s user's home>" + File.separatorChar + ".youmonitor" + File.separatorChar + "log" + File.separatorChar + pidInt + ".log for errors.");
      System.exit(1);
      return;
    }
    System.out.println("The agent is loaded and is listening on port " + port + ".");
    System.out.println("Now you can connect to it from the profiler UI.");
  }

  /**
   * Loops until it returns. An input of 0 yields null, while negatives and this JVM's PID
   * re-prompt. A listed PID that already has an agent port also re-prompts after printing that
   * port. Any other PID, including one absent from the list, goes on to the options prompt.
   */
  private static @Nullable
  AttachTarget selectTarget(List<ProcessInfo2> list) {
    System.out.println("Enter PID of the application you want to attach (0 to exit) and press Enter:");
    for (; ;) {
      final int id = ConsoleInput.readInt();
      if (id == 0) {
        System.out.println("Exited");
        return null;
      } else if (id < 1) {
        System.out.println("PID number is incorrect. Please re-enter.");
        continue;
      } else if (id == ownPid) {
        System.out.println("Cannot profile the profiler UI instance itself.");
        continue;
      }

      ProcessInfo2 selectedProcess = null;
      for (ProcessInfo2 pi : list) {
        if (pi.getPid() == id) {
          selectedProcess = pi;
          break;
        }
      }

      if (selectedProcess == null || !selectedProcess.hasAgentPort()) {
        for (;;) {
          System.out.println("Please specify comma-separated list of startup options, or press Enter for default options (recommended):");
          String profilingOptions = ConsoleInput.readLine();
          final String s = Natives.validateStartupOptions(profilingOptions);
          // An empty result means the options passed validation; otherwise it names the offending
          // option.
          if (!s.isEmpty()) {
            System.out.println("\n\n******* WARNING! *******\n\n");
            System.out.println("Invalid option: " + s + "");
            System.out.println();
            System.out.println("1) Re-enter the options (recommended)");
            System.out.println("2) Ignore and continue (profiled application may not start)");
            // Menu loop: 0 aborts, 1 breaks out to re-read the options, 2 keeps the invalid
            // options as they are, and anything else asks again.
            for (;;) {
              int answer = ConsoleInput.readInt();
              if (answer == 0) {
                System.out.println("Exited");
                return null;
              } else if (answer == 1) {
                break;
              } else if (answer == 2) {
                return new AttachTarget(id, profilingOptions);
              } else {
                System.out.println("Entered number is incorrect. Please re-enter.");
              }
            }
          } else {
            return new AttachTarget(id, profilingOptions);
          }
        }
      } else
        System.out.println("Agent already loaded, agent port is " + selectedProcess.getAgentPort());
    }
  }

  /**
   * Prints warnings gathered during enumeration and a table that hides this JVM, yet returns the
   * full list, since selectTarget rejects this JVM by PID.
   */
  private static List<ProcessInfo2> listRunningJvms() {
    System.out.println("Enumerating running JVMs with " + new File(Settings.attachJarPath.value()).getAbsolutePath());
    final JvmEnumerator jvmEnumerator = new JvmEnumerator();
    final ArrayList<String> messages = new ArrayList<String>();
    final List<ProcessInfo2> list = jvmEnumerator.listProcesses(messages);
    for (String s : messages)
      System.out.println("*** Warning ***\n" + s);
    if (list.isEmpty()) {
      System.out.println("No running JVMs found.\n");
    } else {
      System.out.println("Running JVMs:");
      System.out.println();
      System.out.format("%-32s |%6s| %-32s\n", "Name", "PID", "Profiler Agent");
      System.out.println(StringUtils.repeat('-', 32) + " |" + StringUtils.repeat('-', 6) + "|" + StringUtils.repeat('-', 32));
      for (ProcessInfo2 pi : list) {
        if (ownPid == pi.pid)
          continue;
        System.out.format("%-32s |%6d| %-36s\n", pi.getSessionName(), pi.pid,
                pi.hasAgentPort() ? "Loaded, agent port is " + pi.getAgentPort()  : "Not loaded");
      }
      System.out.println();
    }
    return list;
  }

  /**
   * PID and options chosen at the console prompt; options hold exactly the line that was read.
   */
  private static final class AttachTarget {
    public final int pid;
    @Nullable public final String options;

    public AttachTarget(int pid, @Nullable String options) {
      this.pid = pid;
      this.options = options;
    }
  }
}
