/*
 * Writes profiling copies of the Geronimo startup scripts that sit next to the chosen server.jar.
 * patchFile empties the shared startupScripts list, then createScript writes a copy of each
 * platform-specific script that exists, and patchFile fails if none was found. getSuccessMessage
 * then lists those copies, so it depends on a successful patchFile call on the same instance.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2;
import com.alvero.util.ProfilerException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

public final class GeronimoSetup extends ServerIntegration {
  /**
   * Output files written by the latest patchFile call, which getSuccessMessage reads.
   */
  private @NotNull final ArrayList<File> startupScripts = new ArrayList<File>();


  public GeronimoSetup() {
    // Only the location hint has its slashes converted to the platform separator.
    super("Geronimo server JAR file{G}", "Usually located at <GERONIMO_HOME>/bin/server.jar".replace('/', File.separatorChar) + '.');
  }


  @NotNull
  @Override
  public ServerType getServerType() {
    return ServerType.GERONIMO;
  }

  @NotNull
  @Override
  public String getSessionName() {
    return "Geronimo";
  }

  @Override
  public boolean patchFile(@NotNull File file) throws IOException {
    // Emptied first so that a repeated call reports only scripts from the current directory.
    startupScripts.clear();

    File dir = file.getParentFile();
    if (dir == null || !dir.isDirectory()) {
      String dirName = dir != null ? FileUtils.getPath(dir) : "<null>";
      Logger2.Log.info("geronimo: " + file.getPath() + ' ' + dirName);
      throw new ProfilerException("Not a directory: " + dirName);
    }

    if (AppConfig.IS_WINDOWS) {
      // On Windows, backslashes in the agent argument become forward slashes before it is quoted
      // after -J.
      createScript(dir, "start-server.bat", "start-server.bat -J \"" + getAgentOptionsArgument().replace('\\', '/') + '\"' + lineSeparator);
      createScript(dir, "startup.bat", buildEnvVarLine("JAVA_OPTS") + "startup.bat" + lineSeparator);
    } else {
      createScript(dir, "start-server", "./start-server -J \"" + getAgentOptionsArgument() + '\"' + lineSeparator);
      createScript(dir, "startup.sh", buildEnvVarLine("JAVA_OPTS") + "./startup.sh" + lineSeparator);
    }

    // createScript skips absent scripts, so an empty list means neither candidate script existed
    // in the directory.
    if (startupScripts.isEmpty()) {
      throw new ProfilerException(AppConfig.IS_WINDOWS ? "Neither 'start-server.bat' nor 'startup.bat' found" : "Neither 'start-server' nor 'startup.sh' found");
    }

    return true;
  }


  private void createScript(File dir, String scriptName, String body) throws IOException {
    File script = new File(dir, scriptName);
    // A missing script is skipped without error; only existing scripts yield an output file and a
    // list entry.
    if (!script.exists()) return;
    File outputFile = getOutputFile(script);
    FileUtils.writeText(outputFile, getHeaderComment() + body);
    startupScripts.add(outputFile);
  }


  @NotNull
  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File file) {
        return file.isDirectory() || file.getName().equalsIgnoreCase("server.jar");
      }
      @NotNull
      @Override
      public String getDescription() {
        return "Geronimo server JAR file (server.jar)";
      }
    };
  }

  @NotNull
  @Override
  public String getSuccessMessage(@NotNull File file) {
    // Precondition: patchFile has succeeded on this instance, otherwise there is nothing to
    // report.
    if (startupScripts.isEmpty()) Checks.fail();
    StringBuilder b = new StringBuilder(256);
    // The header's wording follows the count. For example, two scripts give the plural header
    // followed by two path lines.
    b.append(startupScripts.size() == 1
        ? "Startup script to be used for profiling has been successfully created:\n"
        : "Startup scripts to be used for profiling have been successfully created:\n");
    for (File startupScript : startupScripts) {
      b.append('\n').append(FileUtils.getPath(startupScript));
    }
    String result = b.toString();
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }
}
