package com.alvero;

import com.alvero.attach.AgentAttacher;
import com.alvero.component.CommandLineArgs;
import com.alvero.agent.AgentPaths;
import com.alvero.agent.Platform;
import com.alvero.aa.server.CommandHandler;
import com.alvero.serverconfig.IntegrationWizard;
import com.alvero.util.Logger2.Log;
import com.alvero.util.Logger2.SecondaryLogSink;
import com.alvero.util.Logger2.DefaultLogSink;
import com.alvero.util.NativeBootstrap;
import com.alvero.util.Settings;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.jetbrains.annotations.NotNull;

/**
 * Launcher entry point. It checks the Java version, the display, the OS and the platform before
 * logging is set up, then dispatches to one of four modes.
 */
public final class Main {
  private static boolean loggingInitialized;

  public static void main(@NotNull String[] args) throws Exception {

    NativeBootstrap.init();

    // These properties take effect only if they are set before AWT starts, so they must stay ahead
    // of any UI code.
    if (AppConfig.IS_MAC) {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("apple.awt.application.name", "Acme Observer");
    }

    reserved();

    boolean headless = GraphicsEnvironment.isHeadless();
    CommandLineArgs cl = new CommandLineArgs(args);
    String arg = args.length > 0 ? args[0] : "";
    boolean legacy = cl.isLegacyMode();
    boolean remote = cl.isRemoteMode();
    boolean upload = cl.isUploadMode();
    // "-sharing" as the first argument counts as a special mode even when CommandLineArgs does not
    // report one.
    boolean special = cl.isSpecialMode() || "-sharing".equals(arg);
    /*
      Shall not use dialogs in diagnostic modes
    */
    boolean fullDiagnostics = special || headless;

    // Remote and upload modes skip the version check. Every other mode needs major version exactly
    // 11, and 12 or newer is rejected too.
    if (!(remote || upload) && !(AppConfig.JAVA_MAJOR_VERSION == 11)) {
        reportError(fullDiagnostics, buildJavaVersionError());
        return;
    }

    // Only special modes may continue without a display. This is reached only after the version
    // check passes.
    if (!special && headless) {
        System.out.println("Cannot start Acme Observer UI: display is not available on this machine.\n" +
            "\n" +
            "To run Acme Observer UI on this machine, export DISPLAY variable. " +
            "Refer to X Window System documentation for detail.");
        exit(1);
        return;
      }

    //go ahead only on supported operating systems
    if (!(AppConfig.IS_AIX || AppConfig.IS_LINUX || AppConfig.IS_FREEBSD || AppConfig.IS_MAC || AppConfig.IS_WINDOWS)) {
        reportError(fullDiagnostics, "Acme Observer 2021.6-b257 " +
          "cannot run under " + System.getProperty("os.name") + ".\n" +
          "This version supports Windows, Linux, macOS, FreeBSD, AIX.\n");
        return;
      }

    // go ahead only for Windows x32/x64, Linux x32/x64 and OSX x64
    Platform currentPlatform = AgentPaths.getCurrentPlatform();
    if (!(currentPlatform == Platform.WINDOWS_32 ||
        currentPlatform == Platform.WINDOWS_64 ||
        currentPlatform == Platform.LINUX_X86_32 ||
        currentPlatform == Platform.LINUX_X86_64 ||
        currentPlatform == Platform.MAC)) {
        String platformId = currentPlatform.getPlatformId();
        reportError(
          fullDiagnostics, "Acme Observer cannot run under " + platformId + ".\n" +
            "This version supports Linux x64, macOS and Windows x64.\n" +
            "\n" +
            "If you want Acme Observer to be ported on " + platformId + ",\n" +
            "please contact support@vendor.example.\n");
        return;
      }

    // Logging starts only after every check has passed, so the errors above go only to stdout or a
    // dialog.
    initLogging();

    // Precedence when several modes are set: remote, then upload, then legacy. With none of them
    // set, the UI starts.
    if (remote) {
      runCli();
    } else if (upload) {
      runTool();
    } else if (legacy) {
      runAttachCommand(args);
    } else {
      launchMain1(args);
    }
  }

  /**
   * Repeated calls do nothing. The secondary sink is added only when settings enable it.
   */
  public static void initLogging() {
    if (loggingInitialized) return;
    loggingInitialized = true;

    Log log = Log.getInstance();

    log.addSink(new DefaultLogSink());

    if (Settings.isSecondaryLogEnabled()) {
      log.addSink(new SecondaryLogSink());
    }
  }

  private static void reserved() {}

  /**
   * A failure to set the Metal theme is ignored. Main1 is loaded reflectively, so its classes load
   * only after the launcher checks pass. Exceptions from Main1.main arrive wrapped in
   * InvocationTargetException.
   */
  private static void launchMain1(@NotNull String[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    try {
      MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
    } catch (Throwable t) {
    }
    Class.forName("com.alvero.Main1").getDeclaredMethod("main", String[].class).invoke(null, new Object[]{args});
  }

  private static void runCli() {
    IntegrationWizard.runInteractiveIntegration();
    exit(0);
  }

  /**
   * The error is always printed first. In diagnostic modes the process then exits with 1.
   * Otherwise a dialog is scheduled that exits with 1 once it is closed. Callers return right
   * after this call.
   */
  public static void reportError(boolean fullDiagnostics, @NotNull String error) {
    System.out.println(error);
    System.out.flush();

    if (fullDiagnostics) {
      exit(1);
    } else {
      showErrorDialog(error);
    }
  }

  private static void showErrorDialog(@NotNull String error) {
    try {
      // If the system look and feel cannot be set, the process exits with 1 and shows no dialog.
      // The message has already been printed.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Throwable t) {
      exit(1);
      return;
    }

    // The dialog runs on the event thread and blocks until dismissed. Only then does the process
    // exit.
    EventQueue.invokeLater(() -> {
      JOptionPane.showMessageDialog(null, error, "Error - Acme Observer 2021.6-b257", JOptionPane.ERROR_MESSAGE);
      exit(1);
    });
  }

  public static void exit(int exitCode) {
    System.exit(exitCode);
  }

  private static void runAttachCommand(@NotNull String[] args) {
    // args[0] is the mode flag, which may be followed by a PID and startup options. More than
    // three arguments exits with -12. Missing values are passed on as null.
    if (args.length > 3) {
      System.out.println("Invalid command line\n" +
          "Usage: " + args[0] + "\n" +
          "   or: " + args[0] + " PID\n" +
          "   or: " + args[0] + " PID startup_options");
      exit(-12);
      return;
    }
    String pidStr = args.length > 1 ? args[1] : null;
    String startupOptions = args.length > 2 ? args[2] : null;
    AgentAttacher.attach(pidStr, startupOptions);
  }

  private static void runTool() throws Exception {
    CommandHandler.main();
  }

  @NotNull
  private static String buildJavaVersionError() {
    String hint;
    if (AppConfig.IS_WINDOWS) {
      hint = "Please install appropriate Java version via Java installer executable\n" +
          "or make 'javaw' accessible from PATH.\n";
    } else if (AppConfig.IS_MAC) {
      hint = "Please make sure you have appropriate Java installed.\n";
    } else {
      hint =
          "The startup script AcmeObserver.sh uses the following " +
          "Java search sequence:\n" +
          "\n" +
          " - environment variable YJP_JAVA_HOME\n" +
          (AppConfig.IS_FREEBSD && AppConfig.IS_AMD64 ? " - bundled JRE\n" : "") +
          " - environment variable JAVA_HOME\n" +
          " - 'java' in PATH\n" +
          "\n";
    }

    String msg = "Acme Observer 2021.6-b257 cannot run on Java " + AppConfig.JAVA_HOME_DIR + ", it requires Java 11.\n" +
        "\n" +
        "This restriction applies only to running Acme Observer itself.\n" +
        "Your applications may run on Java 8 or newer.\n" +
        "\n" +
        hint;
    return msg;
  }
}
