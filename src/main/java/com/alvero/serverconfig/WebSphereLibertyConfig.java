/*
 * Sets up the agent for a WebSphere Liberty server. The user picks server.xml, but only the
 * jvm.options file in the same directory is used. patchFile reads jvm.options if it exists,
 * removes earlier agent options, trims the text and appends the agent argument on its own line.
 * The text is written to a file named by getModifiedFileName in that directory, so jvm.options
 * itself is not changed. getSuccessMessage names that file and tells the user to rename it over
 * jvm.options.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

public final class WebSphereLibertyConfig extends ServerIntegration {

  private static final String SERVER_XML_NAME = "server.xml";
  private static final String JVM_OPTIONS_NAME = "jvm.options";

  public WebSphereLibertyConfig() {
    super("Servers' server.xml location{l}", ("Usually located at <WLP_INSTALLATION_ROOT>/usr/servers/<SERVER_NAME>/" +
                                              SERVER_XML_NAME + ".").replace('/', File.separatorChar));
  }

  @Override
  @NotNull
  public ServerType getServerType() {
    return ServerType.WEBSPHERE_LIBERTY;
  }

  @Override
  @NotNull
  public String getSuccessMessage(@NotNull File file) {
    File dir = file.getParentFile();
    // This name is always jvm.options; the selected file's name plays no part in the message.
    String jvmOptionsName = new File(dir, JVM_OPTIONS_NAME).getName();
    String newJvmOptionsName = getModifiedFileName(jvmOptionsName);
    return "A new file with JVM options is created:\n\n" +
      dir.getAbsolutePath() + File.separator + newJvmOptionsName + "\n\n" +
      "To profile the server:\n\n" +
      "1) [Recommended] Backup original '" + jvmOptionsName + "' if it exist\n" +
      "2) Rename '" + newJvmOptionsName + "' to '" + jvmOptionsName + "'\n" +
      "3) Restart the server to enable changes";
  }

  @Override
  @NotNull
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File pathname) {
        return pathname.isDirectory() || pathname.getName().equalsIgnoreCase(SERVER_XML_NAME);
      }

      @Override
      @NotNull
      public String getDescription() {
        return "Server configuration file (" + SERVER_XML_NAME + ")";
      }
    };
  }

  @Override
  public boolean patchFile(@NotNull File file) throws IOException {
    File dir = file.getParentFile();
    File jvmOptionsFile = new File(dir, JVM_OPTIONS_NAME);

    StringBuilder jvmOptionsString = new StringBuilder();
    // A missing jvm.options is treated as empty, so the new file then holds only the agent
    // argument.
    if (jvmOptionsFile.exists()) {
      jvmOptionsString.append(AgentOptions.stripAgentOptions(FileUtils.readText(jvmOptionsFile)).trim());
    }
    // The separator is added only after existing content, so the new file never starts with a
    // blank line.
    if (jvmOptionsString.length() != 0) {
      jvmOptionsString.append(AppConfig.LINE_SEPARATOR);
    }
    jvmOptionsString.append(getAgentOptionsArgument());

    String newJvmOptionsName = getModifiedFileName(jvmOptionsFile.getName());
    File newJvmOptionsFile = new File(dir, newJvmOptionsName);
    FileUtils.writeText(newJvmOptionsFile, jvmOptionsString.toString());
    // Returns true whenever no IOException is thrown; server.xml itself is never read.
    return true;
  }

  @Override
  @NotNull
  String getSessionName() {
    return "WebSphereLiberty";
  }
}
