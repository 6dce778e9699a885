/*
 * Adds the agent argument to an XML server configuration whose root element is "resin" and saves
 * the result beside the input under a name with "_yjp" inserted, leaving the original untouched.
 * patchFile visits each "cluster" element under the root and ensures it has a "server-default"
 * child. It drops that child's "jvm-arg" elements that hold nothing but agent arguments, then
 * inserts a fresh "jvm-arg" ahead of the remaining ones. getSuccessMessage tells the user to
 * rename the new file over the original.
 */
package com.alvero.serverconfig;

import com.alvero.util.ElementIterator;
import com.alvero.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ResinConfigFile extends ServerIntegration {
  public ResinConfigFile() {
    super("Resin configuration file{c}", "Usually located at <RESIN_HOME>/conf/resin.xml or resin.conf.");
  }

  @Override
  @NotNull
  public ServerType getServerType() {
    //noinspection ConstantConditions
    return ServerType.RESIN;
  }

  @Override
  @NotNull
  String getSessionName() {
    return "Resin";
  }

  @Override
  @NotNull
  public FileFilter getFileFilter() {
    return new FileFilter() {
      public boolean accept(@NotNull File f) {
        // Directories pass so the file chooser can navigate; file names match regardless of case.
        return f.isDirectory() || f.getName().equalsIgnoreCase("resin.xml") || f.getName().equalsIgnoreCase("resin.conf");
      }

      @NotNull
      public String getDescription() {
        return "Server configuration file (resin.xml, resin.conf)";
      }
    };
  }

  @Override
  @NotNull
  public String getSuccessMessage(@NotNull File configFile) {
    final String configFileName = configFile.getName();

    // For resin.xml, the message names the patched file in the same directory and asks the user to
    // rename it back to resin.xml.
    return "A new config file is created:\n\n" + configFile.getParentFile().getAbsolutePath() + File.separator + getModifiedFileName(configFileName) + "\n\n"
           + "To profile the server:\n\n" +
           "1) [Recommended] Backup original '" + configFileName + "'\n" +
           "2) Rename '" + getModifiedFileName(configFileName) + "' to '" + configFileName + "'\n" +
           "3) Start the server";
  }

  @Override
  public boolean patchFile(@NotNull File configFile) throws IOException {
    String configFileName = configFile.getName();

    Document doc = XmlUtils.parse(configFile);
    Element root = doc.getDocumentElement();
    // A missing or differently named root returns false before anything is written.
    if (root == null || !"resin".equals(root.getTagName())) return false;

    // Each cluster gets its own server-default; a new one goes before the cluster's first child
    // element, or is appended if the cluster has none.
    for (Element cluster : new ElementIterator(root, "cluster")) {
      Element serverDefault = XmlUtils.findChild(cluster, "server-default");

      if (serverDefault == null) {
        serverDefault = doc.createElement("server-default");
        insertElement(new ElementIterator(cluster), cluster, serverDefault);
      }

      Element serverJvmArg = doc.createElement("jvm-arg");
      // getAgentOptionsArgument runs once per cluster; its setOption call adds the session name
      // only the first time.
      serverJvmArg.setTextContent(getAgentOptionsArgument());

      // Runs before insertion, so a jvm-arg from an earlier patch, which is empty once agent
      // arguments are stripped, is replaced rather than duplicated.
      removeEmptyJvmArgs(serverDefault);
      insertElement(new ElementIterator(serverDefault, "jvm-arg"), serverDefault, serverJvmArg);
    }

    String outputFileName = getModifiedFileName(configFileName);
    // The output file goes in the same directory as the input.
    XmlUtils.write(doc, new File(configFile.getParentFile(), outputFileName));
    return true;
  }

  private static void insertElement(@NotNull ElementIterator beforeFirst, @NotNull Element parent, @NotNull Element elementToInsert) {
    if (beforeFirst.hasNext()) {
      parent.insertBefore(elementToInsert, beforeFirst.nextElement());
    }
    else {
      parent.appendChild(elementToInsert);
    }
  }

  private static void removeEmptyJvmArgs(@NotNull Element parent) {
    ElementIterator i = new ElementIterator(parent, "jvm-arg");
    ArrayList<Element> toRemove = new ArrayList<Element>();
    while (i.hasNext()) {
      Element child = i.nextElement();
      // An element whose text is only whitespace also counts as empty and is removed.
      if (AgentOptions.stripAgentOptions(child.getTextContent()).trim().isEmpty()) {
        toRemove.add(child);
      }
    }
    // Removal waits until iteration ends, because the iterator walks the same child list.
    for (Element child : toRemove) {
      parent.removeChild(child);
    }
  }
}
