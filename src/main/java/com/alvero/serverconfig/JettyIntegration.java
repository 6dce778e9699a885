/*
 * Writes a small launcher beside the chosen file instead of editing that file. For a .sh script,
 * the wrapper exports JAVA_OPTIONS with the agent argument and then runs the original script by
 * name. For a .jar, it writes a single java command with the agent argument before -jar start.jar.
 * Any other extension raises ProfilerException, so patchFile never returns false.
 */
package com.alvero.serverconfig;

import com.alvero.util.FileUtils;
import com.alvero.util.ProfilerException;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

public final class JettyIntegration extends ServerIntegration {
  public JettyIntegration() {
    // No info text is passed; the file filter below names the accepted files.
    super("Jetty startup script or start.jar if you launch it directly{J}", null);
  }

  @Override
  @NotNull
  public ServerType getServerType() {
    return ServerType.JETTY;
  }

  @Override
  @NotNull
  String getSessionName() {
    return "Jetty";
  }

  @Override
  @NotNull
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File f) {
        return f.isDirectory() ||
            f.getName().equalsIgnoreCase("start.jar") ||
            f.getName().equalsIgnoreCase("jetty.sh") ||
            f.getName().equalsIgnoreCase("jetty-cygwin.sh");
      }

      @Override
      @NotNull
      public String getDescription() {
        return "jetty.sh, jetty-cygwin.sh, start.jar";
      }
    };
  }

  @Override
  public boolean patchFile(@NotNull File file) throws IOException {
    if (FileUtils.hasExtension(file, ".sh")) {
      File outputFile = buildOutputFile(file, false);
      // "./" plus the name resolves against the working directory, so the wrapper must be run from
      // the folder that holds the original script.
      final String line = "JAVA_OPTIONS=\"" + getAgentOptionsArgument() + "\"\nexport JAVA_OPTIONS\n" +
          "./" + file.getName() + '\n';
      FileUtils.writeText(outputFile, getShellHeaderComment() + line);
      return true;
    } else if (FileUtils.hasExtension(file, ".jar")) {
      File outputFile = getOutputFile(file);
      // The command always names start.jar, whatever the selected jar is called.
      FileUtils.writeText(outputFile, getHeaderComment() + "java " + getAgentOptionsArgument() + " -jar start.jar" + lineSeparator);
      return true;
    } else {
      throw new ProfilerException(
          "Cannot handle the selected file:\n\n" +
              FileUtils.getPath(file) + '\n' +
              "\n" +
              "Please select .sh file or start.jar"
      );
    }
  }
}
