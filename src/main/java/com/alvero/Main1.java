package com.alvero;

import com.alvero.agent.AgentPaths;
import com.alvero.component.CommandLineArgs;
import com.alvero.component.ProfilerAction;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.heap.stats.PerformanceSnapshotExtractor;
import com.alvero.heap.convert.HprofConverter;
import com.alvero.runtime.OomeDumper;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.EventQueueGuard;
import com.alvero.ui.UpdateInstaller;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.export.ExportRunner;
import com.alvero.ui2.RenderingConfig;
import com.alvero.util.AssertionGuard;
import com.alvero.util.ClasspathHelper;
import com.alvero.util.Environment;
import com.alvero.util.FileUtils;
import com.alvero.util.LicenseSupport.UserAgentBuilder;
import com.alvero.util.Logger2.ConsoleLogSink;
import com.alvero.util.Logger2.Log;
import com.alvero.util.Settings;
import com.alvero.youmonitor.app.MonitorApplication;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Second stage, reached reflectively from Main once the platform checks pass. It runs one headless
 * command or starts the UI.
 */
public final class Main1 {
  public static void main(@NotNull String[] args) throws IOException {
    // A failure to add the console sink is logged, and startup continues.
    try {
      ConsoleLogSink consoleLogger = new ConsoleLogSink();
      Log.getInstance().addSink(consoleLogger);
    } catch (Exception e) {
      Log.error(e);
    }

    Log.info("Starting...");

    Log.info("Number of args=" + args.length);
    for (String arg : args) {
      Log.info("arg=" + arg);
    }

    if (ClasspathHelper.isRunningFromSources()) {
      AssertionGuard.ensureAssertionsEnabled();
    }

    // An http.agent value that is already set is kept. One is built only when it is absent.
    if (Settings.getProperty("http.agent") == null) {
      String httpAgent = new UserAgentBuilder().setProduct("Acme Observer").setVersion("2021.6.257").build().toHeaderValue();
      System.setProperty("http.agent", httpAgent);
      Log.info("http.agent=" + httpAgent);
    }

    CommandLineArgs cl = new CommandLineArgs(args);

    // Special modes never install pending updates. When an update does run, the process exits with
    // 0 before the mutex and the OOME dumper are set up.
    if (!cl.isSpecialMode()) {
      if (UpdateInstaller.runPendingUpdate()) {
        Main.exit(0);
        return;
      }
    }

    Natives.createMutex();

    OomeDumper.enable();
    Log.info("oomeDumperStatus: " + OomeDumper.getStatus());

    // Each headless command needs a 64-bit JVM. With fullDiagnostics true, reportError exits the
    // process on failure, so the ignored return value is never false here.
    if (cl.isExtractPerformanceSnapshot()) {
      require64Bit(true);

      extractSnapshot(args);
      return;
    } else if (cl.isServerMode()) {
      require64Bit(true);

      int exitCode = convertToHprof(args);
      Main.exit(exitCode);
      return;
    } else if (cl.isExport()) {
      require64Bit(true);

      int exitCode = exportSnapshot(args);
      Main.exit(exitCode);
      return;
    }

    // For the UI, false means an error dialog was scheduled, and that dialog exits the process
    // when closed.
    if (!require64Bit(false)) return;

    new RenderingConfig(Environment.getInstance()).applyRenderingProperties();

    // The guard is pushed before the application starts, so every UI event passes through it.
    Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueueGuard());

    try {
      MonitorApplication.getInstance().start(args);
    } catch (Throwable t) {
      Log.error(t);
      // Logged, then rethrown unchecked, so the failure leaves main.
      throw new RuntimeException(t);
    }
  }

  /**
   * The session starts before the argument check so that INVALID_COMMAND_LINE can be posted.
   * Expected arguments are the mode flag plus one snapshot file.
   */
  private static void extractSnapshot(@NotNull String[] args) {
    SessionComponent root = SessionComponent.create(StartupMode.HEADLESS).startSession();

    if (args.length != 2) {
      System.out.println("Invalid command line\n" +
          "Usage: " + args[0] + " memory_snapshot_file");
      root.postEvent(ProfilerAction.INVALID_COMMAND_LINE);
      return;
    }

    boolean unpack = root.getCaptureFactory().isLicensed();

    File f = new File(args[1]);

    System.out.println("Extracting performance snapshot from " + f);
    System.out.flush();

    try {
      SnapshotHeader header = SnapshotHeader.open(f);

      String errorMessage = PerformanceSnapshotExtractor.checkExtractable(header);

      // A non-null message means the snapshot cannot be extracted. It is printed, and ERROR is
      // posted instead of OK.
      if (errorMessage != null) {
        System.out.println(errorMessage);
        root.postEvent(ProfilerAction.ERROR);
        return;
      }

      File f2 = PerformanceSnapshotExtractor.createPerformanceSnapshotFile(
          PerformanceSnapshotExtractor.loadSnapshot(root.getFilterManager(), f, unpack));

      System.out.println("Snapshot extracted: " + FileUtils.getPath(f2));
    } catch (Exception e) {
      root.postEvent(ProfilerAction.ERROR);
      throw new RuntimeException(e);
    }

    root.postEvent(ProfilerAction.OK);
  }

  /**
   * The return value is the process exit code: 0 on success, -12 on bad usage, -1 when the input
   * is missing, already HPROF, or does not have flag bit 0 set. Other failures are rethrown
   * unchecked.
   */
  private static int convertToHprof(@NotNull String[] args) {
    if (args.length != 3) {
      System.out.println("Invalid command line\n" +
          "Usage: " + args[0] + " memory_snapshot_file target_hprof_file");
      return -12;
    }

    File sf = new File(args[1]);
    File hf = new File(args[2]);

    System.out.println("Converting " + sf + " to " + hf + "...");

    if (!sf.exists()) {
      System.out.println("Error: the input file does not exist: " + sf);
      return -1;
    }

    try {
      SnapshotHeader header = SnapshotHeader.open(sf);

      if (header.format == DumpFormat.HPROF_VANILLA) {
        System.out.println("Cannot convert " + sf + ": already a HPROF file");
        return -1;
      }

      if (!header.isMemorySnapshot()) {
        System.out.println("Cannot convert " + sf + ": not a memory snapshot");
        return -1;
      }

      // Only the constructor is called, and the instance is not kept.
      new HprofConverter(sf, hf);
      System.out.println("HPROF file created: " + hf);
      return 0;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Exit codes are 0 on success, -12 on bad usage and -13 when the export returns an error
   * message. Once started, the session is shut down on every path.
   */
  private static int exportSnapshot(@NotNull String[] args) throws IOException {

    if (args.length != 3) {
      System.out.println("Invalid command line\n" +
          "Usage: " + args[0] + " snapshot_file target_directory");
      return -12;
    }

    String snapshotPath = args[1], reportPath = args[2];

    System.out.println("Exporting " + snapshotPath + " to " + reportPath + "...");

    SessionComponent root = SessionComponent.create(StartupMode.HEADLESS).startSession();
    // These static fields are assigned before the export runs.
    ConfigHolder.instance = root.getSettingsController();
    UsageStatistics.current = root.getUsageStatistics();
    try {
      String error = ExportRunner.exportReport(root, snapshotPath, reportPath);
      if (error == null) return 0;

      System.out.println(error);
      return -13;
    } finally {
      root.shutdown();
    }
  }

  /**
   * Returns true when AgentPaths.is64BitJvm() holds. Otherwise it reports the error, and with
   * fullDiagnostics true the process exits inside reportError.
   */
  private static boolean require64Bit(boolean fullDiagnostics) {
    if (AgentPaths.is64BitJvm()) return true;

    Log.warn("not a 64-bit JVM");
    Main.reportError(fullDiagnostics, "Cannot start: this command must run on a 64-bit Java");
    return false;
  }
}
