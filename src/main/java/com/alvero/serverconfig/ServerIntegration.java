/*
 * Holds what every server integration shares: the agent options and bitness used to build the
 * agent argument, output file naming, and the header comment for generated scripts.
 * getAgentOptionsArgument asks the subclass for its session name, stores it in agentOptions, then
 * builds the agent path option. buildEnvVarLine wraps that argument in a script line that prepends
 * it to an environment variable.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.MnemonicText;
import com.alvero.agent.AgentPaths;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.AppConfig.IS_WINDOWS;

public abstract class ServerIntegration {
  /**
   * Generated text uses the separator of the platform this runs on, not that of the input file.
   */
  static final String lineSeparator = AppConfig.IS_WINDOWS ? "\r\n" : "\n";

  @Nullable public final MnemonicText title;

  @Nullable public final String location;

  /**
   * Selects which agent library path AgentPaths returns.
   */
  public boolean is64Bit = false;
  /**
   * Replaceable through setAgentOptions; getAgentOptionsArgument adds a sessionname option to
   * whichever instance is current.
   */
  @NotNull	public AgentOptions agentOptions;

  ServerIntegration(@Nullable String title, @Nullable String location) {
    this.title = (title == null ? null : MnemonicText.parse(title));
    this.location = location;
    agentOptions = new AgentOptions();
  }

  public abstract boolean patchFile(File f) throws IOException;

  /**
   * Returns the file to save the resulting script to
   * in the local file system
   */
  @NotNull
  public File getOutputFile(@NotNull File startupFile) {
    return buildOutputFile(startupFile, IS_WINDOWS);
  }

  @NotNull 
  File buildOutputFile(@NotNull File startupFile, boolean isWindows) {
    String oldName = startupFile.getName();
    String ext = isWindows ? ".bat" : ".sh";
    // Keeps the name without what getExtension reports, then adds "_with_yjp" and .bat or .sh by
    // platform, so even an .exe input yields a script file.
    return new File(startupFile.getParent(),
                    oldName.substring(0, oldName.length() - FileUtils.getExtension(oldName).length()) + "_with_yjp" + ext);
  }

  @NotNull
  public abstract FileFilter getFileFilter();

  @NotNull
  final String getHeaderComment() {
    // Windows scripts get a "rem" line and others a '#' line; both end with a blank line.
    if (IS_WINDOWS) {
      return "rem Generated with Acme Profiler 2021.6-b257" + lineSeparator + lineSeparator;
    }
    else {
      return getShellHeaderComment();
    }
  }

  @NotNull
  final String getShellHeaderComment() {
    return "# Generated with Acme Profiler 2021.6-b257\n\n";
  }

  public void setAgentOptions(@NotNull AgentOptions agentOptions) {
    this.agentOptions = agentOptions;
  }

  @NotNull
  public final String getAgentOptionsArgument() {
    final String sessionName = getSessionName();
    // setOption adds sessionname= only when it is absent, so repeated calls or a session name set
    // by the user are not overridden; names must hold no space.
    if (sessionName != null) {
      if (sessionName.contains(" ")) {
        Assertions.fail();
      }
      agentOptions.setOption("sessionname=" + sessionName);
    }

    // Options "tracing" with session "Resin" join to "tracing,sessionname=Resin" inside the agent
    // path option.
    return AgentPaths.buildAgentPathOption(AgentPaths.getAgentPathWithoutSpaces(is64Bit), agentOptions.joinOptions());
  }

  @NotNull
  public abstract ServerType getServerType();

  @Nullable
  abstract String getSessionName();

  @NotNull
  public final String getName() {
    return getServerType().myName;
  }

  public final String toString() {
    return getName();
  }

  @NotNull
  public String getSuccessMessage(@NotNull File startupFile) {
    return "Startup script to be used for profiling has been successfully created:\n\n" +
           getOutputFile(startupFile);
  }

  @NotNull
  final String buildEnvVarLine(String name) {
    if (IS_WINDOWS) {
      // Prepending keeps any value the variable already had: Windows gets "set JAVA_OPTS=<arg>
      // %JAVA_OPTS%", and other systems get a quoted assignment followed by an export line.
      return "set " + name + "=" + getAgentOptionsArgument() + " %" + name + "%" + lineSeparator;
    }
    else {
      return name + "=\"" + getAgentOptionsArgument() + " $" + name + "\"" + lineSeparator +
                    "export " + name + lineSeparator;
    }
  }

  @NotNull
  static String getModifiedFileName(@NotNull String configFileName) {
    // Inserts "_yjp" between the base name and the extension as FileUtils splits them.
    return FileUtils.removeExtension(configFileName) + "_yjp" + FileUtils.getExtension(configFileName);
  }

  @NotNull
  public String getInfoText() {
    // Requires a non-null title; newlines become spaces so the text fits on one line.
    return Objects.requireNonNull(title).getText().replace('\n', ' ');
  }

}
