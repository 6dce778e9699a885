/*
 * Opens classes, methods and fields from a profiler snapshot in a running IDE by talking to an
 * IDE-side plugin over a local TCP socket, and reports the outcome as session notifications. Each
 * open request first checks that a readable IDE config exists, and otherwise offers the
 * integration wizard. On a background task it then finds the plugin's port, sends the snapshot's
 * project name and sends the open command. The port comes from the command line or from marker
 * files whose names end in a port number, and each candidate is checked with a handshake.
 * checkConfiguration compares the saved plugin config with the known IDE types and either rewrites
 * it or asks for an update.
 */
package com.alvero.ide;

import com.alvero.agent.AgentPaths;
import com.alvero.component.CommandLineArgs;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProtocolIo;
import com.alvero.obfuscator.FieldRef;
import com.alvero.serverconfig.SetupSupport;
import com.alvero.snapshot2.ArgumentSplitter;
import com.alvero.snapshot2.LambdaClassResolver;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassNames;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.BoolFlag;
import com.alvero.util.Environment;
import com.alvero.util.MarkerFiles;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;
import com.alvero.util.NetUtils;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.concurrent.BackgroundTasks;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IdeIntegration {
  @NotNull
  private static final String INTEGRATE_TITLE = "Integrate with IDE";
  // Marks the notifications shown by this class so they can be removed together
  @NotNull
  private static final Object TAG = new Object();

  @NotNull
  private final SessionComponent session;

  /**
   * Java primitive type names consulted by isPrimitive, filled once by the static block below.
   */
  private static final HashSet<String> PRIMITIVE_TYPES = new HashSet<>();

  static {
    PRIMITIVE_TYPES.add("boolean");
    PRIMITIVE_TYPES.add("byte");
    PRIMITIVE_TYPES.add("char");
    PRIMITIVE_TYPES.add("double");
    PRIMITIVE_TYPES.add("float");
    PRIMITIVE_TYPES.add("int");
    PRIMITIVE_TYPES.add("long");
    PRIMITIVE_TYPES.add("short");
  }

  /**
   * The port given on the command line. When it is -1, getPort skips straight to the marker files.
   */
  private final int configuredPort;

  public IdeIntegration(@NotNull SessionComponent session, @NotNull CommandLineArgs args) {
    this.session = session;
    configuredPort = args.getIdePort();
  }

  /**
   * Opens the plugin install wizard at once unless the user name is root and the environment does
   * not skip the root warning. In that case a warning comes first, and the wizard opens only after
   * Continue.
   */
  public final void integrateWithIde() {
    if (Environment.getInstance().skipsRootWarning() || !"root".equals(Settings.USER_NAME.value())) {
      clearMessages();
      new PluginInstallPage(session).showDialog("Profile from within IDE");
    }
    else {
      String title = "Example Profiler 2021.6-b257";
      String message =
          "Caution: You are running the profiler under \"root\" account.\n" +
              "\n" +
              "Integration with IDE must be performed from the user\n" +
              "under which you usually run your IDE.\n" +
              "\n" +
              "It is strongly recommended that you choose 'Cancel', then exit\n" +
              "the profiler, re-start the profiler under your regular user account\n" +
              "and invoke the integration wizard.\n";
      int choice =
          MessageDialogs.showOption(message, title, new String[] { "Continue{C}", "Cancel" }, 1);
      // Cancel (index 1) or closing the dialog returns without clearing notices or opening the
      // wizard.
      if (choice == 1 || choice == JOptionPane.CLOSED_OPTION) {
        return;
      }
      clearMessages();
      new PluginInstallPage(session).showDialog("Profile from within IDE");
    }
  }


  /**
   * Returns the first port whose plugin answers the handshake, trying the configured port first
   * and then the marker files from oldest to newest modification time. A marker whose name suffix
   * is not a number is skipped, while one whose port fails the handshake is deleted. When nothing
   * answers it throws a bare Exception, which callers turn into the detection-failed notice.
   */
  private int getPort() throws Exception {
    try {
      // A failure on the configured port is swallowed so that the marker-file search still runs.
      if (configuredPort != -1) {
        return verifyPlugin(configuredPort);
      }
    }
    catch (Exception ignored) {
    }

    File[] files = MarkerFiles.find(".ym_ide");
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));

    for (File file : files) {
      String name = file.getName();
      int port;
      try {
        // The suffix after the marker prefix is the port, so a file named ".ym_ide41000" gives
        // 41000.
        port = Integer.parseInt(name.substring(".ym_ide".length()));
      }
      catch (NumberFormatException e) {
        continue;
      }
      try {
        return verifyPlugin(port);
      }
      catch (Exception e) {
        FileUtils.delete(file);
      }
    }

    throw new Exception();
  }

  /**
   * The handshake sends one command code and expects a fixed reply code. It returns the port
   * unchanged on success, and any failure surfaces as the ProfilerException thrown by communicate.
   */
  private static int verifyPlugin(int port) {
    communicate((input, output) -> {
      ProtocolIo.writeCommand(output, 30000);
      ProtocolIo.flush(output);
      ProtocolIo.expectReply(input, 30001,
          "Communication with the plugin failed.\nPossible reason: the plugin is incompatible with the current version of the profiler.\nRe-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.");
    }, port);
    return port;
  }


  /**
   * Returns true only when the config file exists and loads to a non-null config. Otherwise it
   * offers the wizard and returns false even if the user runs it, so the current open request is
   * dropped and has to be repeated.
   */
  private boolean ensureIdeConfigured() {
    if (IdeProfileConfig.CONFIG_FILE.isFile()) {
      IdeProfileConfig config = IdeProfileConfig.load();
      if (config != null) {
        return true;
      }
      Log.info("cannot parse IDE config");
    }

    String message = "For source code navigation you need to integrate profiler with IDE.";
    if (MessageDialogs.showOption(message, "Error - Example Profiler 2021.6-b257", new String[] { "Integrate with IDE...", "Cancel" }, 0, session.getIcons().errorIcon, null, true) == 0) {
      integrateWithIde();
    }
    return false;
  }


  /**
   * Splits the raw descriptor into argument type strings through ArgumentSplitter's add callback.
   * It then sends class, method name, those types, extra info and line in one open request, with
   * the field name left null.
   */
  public void openMethod(@NotNull SnapshotDatabase snapshot, @NotNull MethodInfo methodInfo, int lineNumber) {
    if (!ensureIdeConfigured()) {
      return;
    }

    String signature = methodInfo.getSignatureRef().getRawDescriptor();

    ArrayList<String> argumentTypes = new ArrayList<>();
    new ArgumentSplitter() {
      @Override
      public void add(String str) {
        argumentTypes.add(str);
      }
    }.splitArgs(signature);

    String[] types = ArrayUtils.toStringArray(argumentTypes);
    String methodName = methodInfo.getBaseName();
    String className = methodInfo.getClassRef().getFullName();
    String extraInfo = methodInfo.getExtraInfo();

    openInIde(snapshot, className, null, methodName, types, extraInfo, lineNumber, "IDE cannot open method " + methodName + " of class " + className);
  }

  public void openClass(@NotNull SnapshotDatabase snapshot, @NotNull String fullClassName) {
    String cleanClassName = ClassNames.normalize(fullClassName);
    int line = snapshot.lookups.getIndex(cleanClassName);
    if (line > 0) {
      openClassAtLine(snapshot, LambdaClassResolver.stripLambdaSuffix(cleanClassName), line);
      return;
    }

    if (!ensureIdeConfigured()) {
      return;
    }
    openInIde(snapshot, cleanClassName, null, null, ArrayUtils.EMPTY_STRING_ARRAY, null, 0, "IDE cannot open class " + cleanClassName);
  }


  public static boolean isPrimitive(@NotNull String fullClassName) {
    return PRIMITIVE_TYPES.contains(fullClassName);
  }

  /**
   * Captures the project name on the calling thread, then runs port lookup, project-name setup and
   * the open-class exchange on a background task. The plugin's answer picks either a success or an
   * error notice.
   */
  public void openClassAtLine(@NotNull SnapshotDatabase snapshot, @NotNull String fullClassName, int line) {
    if (line < 0) {
      Assertions.check();
    }

    if (!ensureIdeConfigured()) {
      return;
    }

    String snapshotProjectName = getProjectName(snapshot);

    BackgroundTasks.execute(() -> {
      int port;
      try {
        port = getPort();
      }
      catch (Exception e) {
        Log.error(e);
        showDetectionFailed();
        return;
      }
      // The project name goes over its own connection before the open request. setProjectName
      // swallows its failures, so the open is still attempted.
      setProjectName(snapshotProjectName, port);
      try {
        if (sendOpenClass(port, fullClassName, line)) {
          showSuccess();
        }
        else {
          showError("IDE cannot open class " + fullClassName + " at line " + line);
        }
      }
      catch (Exception e) {
        // communicate delivers connection and protocol failures as ProfilerException, and their
        // messages are shown as error notices.
        showError(e.getMessage());
      }
    });
  }


  /**
   * Resolves the member to its owner's full class name and its own name, then opens it as a field.
   */
  public void openMember(@NotNull SnapshotDatabase snapshot, @NotNull FieldRef memberRef) {
    String fullClassName = memberRef.getOwner().getFullName();
    String fieldName = memberRef.getName();
    openField(snapshot, fullClassName, fieldName);
  }

  public void openField(@NotNull SnapshotDatabase snapshot, @NotNull String className, @NotNull String fieldName) {
    if (!ensureIdeConfigured()) {
      return;
    }
    openInIde(snapshot, className, fieldName, null, ArrayUtils.EMPTY_STRING_ARRAY, null, 0, "IDE cannot open field " + fieldName + " of class " + className);
  }


  /**
   * Shared path for method, class and field requests. Parts that do not apply arrive as null or an
   * empty array, and the plugin's yes/no answer chooses between the success notice and the
   * caller's error text.
   */
  private void openInIde(
      @NotNull SnapshotDatabase snapshot,
      @NotNull String className,
      @Nullable String fieldName,
      @Nullable String methodName,
      @NotNull String[] argumentTypes,
      @Nullable String extraInfo,
      int lineNumber,
      @NotNull String error) {

    String snapshotProjectName = getProjectName(snapshot);
    BackgroundTasks.execute(() -> {
      int port;
      try {
        port = getPort();
      }
      catch (Exception e) {
        Log.error(e);
        showDetectionFailed();
        return;
      }
      setProjectName(snapshotProjectName, port);
      try {
        if (sendOpenMethod(port, className, fieldName, methodName, argumentTypes, extraInfo, lineNumber)) {
          showSuccess();
        }
        else {
          showError(error);
        }
      }
      catch (Exception e) {
        showError(e.getMessage());
      }
    });
  }

  @NotNull
  private static String getProjectName(@NotNull SnapshotDatabase snapshot) {
    // StringUtils.notNull keeps the result non-null when the snapshot stores no project name.
    return StringUtils.notNull(snapshot.getStringForName("yjp.ide_project_name"));
  }

  /**
   * Sends the command code and then one string made of "set_ide_project_name", a space and the
   * name. It checks the reply code and logs the plugin's text reply. Every failure here is
   * swallowed.
   */
  private static void setProjectName(@NotNull String snapshotProjectName, int port) {
    try {
      communicate((input, output) -> {
        ProtocolIo.writeCommand(output, 34000);
        ProtocolIo.writeString(output, "set_ide_project_name" + " " + snapshotProjectName);
        ProtocolIo.flush(output);
        ProtocolIo.expectReply(input, 34001,
            "Communication with the plugin failed.\nPossible reason: the plugin is incompatible with the current version of the profiler.\nRe-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.");
        Log.info("set_ide_project_name" + '(' + '"' + snapshotProjectName + '"' + ')' + " -> " + ProtocolIo.readReply(input));
      }, port);
    }
    catch (Exception ignored) {
    }
  }

  /**
   * Wire order is class name, then the nullable field, method and extra info, then the line, then
   * the argument count followed by each type string. A reply int of 1 means the declaration
   * opened, and any other value yields false.
   */
  private static boolean sendOpenMethod(
      int port,
      @NotNull String className,
      @Nullable String fieldName,
      @Nullable String methodName,
      @NotNull String[] argumentTypes,
      @Nullable String extraInfo,
      int lineNumber) {

    // BoolFlag carries the result out of the lambda, because a local variable captured by a lambda
    // cannot be assigned inside it.
    final BoolFlag ok = new BoolFlag();
    communicate((input, output) -> {
      ProtocolIo.writeCommand(output, 31002);
      ProtocolIo.writeString(output, className);
      ProtocolIo.writeNullableString(output, fieldName);
      ProtocolIo.writeNullableString(output, methodName);
      ProtocolIo.writeNullableString(output, extraInfo);
      ProtocolIo.writeInt(output, lineNumber);
      ProtocolIo.writeInt(output, argumentTypes.length);
      for (String type : argumentTypes) {
        ProtocolIo.writeString(output, type);
      }
      ProtocolIo.flush(output);

      ProtocolIo.expectReply(input, 31001,
          "Communication with the plugin failed.\nPossible reason: the plugin is incompatible with the current version of the profiler.\nRe-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.");
      ok.set(ProtocolIo.readInt(input) == 1);
    }, port);

    return ok.get();
  }

  /**
   * Follows the same exchange shape with its own command and reply codes: class name and line go
   * out, and one int comes back, where 1 means opened.
   */
  private static boolean sendOpenClass(int port, @NotNull String className, int line) {
    final BoolFlag ok = new BoolFlag();
    communicate((input, output) -> {
      ProtocolIo.writeCommand(output, 33000);
      ProtocolIo.writeString(output, className);
      ProtocolIo.writeInt(output, line);
      ProtocolIo.flush(output);

      ProtocolIo.expectReply(input, 33001,
          "Communication with the plugin failed.\nPossible reason: the plugin is incompatible with the current version of the profiler.\nRe-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.");
      ok.set(ProtocolIo.readInt(input) == 1);
    }, port);

    return ok.get();
  }


  /**
   * Opens a new localhost socket for each exchange, runs it, and closes the streams and socket
   * through try-with-resources. Every Throwable, including one thrown by the exchange, is rethrown
   * via wrapError. ProfilerException must therefore be unchecked, since this method declares no
   * throws.
   */
  private static void communicate(@NotNull PluginExchange client, int port) {
    try (Socket socket = new Socket(NetUtils.getLocalhost(), port);
         DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
         DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
      // The timeout limits each blocking read, so a plugin that never replies fails after 5000 ms
      // instead of stalling the background task.
      socket.setSoTimeout(5000);
      client.perform(in, out);
    }
    catch (Throwable e) {
      throw wrapError(e);
    }
  }


  /**
   * Maps a failure to a user-facing ProfilerException. An unknown host gets its own text, an
   * existing ProfilerException passes through unchanged, a refused or reset connection reports
   * that no plugin listens, and anything else gets a generic text that keeps the cause.
   */
  @NotNull
  private static ProfilerException wrapError(@NotNull Throwable e) {
    if (e instanceof UnknownHostException) {
      return new ProfilerException("Cannot connect to host");
    }
    if (e instanceof ProfilerException) {
      return (ProfilerException)e;
    }
    if (e instanceof IOException) {
      String message = e.getMessage();
      // Matching is by message prefix. An IOException with a null or different message falls
      // through to the generic text.
      if (message != null && (message.startsWith("Connection refused") || message.startsWith("Connection reset"))) {
        return new ProfilerException("There's no plugin listening on given port");
      }
    }
    return new ProfilerException(
        "There's no IDE running with profiler plugin installed \nor the profiler plugin is incompatible with current version of profiler",
        e);
  }

  public void dispose() {
  }


  /**
   * On the event thread, dismisses earlier notices carrying TAG, tags the new notice the same way,
   * and lets the consumer fill in text, links or duration before it is shown. As a result, each
   * new notice from this class replaces the previous one.
   */
  private void showMessage(@NotNull Severity severity, @NotNull Consumer<NotificationModel> consumer) {
    // Callers such as the open tasks run on background threads, and Swing components must be
    // updated on the event dispatch thread.
    EventQueue.invokeLater(() -> {
      clearMessages();
      NotificationModel message = new NotificationModel(severity);
      message.putData(TAG, TAG);
      consumer.accept(message);
      session.getNotificationManager().show(message);
    });
  }

  private void showUpdateNeeded() {
    showMessage(Severity.WARNING, message -> {
      message.setMessage("<b>IDE integration needs an update.</b>\nPlease re-run <a href='action://integrate'>IDE integration wizard</a>.");
      message.addLinkListener(new ActionHandler());
    });
  }

  private void showDetectionFailed() {
    showMessage(Severity.DANGER,
                message -> {
                  message.setMessage("<b>Cannot detect running IDE with up-to-date profiler plugin installed</b>.\n\nPlease make sure you have integrated profiler with your IDE,\nand the IDE is running.\n\n" +
                      "<a href='action://integrate'>Integrate with IDE...</a>.");
                  message.addLinkListener(new ActionHandler());
                });
  }

  private void showError(@NotNull String error) {
    showMessage(Severity.DANGER, notificationModel -> notificationModel.setMessage(error));
  }

  private void showSuccess() {
    showMessage(Severity.SUCCESS, message -> {
      // Only the success notice sets a duration; the warning and error notices set none.
      message.setDuration(5000);
      message.setMessage("<b>The declaration has been opened</b>.\nPlease switch to the IDE window.");
    });
  }

  public void clearMessages() {
    session.getNotificationManager().dismissByData(TAG);
  }


  /**
   * If no config loads, the update warning appears only when one of the legacy config files
   * exists. A loaded config is current when its plugin IDE name matches an IdeType display name
   * and its plugin version equals that type's build id. A current config is saved again with the
   * present agent paths, installation directory and setup-support flag; otherwise the update
   * warning is shown.
   */
  public void checkConfiguration() {
    IdeProfileConfig config = IdeProfileConfig.load();
    if (config == null) {
      for (File legacyConfigFile : IdeProfileConfig.LEGACY_CONFIG_FILES) {
        if (legacyConfigFile.exists()) {
          showUpdateNeeded();
          break;
        }
      }
      return;
    }

    IdeType ideType = null;
    for (IdeType type : IdeType.values()) {
      if (type.myName.equals(config.pluginIde)) {
        ideType = type;
        break;
      }
    }

    // For example, a config naming a type whose build id is "20201015" but recording plugin
    // version "20180410" fails this check and triggers the warning.
    boolean actualVersion = ideType != null && ideType.buildId.equals(config.pluginVersion);

    if (actualVersion) {
      try {
        new IdeProfileConfig(
            AgentPaths.getAgentPathWithoutSpaces(false),
            AgentPaths.getAgentPathWithoutSpaces(true),
            ideType.myName,
            ideType.buildId,
            AgentPaths.getInstallationDir().getAbsolutePath(),
            null,
            SetupSupport.isSupported()).save();
      }
      catch (Exception e) {
        // A failed save is only logged, and no notice is shown in that case.
        Log.error("Cannot write configuration to " + IdeProfileConfig.CONFIG_FILE, e);
      }
    }
    else {
      showUpdateNeeded();
    }
  }

  /**
   * One request/response conversation over an already open socket. communicate wraps any
   * IOException it throws.
   */
  private interface PluginExchange {
    void perform(final DataInputStream in, final DataOutputStream out) throws IOException;
  }


  /**
   * Clears this class's notices for any action link, but only the "integrate" action starts the
   * wizard.
   */
  private class ActionHandler extends HyperlinkHandler {
    @Override
    public void onActionLink(@NotNull String actionName) {
      clearMessages();
      if ("integrate".equals(actionName)) {
        integrateWithIde();
      }
    }
  }

}
