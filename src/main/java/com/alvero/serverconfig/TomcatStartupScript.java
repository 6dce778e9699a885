/*
 * Produces a profiling startup script either from a service executable or from a startup script.
 * For a tomcatN.exe input, patchFile writes a one-line script that calls the executable to update
 * the service's JVM options. Any other file goes through the inherited line-by-line rewrite, where
 * transformLine inserts an environment variable line before the line that launches the server. The
 * file filter admits the names each path handles on the current platform.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;
import com.alvero.util.FileUtils;
import com.alvero.util.ProfilerException;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.AppConfig.IS_WINDOWS;

public final class TomcatStartupScript extends ScriptIntegration {
  public TomcatStartupScript() {
    super("Tomcat startup script" + (IS_WINDOWS ? " or tomcat<5-10>.exe{T}" : ""), "Usually located at <TOMCAT_HOME>/bin/".replace('/', File.separatorChar) + " directory.");
  }

  @Override
  @NotNull
  public ServerType getServerType() {
    return ServerType.TOMCAT;
  }

  @Override
  @NotNull
  public String getSessionName() {
    return "Tomcat";
  }

  @Override
  public boolean patchFile(@NotNull File startupFile) throws IOException {
    String configFileName = startupFile.getName();

    String loweredCaseFileName = configFileName.toLowerCase();
    // The name is lowercased so "Tomcat9.EXE" is accepted, while the original spelling is written
    // into the script.
    if (loweredCaseFileName.endsWith(".exe")) {
      File outputFile = getOutputFile(startupFile);

      String serviceName;
      // Each known executable maps to its service, so tomcat9.exe gives the line "tomcat9.exe
      // //TS//Tomcat9 --JvmOptions=\"<agent arg>\"".
      switch (loweredCaseFileName) {
        case "tomcat10.exe":
          serviceName = "//TS//Tomcat10";
          break;
        case "tomcat9.exe":
          serviceName = "//TS//Tomcat9";
          break;
        case "tomcat8.exe":
          serviceName = "//TS//Tomcat8";
          break;
        case "tomcat7.exe":
          serviceName = "//TS//Tomcat7";
          break;
        case "tomcat6.exe":
          serviceName = "//TS//Tomcat6";
          break;
        case "tomcat5.exe":
          serviceName = "//TS//Tomcat5";
          break;
        default:
          // Any other .exe name stops the patch with ProfilerException before anything is written.
          throw new ProfilerException(
              "Unknown executable name: " + configFileName + "; expected names: tomcat5.exe, tomcat6.exe, tomcat7.exe, tomcat8.exe, tomcat9.exe, tomcat10.exe");
      }

      FileUtils.writeText(outputFile, getHeaderComment() + configFileName + " " + serviceName + " --JvmOptions=\"" + getAgentOptionsArgument() + "\"" + lineSeparator);
      // Always reports a change, since the whole output is generated.
      return true;
    }
    else {
      return super.patchFile(startupFile);
    }
  }

  @NotNull
  public FileFilter getFileFilter() {
    return new FileFilter() {
      public boolean accept(@NotNull File f) {
        if (f.isDirectory())
          return true;
        String s = f.getName().toLowerCase();
        if (IS_WINDOWS) {
          // On Windows, startup.bat and the six service executables pass; on other systems only
          // startup.sh passes. Matching ignores case.
          return s.equals("startup.bat") || s.equals("tomcat5.exe") || s.equals("tomcat6.exe") || s.equals("tomcat7.exe")|| s.equals("tomcat8.exe")|| s.equals("tomcat9.exe")|| s.equals("tomcat10.exe");
        }
        else {
          return s.equals("startup.sh");
        }
      }

      @NotNull
      public String getDescription() {
        return AppConfig.IS_WINDOWS ? "Tomcat startup script (startup.bat or tomcat*.exe)" : "Tomcat startup script (startup.sh)";
      }
    };
  }

  @Nullable
  String transformLine(@NotNull String line) {
    if (IS_WINDOWS) {
      // buildEnvVarLine ends with a separator, so the result is the variable line followed by the
      // original call line; returning null leaves the line unchanged.
      if (line.startsWith("call \"%TOMCAT_HOME%\\bin\\tomcat\"") || line.startsWith("call \"%_TC_BIN_DIR%\\tomcat\"")) {
        return buildEnvVarLine("TOMCAT_OPTS") + line;
      }
      else if (line.startsWith("call \"%EXECUTABLE%\" start %CMD_LINE_ARGS%")) {
        return buildEnvVarLine("JAVA_OPTS") + line;
      }
      else {
        return null;
      }
    }
    else {
      // Matches the same two launch forms in shell syntax, setting TOMCAT_OPTS before the
      // tomcat.sh call and JAVA_OPTS before the $EXECUTABLE call.
      if (line.startsWith("$BASEDIR/tomcat.sh start")) {
        return buildEnvVarLine("TOMCAT_OPTS") + line;
      }
      else if (line.startsWith("exec \"$PRGDIR\"/\"$EXECUTABLE\" start")) {
        return buildEnvVarLine("JAVA_OPTS") + line;
      }
      else {
        return null;
      }
    }
  }
}
