package com.alvero.clr;

import com.alvero.AppConfig;
import com.alvero.Natives;
import com.alvero.util.CachedBoolean;
import com.alvero.util.CommandLine;
import com.alvero.util.HostProcess;
import com.alvero.util.Logger2.Log;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.UnexpectedTypeException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CLRNatives  {

  static {
    Natives.loadNativeLibrary();
  }

  public static native String getProfilerGuid();

  public static native void detachFromParentProcess();

  private static native int exec(@NotNull String command, @Nullable String environment, @Nullable String workingDir);

  /**
   * Build a block of environment variables in the following format:
   * <pre>
   *   unicode_name=unicode_value unicode&#92;0
   *   unicode_name2=unicode_value2 unicode&#92;0
   *   ...
   *   &#92;0
   * </pre>
   */
  @NotNull
  private static String buildEnvironmentBlock(@NotNull Map<String, String> map) {
    Map<String, String> env = new ProcessBuilder().environment();
    HashMap<String, String> newEnv = new HashMap<>(env);

    for (Map.Entry<String, String> e : map.entrySet()) {
      String key = e.getKey();
      String value = e.getValue();

      for (String key2 : env.keySet()) {
        if (key2.equalsIgnoreCase(key)) {
          key = key2;
          break;
        }
      }

      newEnv.put(key, value);
    }

    ArrayList<Map.Entry<String, String>> entries = new ArrayList<>(newEnv.entrySet());
    entries.sort((Map.Entry<String, String> o1, Map.Entry<String, String> o2) -> o1.getKey().compareToIgnoreCase(o2.getKey()));

    StringBuilder s = new StringBuilder(newEnv.size() * 30);

    for (Map.Entry<String, String> e : entries) {
      s.append(e.getKey()).append('=').append(e.getValue()).append('\u0000');
    }

    if (s.length() == 0) {
      s.append('\u0000');
    }

    s.append('\u0000');

    String str = s.toString();
    if (str == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return str;
  }

  public static boolean launch(@NotNull List<String> args, @NotNull HashMap<String, String> env, @NotNull String workingDir) {
    if (AppConfig.IS_WINDOWS) {
      return execDirect(args, env, workingDir);
    } else if (AppConfig.IS_FREEBSD || AppConfig.IS_LINUX) {
      return launchInTerminal(args, env, workingDir);
    } else {
      throw new UnexpectedTypeException(AppConfig.INSTALL_DIR);
    }
  }

  private static boolean execDirect(@NotNull List<String> args, @NotNull HashMap<String, String> env, @NotNull String workingDir) {
    String command = CommandLine.join(args);
    String envBlock = buildEnvironmentBlock(env);
    Log.info("Launching: " + command);
    return exec(command, envBlock, workingDir) != 0;
  }

  private static boolean launchInTerminal(@NotNull List<String> args, @NotNull HashMap<String, String> env, @NotNull String workingDir) {
    Terminal terminal = terminals.stream().filter(Terminal::exists).findFirst().orElse(null);
    if (terminal == null) {
      throw new ProfilerException("Compatible terminal not found.");
    }

    List<String> commandLine = new ArrayList<>();
    commandLine.addAll(terminal.getCommand());
    commandLine.addAll(args);
    HostProcess hostProcess = new HostProcess(commandLine.toArray(new String[0]));

    if (!workingDir.isBlank()) {
      hostProcess.setWorkingDirectory(new File(workingDir));
    }

    for (Map.Entry<String, String> e : env.entrySet()) {
      hostProcess.setEnv(e.getKey(), e.getValue());
    }

    hostProcess.start();
    return true;
  }

  private static class Terminal extends CachedBoolean {
    @NotNull
    private final List<String> args;

    public Terminal(@NotNull String args) {
      this.args = CommandLine.split(args);
    }

    @NotNull
    public List<? extends String> getCommand() {
      List<String> argsLocal = args;
      if (argsLocal == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return argsLocal;
    }

    public boolean exists() {
      return get();
    }

    @Override
    protected boolean compute() {
      if (args.isEmpty() || args.get(0).isBlank()) {
        return false;
      }

      String name = args.get(0);
      String envPath = System.getenv("PATH");
      if (envPath != null) {
        for (String path : envPath.split(File.pathSeparator)) {
          File file = new File(path, name);
          if (file.canExecute()) {
            return true;
          }
        }
      }

      return false;
    }
  }

  @NotNull
  private static final List<Terminal> terminals = new ArrayList<>();

  static {
    String customTerminal = Settings.getString("terminal.cmd", "");
    if (!customTerminal.isBlank()) {
      terminals.add(new Terminal(customTerminal));
    }
    terminals.add(new Terminal("gnome-terminal --"));
    terminals.add(new Terminal("konsole -e"));
    terminals.add(new Terminal("urxvt -e"));
    terminals.add(new Terminal("xterm -e"));
  }
}
