/*
 * Sets up the agent for a classic WebSphere server by editing its server.xml. patchFile parses the
 * chosen file, finds processDefinitions under the root and creates jvmEntries if it is missing. It
 * then rewrites the genericJvmArguments attribute, removing earlier agent options and appending
 * the current agent argument. The result is written beside the original under getModifiedFileName,
 * so the selected file is left as it was. getSuccessMessage names that same file and tells the
 * user to rename it.
 */
package com.alvero.serverconfig;

import com.alvero.util.XmlUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class WebSphereConfig extends ServerIntegration {

  private static final String SERVER_XML_NAME = "server.xml";
  private static final String JVM_ARGUMENTS_KEY = "genericJvmArguments";

  /**
   * The location hint is written with slashes and converted to the platform separator, so on
   * Windows it shows backslashes.
   */
  public WebSphereConfig() {
    super("Server configuration file{c}",
        ("Usually located at <WAS_HOME>/profiles/<APP_SERVER_NAME>/config/cells/<CELL_NAME>\n" +
          "  /nodes/<NODE_NAME>/servers/<SERVER_NAME>/" + SERVER_XML_NAME + ".").replace('/', File.separatorChar));
  }

  @Override
  @NotNull
  public ServerType getServerType() {
    return ServerType.WEBSPHERE;
  }

  @Override
  @NotNull
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File pathname) {
        // Directories are accepted so the chooser can navigate; files are accepted only when named
        // server.xml, ignoring case.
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
  @NotNull
  public String getSuccessMessage(@NotNull File file) {
    String fileName = file.getName();
    return "A new config file is created:\n\n" +
      file.getParentFile().getAbsolutePath() + File.separator + getModifiedFileName(fileName) + "\n\n" +
      "To profile the server:\n\n" +
      "1) [Recommended] Backup original '" + fileName + "'\n" +
      "2) Rename '" + getModifiedFileName(fileName) + "' to '" + fileName + "'\n" +
      "3) Start IBM WebSphere Application Server";
  }

  @Override
  public boolean patchFile(@NotNull File file) throws IOException {
    Document document = XmlUtils.parse(file);
    Element serverElement = document.getDocumentElement();
    Element processDefinitionElement = XmlUtils.findChild(serverElement, "processDefinitions");
    // Without processDefinitions, nothing is written and false is returned.
    if (processDefinitionElement == null) {
      return false;
    }
    Element jvmEntries = XmlUtils.findChild(processDefinitionElement, "jvmEntries");
    if (jvmEntries == null) {
      jvmEntries = document.createElement("jvmEntries");
      processDefinitionElement.appendChild(jvmEntries);
    }

    // getAttribute yields an empty string when the attribute is absent. Stripping earlier agent
    // options keeps repeated patching from adding a second copy. Example: "-Xmx512m" becomes
    // "-Xmx512m", a space, and the agent argument.
    String genericJvmArguments = AgentOptions.stripAgentOptions(jvmEntries.getAttribute(JVM_ARGUMENTS_KEY));
    String agentOptionsArgument = getAgentOptionsArgument();

    String newGenericJvmArguments;
    if (genericJvmArguments.isEmpty()) {
      newGenericJvmArguments = agentOptionsArgument;
    } else {
      newGenericJvmArguments = (genericJvmArguments + ' ' + agentOptionsArgument);
    }
    jvmEntries.setAttribute(JVM_ARGUMENTS_KEY, newGenericJvmArguments);

    String newName = getModifiedFileName(file.getName());
    File newFile = new File(file.getParentFile(), newName);
    XmlUtils.write(document, newFile);
    return true;
  }

  @Override
  @NotNull
  String getSessionName() {
    return "WebSphere";
  }
}
