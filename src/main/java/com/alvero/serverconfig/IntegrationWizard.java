/*
 * Drives the console setup that makes a server start with the profiler agent.
 * runInteractiveIntegration warns about spaces in the install path and lists the targets from
 * createStartupTargets. It then asks a fixed series of questions, appending each answer as an
 * option to the chosen target's agentOptions. At the end it either prints the JVM argument
 * (standalone target) or passes the target and chosen file to generateStartupScript, which patches
 * the file and returns the target's success message. Every prompt re-asks on bad input, and
 * entering 0 at any numbered prompt returns before any file is written.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;
import com.alvero.Natives;
import com.alvero.agent.AgentPaths;
import com.alvero.util.ConsoleInput;
import com.alvero.util.FileUtils;
import com.alvero.util.HostValidator;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegrationWizard {
  /**
   * Printed after "Description: " in the matching step; disabling any of the first three features,
   * or enabling the delay, adds one agent option.
   */
  public static final String HIGH_LEVEL_DESCRIPTION = "Profile JSP/Servlet, SQL and non-SQL database requests, JPA calls, I/O operations and more.";
  public static final String STACK_TELEMETRY_DESCRIPTION = "Collect thread stack and status information.";
  public static final String EXCEPTION_DESCRIPTION = "Enable exception events in the JVM and immediately start exception profiling.";
  public static final String DELAY_DESCRIPTION = "Postpone start of telemetry collection to ensure the server successfully starts with the profiler.";

  /**
   * Help lines for the three choices of the listen step; runInteractiveIntegration joins each
   * array with single spaces into one paragraph, so the line breaks here only split the source
   * text.
   */
  @NotNull
  public static final String[] LOOPBACK_LISTEN_HELP = new String[]{
      "Open the profiler agent socket on the loopback network interface. Corresponds to the",
      "option \"listen=localhost\". The most commonly used loopback IP address is 127.0.0.1 for IPv4",
      "and ::1 for IPv6. This will disable a direct remote connection to the agent via <host>:<port>.",
      "Connection to the profiler agent will be possible via port forwarding e.g. an SSH tunnel.",
  };

  @NotNull
  public static final String[] ALL_LISTEN_HELP = new String[]{
      "Open the profiler agent socket on all network interfaces. Corresponds to the option \"listen=all\".",
      "A remote connection to the agent will be possible directly via <host>:<port>.",
      "Note that access to the port can be additionally restricted with a firewall.",
  };

  @NotNull
  public static final String[] SPECIFIC_IP_LISTEN_HELP = new String[]{
      "Open the profiler agent socket on the loopback interface and on the specified IP address.",
      "Corresponds to the option \"listen=<IP>\".",
  };

  @NotNull
  public static ServerIntegration[] createStartupTargets(boolean includeTomcatServer) {
    ArrayList<ServerIntegration> list = new ArrayList<ServerIntegration>();
    list.add(new GeronimoSetup());
    list.add(new GlassFishSetup());
    list.add(new JBossIntegration());
    list.add(new JettyIntegration());
    list.add(new ResinConfigFile());
    list.add(new TomcatStartupScript());
    if (includeTomcatServer) {
      list.add(new TomcatServerIntegration());
    }
    list.add(new WebLogicStartupScript());
    list.add(new WebSphereConfig());
    list.add(new WebSphereLibertyConfig());
    list.add(new WildFlySetup());
    list.add(new StandaloneSetup());
    // A zero-length array argument lets toArray allocate a correctly sized ServerIntegration[].
    return list.toArray(new ServerIntegration[0]);
  }

  @NotNull
  public static String generateStartupScript(@NotNull ServerIntegration targetServer, @NotNull File inputFile) {
    try {
      boolean patched = targetServer.patchFile(inputFile);
      // The output location comes from the target and must be the same file patchFile wrote;
      // otherwise the executable flag and the delete below act on a different file.
      File outputFile = targetServer.getOutputFile(inputFile);
      // Windows scripts need no executable bit; elsewhere the generated script must be runnable
      // directly. This runs before the patched check, and on failure the file is deleted anyway.
      if (!AppConfig.IS_WINDOWS) {
        FileUtils.makeExecutable(outputFile);
      }
      // False means the target found nothing it could patch, so the output file is deleted before
      // throwing and no unusable script is left beside the original.
      if (!patched) {
        FileUtils.delete(outputFile);
        throw new ProfilerException(
            "Cannot create " + targetServer.getName() + " startup script.\n" +
                "\n" +
                "The selected file is not a proper startup script for " + targetServer.getName() + ",\n" +
                "is from unexpected version of the server, or is manually modified in the way that\n" +
                "prevents its further automatic modification.\n" +
                "\n" +
                "Please note that you can easily enable profiling manually as described\n" +
                "in the Help, section \"Enabling profiling manually\"."
        );
      }
    } catch (IOException e) {
      throw new ProfilerException("Cannot create startup script", e);
    }
    return targetServer.getSuccessMessage(inputFile);
  }

  @Nullable
  public static String checkInstallPathSpaces() {
    if (AppConfig.IS_WINDOWS) {
      return null;
    }
    String installationDir = AgentPaths.getInstallationDir().getAbsolutePath();
    if (!installationDir.contains(" ")) {
      return null;
    }
    return "The profiler is installed to a directory with spaces in its name:\n" +
        installationDir + "\n" +
        "\n" +
        "This can cause problems integrating with some servers.\n" +
        "\n" +
        "It is strongly recommended that you re-install the profiler\n" +
        "to a directory without space characters in its name, and\n" +
        "then repeat the integration.";
  }

  public static void runInteractiveIntegration() {
    // One shared reply for every out-of-range number at every numbered prompt.
    String invalidNumber = "The entered number is incorrect. Please re-enter.";

    // This warning comes before the 7 counted steps; 1 continues, and 0 leaves before any target
    // is listed.
    String spacesErrorMessage = checkInstallPathSpaces();
    if (spacesErrorMessage != null) {
      System.out.println("\n\n******* WARNING! *******\n\n");
      System.out.println(spacesErrorMessage);
      System.out.println("0) Exit and re-install (recommended)");
      System.out.println("1) Continue anyway (NOT recommended)");
      while (true) {
        final int choice = ConsoleInput.readInt();
        if (choice == 0) {
          System.out.println("Exited");
          return;
        } else if (choice == 1) {
          break;
        } else {
          System.out.println(invalidNumber);
        }
      }
    }

    // Targets are shown as 1-based numbers because 0 is reserved for exit, which is why a choice
    // maps to targets[choice - 1].
    ServerIntegration[] targets = createStartupTargets(false);
    System.out.println("Choose server to integrate with:");
    for (int i = 0; i < targets.length; i++) {
      ServerIntegration candidate = targets[i];
      System.out.println(
          (i + 1) + ") " +
              candidate.getName() + ' ' +
              candidate.getServerType().describeVersions(false)
      );
    }
    System.out.println("Enter number which corresponds to your server (0 to exit) and press Enter:");
    // The loop repeats only through the continue for an out-of-range number; every other path ends
    // in a return, including the final return after the chosen target is handled.
    while (true) {
      final int choice = ConsoleInput.readInt();
      if (choice == 0) {
        System.out.println("Exited");
        return;
      } else if (choice < 1 || choice > targets.length) {
        System.out.println(invalidNumber);
        continue;
      }
      // createStartupTargets built this instance for this run only, so the bitness and options set
      // on it below do not carry over to another run.
      final ServerIntegration target = targets[choice - 1];
      // The bitness question is shown only when SetupSupport.isSupported(); otherwise
      // target.is64Bit keeps its current value.
      if (SetupSupport.isSupported()) {
        System.out.println();
        System.out.println("Please specify whether the server runs on a 32-bit JVM or a 64-bit JVM.");
        System.out.println("Hint: If you are not sure what to choose, choose \"64-bit JVM\". If with this choice the server does not start with profiling, re-run the integration and choose the opposite option.");
        System.out.println("1) 32-bit JVM");
        System.out.println("2) 64-bit JVM");
        // 0 also exits here, although the menu only lists 1 and 2.
        while (true) {
          final int choice2 = ConsoleInput.readInt();
          if (choice2 == 0) {
            System.out.println("Exited");
            return;
          } else if (choice2 == 1) {
            // is64Bit is read later when the agent path is chosen, for example in
            // JBossIntegration.buildSessionOptionValue.
            target.is64Bit = false;
            break;
          } else if (choice2 == 2) {
            target.is64Bit = true;
            break;
          } else {
            System.out.println(invalidNumber);
          }
        }
      }
      // Stays null for StandaloneSetup, which never reaches generateStartupScript.
      File inputFile;
      if (!(target instanceof StandaloneSetup)) {
        System.out.println(target.getInfoText());
        // Keeps asking until an existing path is entered. Empty lines are skipped without a
        // message, and only existence is checked, so a directory also passes here.
        while (true) {
          String inputFileStr = ConsoleInput.readLine();
          if (inputFileStr.isEmpty()) {
            continue;
          }
          inputFile = new File(inputFileStr);
          if (inputFile.exists()) {
            break;
          }
          System.out.println("Sorry, file \"" + inputFileStr + "\" does not exist");
        }
      } else {
        inputFile = null;
      }

      // Local counter so each step header numbers itself in call order. stepIndex starts at 0 and
      // is pre-incremented, so the first header says step 1. The total of 7 is fixed text and must
      // change if a step is added or removed.
      class StepCountingHelper {
        int stepIndex;
        public String nextStepHeader() {
          return "\nStartup options configuration: step " + ++stepIndex + " of 7";
        }
      }

      final StepCountingHelper stepCountingHelper = new StepCountingHelper();
      final String headerDescription = "Description: ";
      final String disableDoesMinimizeOverhead = "Disable to minimize profiling overhead.";
      System.out.println(stepCountingHelper.nextStepHeader());
      System.out.println("Enable high level profiling?");
      System.out.println(headerDescription + HIGH_LEVEL_DESCRIPTION);
      System.out.println(disableDoesMinimizeOverhead);
      System.out.println("1) Enable");
      System.out.println("2) Disable");
      // Enabling leaves agentOptions unchanged; only the disable answer adds an option, here
      // probe_disable=*.
      while (true) {
        final int choice2 = ConsoleInput.readInt();
        if (choice2 == 0) {
          System.out.println("Exited");
          return;
        } else if (choice2 == 1) {
          break;
        } else if (choice2 == 2) {
          target.agentOptions.addOption("probe_disable=*");
          break;
        } else {
          System.out.println(invalidNumber);
        }
      }

      System.out.println(stepCountingHelper.nextStepHeader());
      System.out.println("Enable stack trace telemetry?");
      System.out.println(headerDescription + STACK_TELEMETRY_DESCRIPTION);
      System.out.println(disableDoesMinimizeOverhead);
      System.out.println("1) Enable");
      System.out.println("2) Disable");
      while (true) {
        final int choice2 = ConsoleInput.readInt();
        if (choice2 == 0) {
          System.out.println("Exited");
          return;
        } else if (choice2 == 1) {
          break;
        } else if (choice2 == 2) {
          // Same pattern as the previous step: only disabling changes the options.
          target.agentOptions.addOption("disablestacktelemetry");
          break;
        } else {
          System.out.println(invalidNumber);
        }
      }

      System.out.println(stepCountingHelper.nextStepHeader());
      System.out.println("Enable exception profiling?");
      System.out.println(headerDescription + EXCEPTION_DESCRIPTION);
      System.out.println(disableDoesMinimizeOverhead);
      System.out.println("1) Enable");
      System.out.println("2) Disable");
      while (true) {
        final int choice2 = ConsoleInput.readInt();
        if (choice2 == 0) {
          System.out.println("Exited");
          return;
        } else if (choice2 == 1) {
          break;
        } else if (choice2 == 2) {
          target.agentOptions.addOption("exceptions=disable");
          break;
        } else {
          System.out.println(invalidNumber);
        }
      }

      System.out.println(stepCountingHelper.nextStepHeader());
      System.out.println("Enable profiler delay?");
      System.out.println(headerDescription + DELAY_DESCRIPTION);
      System.out.println("1) Enable");
      System.out.println("2) Disable");
      // Reversed relative to the three steps above: enabling adds delay=10000 and disabling adds
      // nothing.
      while (true) {
        final int choice2 = ConsoleInput.readInt();
        if (choice2 == 0) {
          System.out.println("Exited");
          return;
        } else if (choice2 == 1) {
          target.agentOptions.addOption("delay=10000");
          break;
        } else if (choice2 == 2) {
          break;
        } else {
          System.out.println(invalidNumber);
        }
      }

      // The header is taken once, outside the loop, so re-prompting after invalid input repeats
      // the same step number instead of advancing the counter.
      final String ADDITIONAL_OPTIONS = stepCountingHelper.nextStepHeader();
      String newOptions;
      while (true) {
        System.out.println(ADDITIONAL_OPTIONS);
        System.out.println("Please specify comma-separated list of additional startup options, or press Enter for no additional options:");
        newOptions = ConsoleInput.readLine();
        // Validation runs on a copy built from the options chosen so far plus the new text, so
        // rejected input never reaches target.agentOptions and clashes with earlier answers are
        // checked too. An empty result from Natives.validateStartupOptions means everything
        // passed; otherwise it holds the offending options.
        AgentOptions validator = new AgentOptions(target.agentOptions.joinOptions());
        validator.addOptions(newOptions);
        final String invalidOptions = Natives.validateStartupOptions(validator.joinOptions());
        if (invalidOptions.isEmpty()) {
          break;
        }
        System.out.println("\n\n******* WARNING! *******\n\n");
        System.out.println("Invalid option: " + invalidOptions);
        System.out.println();
        System.out.println("There are invalid option(s) specified.");
        System.out.println("Re-enter the options.");
      }
      // Only text that passed validation is added to the real options, after the loop.
      target.agentOptions.addOptions(newOptions);

      // Taken once before the loop for the same reason as the previous step header.
      final String PORT_SPECIFICATION = stepCountingHelper.nextStepHeader();
      while (true) {
        System.out.println(PORT_SPECIFICATION);
        System.out.println("Press Enter to use the default profiler agent port range 10001-10010 (recommended), " +
            "or specify the profiler agent port (e.g. \"12345\") or a port range (e.g. \"12345-12399\"):");
        // Trimmed so surrounding spaces do not fail the check; an empty line keeps the default
        // range and adds no port option.
        final String portSpec = ConsoleInput.readLine().trim();
        if (portSpec.isEmpty()) {
          break;
        }
        if (isValidPortSpec(portSpec)) {
          target.agentOptions.addOption("port=" + portSpec);
          break;
        } else {
          System.out.println("Error: please enter empty line or \"<port>\" or \"<port min>-<port max>\"");
        }
      }

      // Unlike the earlier steps, this one has no default: 1, 2 or 3 must be chosen, and each adds
      // exactly one listen option.
      final String PROFILER_AGENT_PORT_RESTRICTION = stepCountingHelper.nextStepHeader();
      System.out.println(PROFILER_AGENT_PORT_RESTRICTION);
      System.out.println("Restrict or allow remote profiling by choosing how the profiler agent port will be opened.");
      System.out.println(
          "1) Recommended, most security.\n" +
              StringUtils.join(LOOPBACK_LISTEN_HELP, " ", false)
      );
      System.out.println(
          "2) Easy access.\n" +
              StringUtils.join(ALL_LISTEN_HELP, " ", false)
      );
      System.out.println(
          "3) Advanced.\n" +
              StringUtils.join(SPECIFIC_IP_LISTEN_HELP, " ", false)
      );
      while (true) {
        final int choice2 = ConsoleInput.readInt();
        if (choice2 == 0) {
          System.out.println("Exited");
          return;
        } else if (choice2 == 1) {
          target.agentOptions.addOption("listen=localhost");
          break;
        } else if (choice2 == 2) {
          target.agentOptions.addOption("listen=all");
          break;
        } else if (choice2 == 3) {
          // Asks again until the trimmed value is non-empty and HostValidator accepts it; the
          // accepted text is used verbatim in listen=<value>.
          String ipAddr;
          while (true) {
            System.out.println("Please enter the IP address of the network interface to bind the agent socket to:");
            ipAddr = ConsoleInput.readLine().trim();
            if (ipAddr.isEmpty()) {
              System.out.println("Error: IP address should not be empty.");
            } else if (HostValidator.isValidHost(ipAddr)) {
              break;
            } else {
              System.out.println("Error: you entered an invalid IP address or name.");
            }
          }
          target.agentOptions.addOption("listen=" + ipAddr);
          break;
        } else {
          System.out.println(invalidNumber);
        }
      }
      // The standalone target writes no file; it only prints the JVM argument built from the
      // collected options, for the user to add by hand.
      if (target instanceof StandaloneSetup) {
        System.out.println();
        System.out.println("To enable profiling in your Java application, add the following JVM option:");
        System.out.println();
        System.out.println(target.getAgentOptionsArgument());
        System.out.println();
        System.out.println(
            "The way of adding the option depends on the application. This can be done:\n\n" +
                "- by editing the application's startup script\n" +
                "- by editing the application's configuration file\n" +
                "- via an administrative control panel, etc.\n" +
                "\n" +
                "If you have difficulties in finding how to specify the JVM options for your application,\n" +
                "please consult its documentation.\n");
      } else {
        // Failures are reported on the console instead of propagating. A ProfilerException prints
        // its user-facing message plus the cause's stack trace when there is one; any other
        // exception prints its own stack trace.
        try {
          String message = generateStartupScript(target, inputFile);
          System.out.println(message);
        } catch (ProfilerException e) {
          System.out.println(e.getMessage());
          Throwable cause = e.getCause();
          if (cause != null) {
            cause.printStackTrace();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return;
    }
  }

  /**
   * Accepts a single port or a "min-max" range, with each number in 1..65535 and min not above
   * max. Examples: "12345" and "10001-10010" are true; "10010-10001", "0" and "1-2-3" (three
   * parts) are false. The -1 limit on split keeps trailing empty parts, so "123-" yields two parts
   * and its empty second part goes through parseInteger instead of being treated as a single port.
   */
  public static boolean isValidPortSpec(@NotNull String portSpec) {
    final String[] parts = portSpec.split("-", -1);
    if (parts.length == 1) {
      Integer port = StringUtils.parseInteger(parts[0]);
      return port != null &&
          port.intValue() >= 1 && port.intValue() <= 65535;
    } else if (parts.length == 2) {
      Integer minPort = StringUtils.parseInteger(parts[0]);
      if (minPort == null
          || minPort.intValue() < 1 || minPort.intValue() > 65535) {
        return false;
      }
      Integer maxPort = StringUtils.parseInteger(parts[1]);
      if (maxPort == null || maxPort.intValue() < 1 || maxPort.intValue() > 65535) {
        return false;
      }
      return maxPort.intValue() >= minPort.intValue();
    } else {
      return false;
    }
  }
}
