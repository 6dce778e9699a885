/*
 * Rewrites a startup script so JAVA_OPTIONS carries the agent argument. If the script already
 * assigns JAVA_OPTIONS, transformLine adds a line after each such assignment that prepends the
 * argument. If not, getExtraHeader puts an assignment right after the header instead. The
 * inherited patchFile drives both and writes the result to a separate file.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

import static com.alvero.AppConfig.IS_WINDOWS;

public final class WebLogicStartupScript extends ScriptIntegration {
  public WebLogicStartupScript() {
    super("WebLogic startup script{W}",
          //noinspection ConstantConditions
          "Usually located at " + (IS_WINDOWS ? "<ORACLE_HOME>\\user_projects\\domains\\<domain>\\startWebLogic.cmd." : "<ORACLE_HOME>/user_projects/domains/<domain>/startWebLogic.sh."));
  }

  @Override
  @NotNull
  public ServerType getServerType() {
    return ServerType.WEBLOGIC;
  }

  @Override
  @NotNull
  public String getSessionName() {
    return "WebLogic";
  }

  @Override
  @NotNull
  String getExtraHeader(@NotNull String[] oldLines) {
    final boolean isWindows = AppConfig.IS_WINDOWS;
    // Scans all lines, including leading '#' ones; any assignment means the per-line change will
    // apply, so no header line is added.
    for (String line : oldLines) {
      if (isWindows) {
        if (line.startsWith("set JAVA_OPTIONS=")) {
          return "";
        }
      }
      else {
        if (line.startsWith("JAVA_OPTIONS=")) {
          return "";
        }
      }
    }
    return buildEnvVarLine("JAVA_OPTIONS");
  }

  @NotNull
  String transformLine(@NotNull String line) {
    if (IS_WINDOWS) {
      // Added after the original line so the argument joins the value just set: "set
      // JAVA_OPTIONS=-Xmx1g" is followed by "set JAVA_OPTIONS=<agent arg> %JAVA_OPTIONS%".
      if (line.startsWith("set JAVA_OPTIONS=")) {
        return line + lineSeparator +
                  "set JAVA_OPTIONS=" + getAgentOptionsArgument() + " %JAVA_OPTIONS%";
      }
      else {
        return line;
      }
    }
    else {
      if (line.startsWith("JAVA_OPTIONS=")) {
        return line + lineSeparator +
                  "JAVA_OPTIONS=\"" + getAgentOptionsArgument() + " $JAVA_OPTIONS\"";
      }
      else {
        return line;
      }
    }
  }

  @NotNull
  public FileFilter getFileFilter() {
    return new FileFilter() {
      public boolean accept(@NotNull File f) {
        if (f.isDirectory())
          return true;
        String name = f.getName().toLowerCase();
        // A name passes when it starts with "start" and ends in .cmd on Windows or .sh elsewhere,
        // ignoring case.
        return name.startsWith("start") && name.endsWith(IS_WINDOWS ? ".cmd" : ".sh");
      }

      @NotNull
      public String getDescription() {
        return "WebLogic startup script " + (IS_WINDOWS ? "(e.g. startWebLogic.cmd)" : "(e.g. startWebLogic.sh)");
      }
    };
  }

  public boolean patchFile(@NotNull File startupFile) throws IOException {
    return super.patchFile(startupFile);
  }
}
