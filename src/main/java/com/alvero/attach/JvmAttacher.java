/*
 * Attaches an agent to a running JVM, given its process id, by starting a separate Java process
 * that runs com.alvero.Attach with the target pid, the agent path and the startup options.
 * attach() first runs the target's own java launcher, found from its process path, with -version
 * and --list-modules. It uses the output to reject IBM J9 and out-of-range versions and to choose
 * the attach classpath, then tries 64-bit and, where allowed, 32-bit attachment. attachInBitness()
 * builds the classpath and command, starts the child asynchronously, and polls for an attach
 * marker with the target pid while checking that the target is still alive. The isOpenJ9, isZulu
 * and attachModulePresent flags are set by attach() after construction and read by
 * attachInBitness(), so they keep their false defaults when attachInBitness() runs without
 * attach().
 */
package com.alvero.attach;

import com.alvero.Natives;
import com.alvero.AppConfig;
import com.alvero.remote.AttachResult;
import com.alvero.agent.AgentPaths;
import com.alvero.agent.Platform;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.Bitness;
import com.alvero.util.ChunkStats;
import com.alvero.util.Holder;
import com.alvero.util.HostProcess;
import com.alvero.util.Settings;
import com.alvero.util.ClasspathHelper;
import com.alvero.util.AttachMarker;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.MathUtil;
import com.alvero.util.Logger2.Log;
import com.alvero.util.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Attaches the agent to a running JVM by launching a separate attacher process.
 */
public final class JvmAttacher {
  private final int processId;
  private final @Nullable String agentStartupOptions;
  private final boolean withJavaW;
  /**
   * Launcher path of the target process itself, or null when it is not an absolute java/javaw
   * path; when set it is used for every bitness attempt and is the starting point of the tools.jar
   * search.
   */
  private final @Nullable String javaPath;
  private final @Nullable String customJava32;
  private final @Nullable String customJava64;
  private boolean isOpenJ9;
  private boolean isZulu;
  /**
   * True only when the target's Java is 11 or newer and its --list-modules output names
   * jdk.attach; then neither tools.jar nor the bundled attach jars are added to the classpath.
   */
  private boolean attachModulePresent;

  private JvmAttacher(int processId, @Nullable String agentStartupOptions,
      @Nullable String customJava32, @Nullable String customJava64, boolean withJavaW) {
    this.processId = processId;
    this.agentStartupOptions = agentStartupOptions;
    this.withJavaW = withJavaW;
    this.customJava32 = customJava32;
    this.customJava64 = customJava64;
    // Must run after processId is assigned, because detectJavaExecutable reads it and logs through
    // logMessage, which prefixes every line with the pid.
    this.javaPath = detectJavaExecutable();

    logMessage("agentStartupOptions: " + agentStartupOptions);
    logMessage("customJava32: " + customJava32);
    logMessage("customJava64: " + customJava64);
    logMessage("withJavaW: " + withJavaW);
  }

  public static @NotNull AttachResult attach(int processId,
      @Nullable String agentStartupOptions, @Nullable String customJava32,
      @Nullable String customJava64, boolean withJavaW) {
    JvmAttacher jvmAttacher = new JvmAttacher(
        processId, agentStartupOptions, customJava32, customJava64, withJavaW);
    if (jvmAttacher.javaPath != null) {
      String javaVersion = queryJavaVersion(jvmAttacher.javaPath);
      jvmAttacher.logMessage("Java version: " + javaVersion);
      if (javaVersion != null) {
        // IBM J9 and out-of-range versions end the attach with codes 38 and 39 before the target's
        // liveness is checked; a null version output skips all of these checks.
        if (isIbmJ9(javaVersion)) {
          return new AttachResult(38);
        }
        if (isUnsupportedVersion(javaVersion, /* stats = */null)) {
          return new AttachResult(39);
        }
        if (isOpenJ9Vm(javaVersion)) {
          jvmAttacher.isOpenJ9 = true;
        }
        if (javaVersion.contains("Zulu")) {
          jvmAttacher.isZulu = true;
        }
        // Modules are listed only for Java 11 and newer, so older versions keep
        // attachModulePresent false and rely on tools.jar or the bundled attach jars.
        if (isJava11Plus(javaVersion)) {
          String moduleList = listJavaModules(jvmAttacher.javaPath);
          jvmAttacher.logMessage("Java module list:\n" + moduleList);
          boolean attachModulePresent = moduleList != null && moduleList.contains("jdk.attach");
          jvmAttacher.logMessage("Attach module present: " + attachModulePresent);
          if (attachModulePresent) {
            jvmAttacher.attachModulePresent = true;
          }
        }
      }
    }
    // A dead target yields 36 even when no usable launcher was found for it.
    if (!Natives.isLivePid(processId)) {
      return new AttachResult(36);
    }
    Bitness bitness = Natives.getProcessBitness(processId);
    jvmAttacher.logMessage("Process bitness: " + bitness);
    AttachResult result = new AttachResult();
    // On 64-bit machines a 64-bit attempt is made unless the target is known to be 32-bit, so an
    // unknown bitness also tries 64-bit first; success returns a fresh result at once, otherwise
    // the code is kept in result64.
    if (Natives.is64BitMachine() && bitness != Bitness._32) {
      int attachInBitness64 = jvmAttacher.attachInBitness(/* is64 = */true);
      if (attachInBitness64 == 0) {
        return new AttachResult();
      }
      result.result64 = attachInBitness64;
    }
    // The 32-bit attempt runs only when native agents are unsupported and the target is not known
    // to be 64-bit; for example, an unknown-bitness target on a 64-bit machine gets both attempts
    // and both codes are reported.
    if (!AppConfig.NATIVE_AGENT_SUPPORTED && bitness != Bitness._64) {
      int attachInBitness32 = jvmAttacher.attachInBitness(/* is64 = */false);
      if (attachInBitness32 == 0) {
        return new AttachResult();
      }
      result.result32 = attachInBitness32;
    }
    // Reaching here with no recorded code means neither attempt ran, and Assertions.fail() is
    // called.
    if (!result.hasError()) {
      Assertions.fail();
    }
    return result;
  }

  /**
   * Uses Process.pid() through reflection where the runtime provides it; otherwise it reads the
   * Windows handle field and converts it with Natives.getProcessID, or on other systems the
   * private pid field. A zero handle gives 0, and any failure in these fallbacks is rethrown as
   * RuntimeException.
   */
  public static int getPid(@NotNull Process p) {
    try {
      Method pid = Process.class.getMethod("pid");
      pid.setAccessible(true);
      return ((Long) pid.invoke(p)).intValue();
    } catch (Throwable e) {
      if (AppConfig.IS_WINDOWS) {
        try {
          Field field = p.getClass().getDeclaredField("handle");
          field.setAccessible(true);
          long hProcess = field.getLong(p);
          if (hProcess == 0) {
            return 0;
          }
          return Natives.getProcessID(hProcess);
        } catch (Throwable th) {
          throw new RuntimeException(th);
        }
      }
      try {
        Field pidField = p.getClass().getDeclaredField("pid");
        pidField.setAccessible(true);
        return pidField.getInt(p);
      } catch (Throwable th2) {
        throw new RuntimeException(th2);
      }
    }
  }

  /**
   * Starts com.alvero.Attach in a child JVM and waits for the target to publish an attach marker.
   * Returns 0 on success, 37 when no Java is found and 36 when the target exits. Otherwise it
   * returns the attacher's exit code, or 35 if that exit code cannot be obtained.
   */
  public int attachInBitness(boolean is64) {
    String output;
    logMessage("Attaching in " + (is64 ? "64-bit" : "32-bit") + " mode");
    // The target's own launcher takes precedence for both bitnesses; the per-bitness lookup runs
    // only when that launcher was not usable.
    String java = javaPath != null ? javaPath : findJavaExecutable(is64);
    if (java == null) {
      logMessage("Cannot attach: Java executable not found");
      return 37;
    }
    StringBuilder classPathBuilder = new StringBuilder();
    // A custom classpath replaces the agent's own location entirely; its entries are joined with
    // the platform path separator.
    if (ClasspathHelper.hasCustomClasspath()) {
      for (String cpEntry : ClasspathHelper.getClasspath()) {
        StringUtils.appendSeparated(classPathBuilder, cpEntry, File.pathSeparator);
      }
    } else {
      classPathBuilder.append(AgentPaths.getOwnLocation().getAbsolutePath());
    }
    // Without jdk.attach, a tools.jar next to the target's launcher is preferred; if none is
    // found, the bundled attach jars chosen by VM kind and OS are appended instead.
    if (!this.attachModulePresent) {
      logMessage("Searching for tools.jar relative to the process Java: " + this.javaPath);
      String toolsPath = null;
      if (this.javaPath != null) {
        toolsPath = findToolsJar(this.javaPath);
      }
      logMessage("Found tools.jar: " + toolsPath);
      if (toolsPath != null) {
        classPathBuilder.append(File.pathSeparator).append(toolsPath);
      } else {
        for (String fileName : attachJarNames(this.isOpenJ9, this.isZulu)) {
          classPathBuilder.append(File.pathSeparator).append(attachJarFile(fileName));
        }
      }
    }
    File attachLibrary = findAttachLibrary(AgentPaths.detectPlatform(is64));
    if (attachLibrary == null) {
      output = null;
    } else {
      // When the native attach library exists, its directory is passed to the child as a system
      // property; otherwise output stays null and the option is left out of the command.
      output = "-D" + Settings.ATTACH_LIBRARY_DIR.getName() + "=" + attachLibrary.getParentFile().getAbsolutePath();
    }
    String loggerOption = AgentPaths.getSystemPropertyOption("yjp.attach.use.SimpleLogger");
    // withoutNulls drops a null logger option, library option or startup options; with none of
    // them, the command is java, the encoding flag, -cp, the classpath, the main class, the pid
    // and the agent path.
    String[] command = ArrayUtils.withoutNulls(new String[]{java, "-Dfile.encoding=UTF-8", loggerOption, "-cp", classPathBuilder.toString(), output, "com.alvero.Attach", Integer.toString(this.processId), AgentPaths.getAgentPath(is64), this.agentStartupOptions});
    logMessage("Attach command:\n" + formatCommand(command));
    Holder<Process> holder = new Holder<>();
    // The child runs asynchronously with its output captured; the holder receives the started
    // Process so its pid can be found later if it has to be killed.
    Future<HostProcess.HostProcessResult> async = new HostProcess(command).capture().setAsync(true).start(holder);
    int i = 0;
    Process process = holder.get();
    // With 500 ms between polls, the limit of 30 ends a wait in which markers are readable after
    // about 15 seconds.
    final int limit = 30;
    int attempt = 0;
    waitLoop:
    while (true) {
      MathUtil.sleep(500L);
      // Target death is checked first on every poll and returns 36 even if a marker was also
      // published.
      if (!Natives.isLivePid(this.processId)) {
        i = 36;
        logMessage("Target process terminated");
        break;
      } else {
        // The child-finished check and the attempt limit run only when markers could be read,
        // while attempt grows on every poll.
        AttachMarker[] markers = AttachMarker.readMarkers(1);
        if (markers != null) {
          for (AttachMarker attachMarker : markers) {
            if (attachMarker.pid == this.processId) {
              logMessage("Attached (detected with marker)");
              i = 0;
              // After a matching marker is seen, one more second passes before the loop exits.
              MathUtil.sleep(1000L);
              break waitLoop;
            }
          }
          if (async.isDone()) {
            logMessage("Attacher process is done, nothing left to wait for - break");
            // 35 here is provisional: when the child's result is available, its exit code is
            // returned instead.
            i = 35;
            break;
          }
          if (attempt == limit) {
            logMessage("Attacher process is still running, but the attempt limit exceeded - break");
            i = 35;
            break;
          }
        }
        attempt++;
      }
    }
    // A child still running after the loop is killed so that its captured output and exit code can
    // be collected; a failed kill is only logged.
    if (!async.isDone()) {
      int pid = getPid(process);
      logMessage("Attacher process " + pid + " is still running, we'll try to kill it in order to access its output...");
      HostProcess.HostProcessResult killResult = HostProcess.kill(pid);
      if (killResult.exitCode != 0) {
        logMessage("warning: failed to kill the attacher process " + pid + ":\n" + killResult.describe());
      }
    }
    if (async.isDone()) {
      HostProcess.HostProcessResult result;
      try {
        result = async.get();
      } catch (Throwable th) {
        throw new RuntimeException(th);
      }
      logMessage("Attacher process output:\n" + result.describe());
      // 35 means the loop did not decide the result, so the exit code is used; for example, once a
      // marker is found, 0 is returned even if the child then exited with a non-zero code.
      if (i != 35) {
        logMessage("Returning attach result obtained in the loop: " + i);
        return i;
      }
      logMessage("Returning the attacher process exit code as the attach result: " + result.exitCode);
      return result.exitCode;
    }
    // Reached only when the child is still running after the kill attempt, so a loop result of 35
    // is returned unchanged.
    logMessage("The attacher process still has not finished, therefore its output and exit code are unavailable. Returning attach result obtained in the loop: " + i);
    return i;
  }

  private static String formatCommand(String[] commandLine) {
    return StringUtils.join("  ", commandLine, "\n", true);
  }

  /**
   * Polls the attach markers once a second for up to timeoutSeconds and returns the port of the
   * first marker whose pid matches, or 0 on timeout; a timeout of 0 or less returns 0 without
   * polling.
   */
  public static int waitForMarker(int timeoutSeconds, int pid) {
    for (int attempt = 0; attempt < timeoutSeconds; ++attempt) {
      MathUtil.sleep(1000L);
      AttachMarker[] markers = AttachMarker.readMarkers(1);
      if (markers != null) {
        for (AttachMarker marker : markers) {
          if (marker.pid == pid) {
            return marker.port;
          }
        }
      }
    }
    return 0;
  }

  @Nullable
  private static String findToolsJar(@NotNull String javaExecutablePath) {
    // Goes two levels up from the launcher, e.g. /opt/jdk/bin/java leads to
    // /opt/jdk/lib/tools.jar, and returns null when any step is not an existing directory or file.
    File binDirectory = new File(javaExecutablePath).getParentFile();
    if (binDirectory == null || !binDirectory.isDirectory()) {
      return null;
    }
    File javaHomeDirectory = binDirectory.getParentFile();
    if (javaHomeDirectory == null || !javaHomeDirectory.isDirectory()) {
      return null;
    }
    File toolsJarFile = new File(javaHomeDirectory, "lib" + File.separator + "tools.jar");
    if (!toolsJarFile.isFile()) {
      return null;
    }
    return toolsJarFile.getAbsolutePath();
  }

  @Nullable
  private static String queryJavaVersion(@NotNull String javaPath) {
    // A non-zero exit gives null, and attach() then skips every version and module check.
    HostProcess.HostProcessResult result = new HostProcess(javaPath, "-version").capture().run();
    if (result.exitCode != 0) {
      return null;
    }
    return result.getOutput();
  }

  @Nullable
  private static String listJavaModules(@NotNull String str) {
    // A non-zero exit gives null, which attach() treats as no jdk.attach module.
    HostProcess.HostProcessResult execute = new HostProcess(str, "--list-modules").capture().run();
    if (execute.exitCode != 0) {
      return null;
    }
    return execute.getOutput();
  }

  /**
   * A custom executable for the requested bitness wins. Otherwise the current JVM's launcher is
   * used only when is64BitJvm() equals the requested bitness. Null is reported by
   * attachInBitness as 37.
   */
  @Nullable
  private String findJavaExecutable(boolean is64Bit) {
    if (is64Bit && this.customJava64 != null) {
      return this.customJava64;
    }
    if (!is64Bit && this.customJava32 != null) {
      return this.customJava32;
    }
    if (AgentPaths.is64BitJvm() == is64Bit) {
      // withJavaW selects the launcher variant; a path that is not an existing file leads to null.
      File easilyRelocatableJavaExecutable = new File(FileUtils.getJavaExecutablePath(this.withJavaW));
      if (easilyRelocatableJavaExecutable.isFile()) {
        return easilyRelocatableJavaExecutable.getAbsolutePath();
      }
    }
    return null;
  }

  @Nullable
  private String detectJavaExecutable() {
    // The target's launcher is used only when its path is absolute and the file is named java, or
    // java.exe/javaw.exe compared case-insensitively on Windows; anything else gives null so a
    // per-bitness executable is looked up later.
    String processPath = Natives.getProcessPathByPid(this.processId);
    logMessage("Process path: " + processPath);
    if (!new File(processPath).isAbsolute()) {
      logMessage("warning: the process path is not absolute, we won't use it");
      return null;
    }
    if (AppConfig.IS_WINDOWS) {
      // On Windows both slash kinds count as path separators.
      String fileName = StringUtils.substringAfterLastOf(processPath, "/\\");
      if (fileName.equalsIgnoreCase("java.exe") || fileName.equalsIgnoreCase("javaw.exe")) {
        return processPath;
      }
    } else if (StringUtils.substringAfterLast(processPath, '/').equals("java")) {
      return processPath;
    }
    logMessage("warning: the process executable is not the standard Java launcher, we won't use it");
    return null;
  }

  @Nullable
  public static File findAttachLibrary(Platform platform) {
    File file;
    String binDir = System.getenv("YK_ATTACH_BIN_DIR");
    if (!StringUtils.isEmpty(binDir)) {
      file = new File(binDir);
    } else {
      file = AgentPaths.getInstallationFile(platform.getPlatformDir());
    }
    File library;
    switch (platform) {
      case MAC:
        library = new File(file, "libattach.dylib");
        break;
      case WINDOWS_32:
      case WINDOWS_64:
        library = new File(file, "attach.dll");
        break;
      default:
        library = new File(file, "libattach.so");
        break;
    }
    if (!library.isFile()) {
      return null;
    }
    return library;
  }

  @NotNull
  private static String[] attachJarNames(boolean openJ9, boolean zulu) {
    String[] jarNames;
    if (openJ9) {
      if (AppConfig.IS_WINDOWS) {
        jarNames = new String[]{"attach-windows-openj9.jar"};
        if (jarNames != null) {
          return jarNames;
        }
      } else if (AppConfig.IS_LINUX) {
        jarNames = new String[]{"attach-linux-openj9.jar"};
        if (jarNames != null) {
          return jarNames;
        }
      } else if (AppConfig.IS_AIX) {
        jarNames = new String[]{"attach-aix-openj9.jar"};
        if (jarNames != null) {
          return jarNames;
        }
      } else if (AppConfig.IS_MAC) {
        jarNames = new String[]{"attach-macos-openj9.jar"};
        if (jarNames != null) {
          return jarNames;
        }
      } else {
        throw new RuntimeException("Unknown OS for OpenJ9: " + AppConfig.OS_NAME);
      }
    } else if (AppConfig.IS_AIX) {
      jarNames = new String[]{"attach-aix-hotspot.jar"};
      if (jarNames != null) {
        return jarNames;
      }
    } else if (AppConfig.IS_MAC && zulu) {
      jarNames = new String[]{"attach-macos-azul.jar"};
      if (jarNames != null) {
        return jarNames;
      }
    } else {
      String str;
      if (AppConfig.IS_WINDOWS) {
        str = "attach-windows.jar";
      } else if (AppConfig.IS_LINUX) {
        str = "attach-linux.jar";
      } else if (AppConfig.IS_MAC) {
        str = "attach-macos.jar";
      } else if (AppConfig.IS_FREEBSD) {
        str = "attach-freebsd.jar";
      } else {
        throw new UnexpectedTypeException(AppConfig.OS_NAME);
      }
      jarNames = new String[]{"attach.jar", str};
      if (jarNames != null) {
        return jarNames;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  private static File attachJarFile(@NotNull String file) {
    // A non-empty YK_ATTACH_JAR_DIR overrides the installation lib directory; whether the jar
    // exists is not checked here.
    String jarDir = System.getenv("YK_ATTACH_JAR_DIR");
    if (!StringUtils.isEmpty(jarDir)) {
      return new File(jarDir, file);
    }
    File installationFile = AgentPaths.getInstallationFile("lib/" + file);
    if (installationFile == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return installationFile;
  }

  private void logMessage(@NotNull String text) {
    Log.info("[attach to " + this.processId + "]: " + text);
  }

  public static boolean isIbmJ9(@NotNull String javaVersion) {
    // Version text naming IBM J9 VM counts as IBM J9 only when it does not also mention OpenJ9.
    return javaVersion.contains("IBM J9 VM") && !isOpenJ9Vm(javaVersion);
  }

  public static boolean isOpenJ9Vm(@NotNull String javaVersion) {
    return javaVersion.contains("OpenJ9");
  }

  public static boolean isJava11Plus(@NotNull String jvmVersion) {
    // Unparsable output gives 0 and therefore false.
    return parseJavaVersion(jvmVersion) >= 11;
  }

  public static boolean isUnsupportedVersion(@NotNull String javaVersion, @Nullable ChunkStats chk) {
    // Majors 8 to 17 are accepted, and newer ones only when yjp.allow-attach-to-newer-java is
    // true; older or unparsable (0) versions are always rejected, and 21 is rejected by default.
    // The parsed major is also recorded in chk when one is passed.
    int majorVersion = parseJavaVersion(javaVersion);
    if (chk != null) {
      chk.setJavaVersion(majorVersion);
    }
    boolean allowNewer = Settings.getBoolean("yjp.allow-attach-to-newer-java", /* defVal = */false);
    return majorVersion < 8 || majorVersion > 17 && !allowNewer;
  }

  /**
   * Takes the leading integer after the quoted version, skipping a legacy "1." prefix, e.g.
   * openjdk version "11.0.2" gives 11 and java version "1.8.0_292" gives 8.
   * Output without either prefix gives 0.
   */
  public static int parseJavaVersion(@NotNull String jinfoOutput) {
    // The openjdk prefix is tried first, and only the first occurrence of the first prefix found
    // is parsed.
    for (String str : new String[]{"openjdk version \"", "java version \""}) {
      int indexOf = jinfoOutput.indexOf(str);
      if (indexOf >= 0) {
        String rest = jinfoOutput.substring(indexOf + str.length());
        if (rest.startsWith("1.")) {
          rest = rest.substring(2);
        }
        return StringUtils.parseLeadingInt(rest);
      }
    }
    return 0;
  }
}
