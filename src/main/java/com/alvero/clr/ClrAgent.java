/*
 * Drives .NET profiling from the Java side. Most queries and changes are sent as a JSON command
 * object to the standard input of a child dotnet process, started with the tools DLL and
 * "-host-server". Its JSON reply is unwrapped into a typed result or turned into an exception. Two
 * settings hold the user's choice for machine-wide profiling; on Windows the constructor re-sends
 * it for administrators, and a registered disposal step clears it on the machine again. Installing
 * the agent DLLs and writing system information run the tools elevated instead, while launching a
 * profiled process sets the runtime profiler environment variables itself and returns a session
 * id.
 */
package com.alvero.clr;

import com.google.gson.reflect.TypeToken;
import com.alvero.AppConfig;
import com.alvero.Natives;
import com.alvero.agent.AgentPaths;
import com.alvero.attach.ProcessInfo2;
import com.alvero.clr.rpc.AttachRequest;
import com.alvero.clr.rpc.AttachResult;
import com.alvero.clr.rpc.BooleanResult;
import com.alvero.clr.rpc.ClrCommands;
import com.alvero.clr.rpc.ClrException;
import com.alvero.clr.rpc.EmptyRequest;
import com.alvero.clr.rpc.OptionsRequest;
import com.alvero.clr.rpc.Response;
import com.alvero.clr.rpc.ResponseEnvelope;
import com.alvero.clr.rpc.VmInfosResponse;
import com.alvero.component.CommandLineArgs;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.ExitHandler;
import com.alvero.component.ProfilerAction;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.util.Assertions;
import com.alvero.util.ClasspathHelper;
import com.alvero.util.FileUtils;
import com.alvero.util.HostProcess;
import com.alvero.util.HostProcess.HostProcessResult;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.concurrent.BackgroundTasks;
import com.alvero.dialog.json.GsonHolder;

import java.awt.EventQueue;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClrAgent {
  /**
   * Saved options string for machine-wide profiling; it is re-sent at startup and returned by
   * getStartupOptions.
   */
  private final @NotNull StringSetting startupOptionsSetting;
  /**
   * Whether machine-wide profiling should be on; it defaults to false, is written by the enable
   * and disable methods, and is read at startup.
   */
  private final @NotNull BooleanSetting globalProfilingSetting;
  /**
   * Path of the tools DLL handed to dotnet, both for host-controller calls and for elevated tool
   * runs.
   */
  private final @NotNull String toolsPath;
  private final @NotNull ExitHandler exitHandler;
  private final @NotNull NotificationManager notifications;

  public ClrAgent(@NotNull SettingsRegistry settings,
                  @NotNull ExitHandler exitHandler,
                  @NotNull DisposableRegistry disposables,
                  @NotNull CommandLineArgs commandLineArgs,
                  @NotNull NotificationManager notifications) {

    this.notifications = notifications;
    this.exitHandler = exitHandler;
    this.toolsPath = AgentPaths.getLibFilePath("AlveRoTools/net5.0/AlveRoTools.dll");
    this.globalProfilingSetting = new BooleanSetting(settings, "profile-clr-all.enable-on-start", false);
    this.startupOptionsSetting = new StringSetting(settings, "profile-clr-all.startup-options");

    // -1 means no agent port was given on the command line; any other value makes this process
    // detach from its parent natively.
    if (commandLineArgs.getAgentPort() != -1) {
      CLRNatives.detachFromParentProcess();
    }
    if (AppConfig.IS_WINDOWS) {
      // Run on disposal so that an administrator session removes the machine-wide profiling it may
      // have turned on; the saved setting is left as is, so applyStartupOptions turns it back on
      // at the next start.
      disposables.register(this::disableGlobalProfilingIfAdmin);
      applyStartupOptions();
      checkEtwService();
      // Deferred to the event queue because it may show a modal dialog; the host-controller query
      // inside it also runs on that thread.
      EventQueue.invokeLater(this::checkAgentRegistration);
    }
  }

  private void applyStartupOptions() {
    // Both conditions are needed: the setting records that the user asked for it, and only an
    // administrator session re-sends it; the stored string is passed through AgentOptions and
    // joined again before sending.
    if (this.globalProfilingSetting.getValue() && Natives.isAdministrator()) {
      String options = new AgentOptions(this.startupOptionsSetting.getValue()).joinOptions();
      sendGlobalStartupOptions(options);
    }
  }

  private void disableGlobalProfilingIfAdmin() {
    if (Natives.isAdministrator()) {
      try {
        clearGlobalProfiling();
      } catch (Throwable e1) {
        Log.error("Failed to disable global profiling", e1);
      }
    }
  }

  /**
   * Both dotnet paths are resolved from this process's environment or the install folder and
   * passed to the child, so the host controller sees the same 64- and 32-bit runtimes; the request
   * text goes to its standard input.
   */
  private @NotNull HostProcessResult runHostProcess(@NotNull String command, @NotNull String input) {
    HostProcess hostProcess = new HostProcess(getDotnetPath(true), this.toolsPath, command);
    hostProcess.setEnv("YK_DOTNET_EXE_64", getDotnetPath(true));
    hostProcess.setEnv("YK_DOTNET_EXE_32", getDotnetPath(false));
    return hostProcess.withInput(input).run();
  }

  /**
   * Each query below builds a fresh ClrCommands with a single request field filled in; that field
   * picks the host-controller command, and the class argument names the reply type.
   */
  public @NotNull ProcessInfo2[] listAgents() {
    ClrCommands commands = new ClrCommands();
    commands.vmInfos = new EmptyRequest();
    VmInfosResponse response = invokeHostController(commands, VmInfosResponse.class);
    return response.vmInfos;
  }

  public void attach(int pid, @Nullable String options) {
    ClrCommands commands = new ClrCommands();
    commands.attachToVm = new AttachRequest(pid, StringUtils.emptyIfNull(options));
    invokeHostController(commands, AttachResult.class);
  }

  public void enableIisProfiling(String options) {
    // Windows-only guard; the same check opens most methods below.
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.iisProfilingEnable = new OptionsRequest(options);
    invokeHostController(commands, Response.class);
  }

  public void disableIisProfiling() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.iisProfilingDisable = new EmptyRequest();
    invokeHostController(commands, Response.class);
  }

  public boolean isProfilingEnabled() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.iisIsProfilingEnabled = new EmptyRequest();
    BooleanResult response = invokeHostController(commands, BooleanResult.class);
    return response.result;
  }

  public boolean isIisInstalled() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.iisIsInstalled = new EmptyRequest();
    BooleanResult response = invokeHostController(commands, BooleanResult.class);
    return response.result;
  }

  private boolean areAgentDllsRegistered() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.agentRegistered = new EmptyRequest();
    BooleanResult response = invokeHostController(commands, BooleanResult.class);
    return response.result;
  }

  public boolean isGlobalProfilingEnabled() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.globalProfilingEnabled = new EmptyRequest();
    BooleanResult response = invokeHostController(commands, BooleanResult.class);
    return response.result;
  }

  /**
   * Sends first, then persists: if the host controller throws, neither setting changes.
   */
  public void enableGlobalProfiling(@NotNull String startupOptions) {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    sendGlobalStartupOptions(startupOptions);
    this.startupOptionsSetting.setValue(startupOptions);
    this.globalProfilingSetting.setValue(true);
  }

  private void sendGlobalStartupOptions(@NotNull String startupOptions) {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.globalProfilingEnable = new OptionsRequest(startupOptions);
    invokeHostController(commands, Response.class);
  }

  public void disableGlobalProfiling() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    // The setting is cleared before the machine-wide change, so it stays off even if clearing then
    // throws.
    this.globalProfilingSetting.setValue(false);
    clearGlobalProfiling();
  }

  private void clearGlobalProfiling() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.globalProfilingDisable = new EmptyRequest();
    invokeHostController(commands, Response.class);
  }

  public @NotNull String getStartupOptions() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }
    return this.startupOptionsSetting.getValue();
  }

  public boolean isEtwServiceRunning() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    ClrCommands commands = new ClrCommands();
    commands.etwSessionRunning = new EmptyRequest();
    BooleanResult response = invokeHostController(commands, BooleanResult.class);
    return response.result;
  }

  /**
   * Builds the environment the runtime reads to load the profiler: the COR_* pair covers .NET
   * Framework and the CORECLR_* pair covers .NET Core, both with the same profiler GUID; the
   * 32-bit agent path is added only on Windows.
   */
  public long startProfiledProcess(@NotNull List<String> command,
                                   @NotNull String workingDir,
                                   @NotNull String options) {
    HashMap<String, String> env = new HashMap<>();
    env.put("COR_ENABLE_PROFILING", "1");
    env.put("COR_PROFILER", CLRNatives.getProfilerGuid());

    env.put("CORECLR_ENABLE_PROFILING", "1");
    env.put("CORECLR_PROFILER", CLRNatives.getProfilerGuid());

    if (AppConfig.IS_WINDOWS) {
      env.put("CORECLR_PROFILER_PATH_32", AgentPaths.getAgentPath(false));
    }
    env.put("CORECLR_PROFILER_PATH_64", AgentPaths.getAgentPath(true));

    long pid = ProcessHandle.current().pid();
    // The process id goes into the upper 32 bits and is XORed with the clock in milliseconds, so
    // equal clocks in different profiler processes still differ; e.g. pid 1 at 1000 ms gives
    // 4294967296 ^ 1000 = 4294968296. The id is appended to the agent options, so the launched
    // process receives it.
    long sessionId = System.currentTimeMillis() ^ (pid << 32);
    env.put("YNP_STARTUP_OPTIONS", options + ",session_id=" + sessionId);

    // Returns 0 when the native launch reports failure, otherwise the session id.
    return CLRNatives.launch(command, env, workingDir) ? sessionId : 0;
  }

  /**
   * Round trip to the host controller: compact JSON goes in and a ResponseEnvelope comes out.
   */
  private <T extends Response> @NotNull T invokeHostController(@NotNull ClrCommands commands, @NotNull Class<T> resultType) {
    String text = GsonHolder.compactGson.toJson(commands);
    String command = "-host-server";
    HostProcessResult result = runHostProcess(command, text);

    // With a non-zero exit no reply is read; the full request and process result go to the log,
    // while the user sees only the exit code.
    if (result.exitCode != 0) {
      ProfilerException exception = new ProfilerException("Local host controller failed with exit code " + result.exitCode + "\nSee log for detail.");
      Log.error("Local host controller failed:" +
                "\n request: " + text +
                "\n response: " + result.describe(),
                exception);
      throw exception;
    }

    String outText = StringUtils.bytesToString(result.output);

    ResponseEnvelope<T> envelope;
    try {
      // A parameterized TypeToken is needed because erasure hides T at runtime; without it Gson
      // could not build the result field as resultType.
      TypeToken<?> typeToken = com.google.gson.reflect.TypeToken.getParameterized(ResponseEnvelope.class, resultType);

      envelope = GsonHolder.compactGson.fromJson(outText, typeToken.getType());
    } catch (Throwable e) {
      // Any parse failure, including malformed JSON, is logged with the raw output and rethrown as
      // a generic ProfilerException.
      Log.error("Unexpected local host controller output: " + result.describe(), e);
      throw new ProfilerException("Unexpected local host controller output.\nSee log for detail.");
    }

    // A reported error takes precedence over any result and surfaces as ClrException carrying that
    // error.
    if (envelope.error != null) {
      throw new ClrException(envelope.error);
    }

    // A reply with neither an error nor a result reaches this guard.
    if (envelope.result == null) {
      Assertions.check();
    }

    return envelope.result;
  }

  /**
   * Returns quietly when the host controller says the DLLs are registered.
   */
  public void checkAgentRegistration() {
    if (!AppConfig.IS_WINDOWS) return;

    if (areAgentDllsRegistered()) {
      return;
    }

    String message = "The profiler agent DLLs are not registered." + "\n\nUntil they are registered, profiling is not possible.";
    String text = message + "\n";
    Log.warn(text);

    // Option 0, Register DLLs, is the default; any other returned value leaves the DLLs
    // unregistered.
    int option = MessageDialogs.showOption(
      text,
      "Error - Acme Profiler 2021.6-b257",
      new String[]{"Register DLLs", "Continue Anyway"},
      0,
      MessageDialogs.getErrorIcon()
    );

    if (option != 0) return;

    installAgentDlls();
  }

  public void checkEtwService() {
    if (!AppConfig.IS_WINDOWS) return;

    // The host-controller query runs as a background task so the caller is not blocked; only the
    // notification is built back on the event queue.
    BackgroundTasks.execute(() -> {
      if (isEtwServiceRunning()) {
        return;
      }
      EventQueue.invokeLater(() -> {
        NotificationModel model = new NotificationModel(Severity.WARNING);
        this.notifications.show(model);
        model.setMessage("<b>Acme ETW service is not running.</b>" +
                         "\nIt is possible to profile applications without it," +
                         "\nbut profiling overhead can be higher." +
                         "\n\n<a href='action://start'>Start Service</a>");

        // The link dismisses the notification and then runs the tools elevated with --install.
        model.addLinkListener(new HyperlinkHandler() {
          @Override
          public void onActionLink(@NotNull String action) {
            ClrAgent.this.notifications.dismiss(model);
            ClrAgent.this.installAgentDlls();
          }
        });
      });
    });
  }

  private void installAgentDlls() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    runAlveRoTools("--install");
  }

  public void saveSystemInfo(@NotNull File file) {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    // The output path is quoted so that a path with spaces stays one argument.
    runAlveRoTools("system-info -out-file " + StringUtils.quotePath(file.getAbsolutePath()));
  }

  /**
   * Runs the tools DLL under an elevated 64-bit dotnet. A null exit code is reported as needing
   * administrative rights, and any non-zero code as a tool failure.
   */
  private void runAlveRoTools(@NotNull String arguments) {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    Integer processExitCode = Natives.runAsAdministrator(getDotnetPath(true), this.toolsPath + " " + arguments, true, true);

    if (processExitCode == null) {
      throw new ProfilerException("Failed to run Acme tools" +
                                  "\nThis action requires administrative privileges.");
    }

    if (processExitCode != 0) {
      throw new ProfilerException("Failed to run Acme tools" +
                                  "\nUnexpected exit code: " + processExitCode);
    }
  }

  public void restartAsAdministrator() {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.check();
    }

    // Starts the installed profiler executable elevated and exits this instance with the RESTART
    // action only if that launch returns a value; a null result is logged and thrown without
    // exiting.
    String profilerPath = AgentPaths.getInstallationFilePath("bin\\YouMonitor.exe");
    Integer exitCode = Natives.runAsAdministrator(profilerPath, "", false, false);

    if (exitCode == null) {
      String message = "Failed to run profiler as administrator: " + profilerPath;
      Log.error(message, null);
      throw new ProfilerException(message);
    }

    this.exitHandler.exit(ProfilerAction.RESTART);
  }

  /**
   * Prefers the YK_DOTNET_EXE_* variable when it names an existing file. Otherwise it builds
   * root/64/dotnet or root/32/dotnet, with .exe on Windows, where root is ~/opt/dotnet on macOS
   * and the install folder's dotnet directory elsewhere, and makes the path canonical; e.g. 64-bit
   * on Linux without the variable gives install/dotnet/64/dotnet.
   */
  public @NotNull String getDotnetPath(boolean is64) {
    String variable = System.getenv(is64 ? "YK_DOTNET_EXE_64" : "YK_DOTNET_EXE_32");

    if (variable == null || !new File(variable).isFile()) {
      String subDir = is64 ? "64" : "32";

      String rootDir;
      if (ClasspathHelper.isMacOs()) {
        rootDir = FileUtils.resolveHomePath("~/opt/dotnet");
      } else {
        rootDir = AgentPaths.getInstallationFilePath("dotnet");
      }

      variable = FileUtils.canonicalPath(new File(rootDir + "/" + subDir + "/" + (AppConfig.IS_WINDOWS ? "dotnet.exe" : "dotnet")));
    }

    return variable;
  }
}
