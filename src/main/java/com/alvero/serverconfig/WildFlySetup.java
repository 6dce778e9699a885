/*
 * Prepares WildFly for profiling through either a standalone startup script or a domain-mode
 * domain.xml, choosing by the .xml extension. Scripts take the inherited line-by-line path, where
 * transformLine inserts the agent argument after the Java launch command. A domain.xml is parsed
 * as DOM, each jvm element inside every server group gets a per-group agent option, and the
 * document is written under the modified file name. getOutputFile and getSuccessMessage use the
 * same extension test, so the output location and message match what patchFile wrote.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;
import com.alvero.agent.AgentPaths;
import com.alvero.util.Checks;
import com.alvero.util.ElementIterator;
import com.alvero.util.FileUtils;
import com.alvero.util.SessionNames;
import com.alvero.util.StringUtils;
import com.alvero.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class WildFlySetup extends ScriptIntegration {
  /**
   * Launch-command forms recognised at the start of a trimmed line. On Unix they include the
   * quoted, exec and eval variants of $JAVA.
   */
  private static final String[] JAVA_COMMAND_PREFIXES = AppConfig.IS_WINDOWS
      ? new String[] {"java ", "\"%JAVA%\" "}
      : new String[] {"java ", "exec \"$JAVA\" ", "\"$JAVA\" ", "eval \\\"$JAVA\\\" "};

  public WildFlySetup() {
    super("WildFly standalone mode startup script{F}",
        ("Startup script is usually located at <JBOSS_HOME>/bin/" + (AppConfig.IS_WINDOWS ? "*.bat" : "*.sh") + ".\n" +
         "Domain mode configuration file is usually located at <JBOSS_HOME>/domain/configuration/domain.xml").replace('/', File.separatorChar) + '.'
    );
  }


  @NotNull
  @Override
  public ServerType getServerType() {
    return ServerType.WILDFLY;
  }

  @NotNull
  @Override
  public String getSessionName() {
    return "WildFly";
  }

  @NotNull
  @Override
  public File getOutputFile(@NotNull File file) {
    // An .xml file goes to a sibling with the modified name; scripts keep the inherited output
    // location.
    if (FileUtils.hasExtension(file, ".xml")) {
      return new File(file.getParentFile(), getModifiedFileName(file.getName()));
    }

    return super.getOutputFile(file);
  }

  @NotNull
  @Override
  public String getSuccessMessage(@NotNull File file) {
    if (!FileUtils.hasExtension(file, ".xml")) {
      String successMessage = super.getSuccessMessage(file);
      // If the inherited message is null, control falls through to the exception below.
      if (successMessage != null) return successMessage;
    } else {
      String originalName = file.getName();
      String message =
          "A new config file is created:\n" +
          "\n" +
          file.getParentFile().getAbsolutePath() + File.separator + getModifiedFileName(originalName) + "\n" +
          "\n" +
          "To profile the server:\n" +
          "\n" +
          "1) [Recommended] Backup original '" + originalName + "'\n" +
          "2) Rename '" + getModifiedFileName(originalName) + "' to '" + originalName + "'\n" +
          "3) Start the server";
      if (message != null) return message;
    }
    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File file) {
        return    file.isDirectory()
               || file.getName().equalsIgnoreCase(AppConfig.IS_WINDOWS ? "standalone.bat" : "standalone.sh")
               || file.getName().equalsIgnoreCase(AppConfig.IS_WINDOWS ? "run.bat" : "run.sh")
               || file.getName().equalsIgnoreCase("domain.xml");
      }
      @NotNull
      @Override
      public String getDescription() {
        return AppConfig.IS_WINDOWS
            ? "WildFly startup script (standalone.bat, run.bat), domain.xml"
            : "WildFly startup script (standalone.sh, run.sh), domain.xml";
      }
    };
  }

  @Override
  public boolean patchFile(@NotNull File file) throws IOException {
    // The extension decides between DOM patching and the inherited script patching.
    if (FileUtils.hasExtension(file, ".xml")) {
      return patchServerGroups(file);
    }
    return super.patchFile(file);
  }

  @Nullable
  @Override
  String transformLine(@NotNull String line) {
    String lineTrimmed = line.trim();
    for (String prefix : JAVA_COMMAND_PREFIXES) {
      if (lineTrimmed.startsWith(prefix)) {
        // The prefix is located in the untrimmed line so that indentation is kept. For example, "
        // java -Xmx1g Main" becomes "  java " plus a space, the quoted agent argument, a space and
        // "-Xmx1g Main".
        int i = line.indexOf(prefix);
        // This cannot be -1, because the trimmed line starts with the prefix and therefore the
        // original line contains it.
        if (i == -1) Checks.fail();
        return line.substring(0, i + prefix.length())
            + ' ' + StringUtils.quote(getAgentOptionsArgument())
            + ' ' + line.substring(i + prefix.length());
      }
    }
    // Null when the line starts with none of the prefixes.
    return null;
  }

  private boolean patchServerGroups(@NotNull File file) throws IOException {
    String fileName = file.getName();
    Document document = XmlUtils.parse(file);
    boolean changed = false;
    Element root = document.getDocumentElement();
    // A root other than domain yields false and no file is written.
    if (root == null || !"domain".equals(root.getTagName())) return false;
    for (Element serverGroups : new ElementIterator(root, "server-groups")) {
      for (Element serverGroup : new ElementIterator(serverGroups, "server-group")) {
        String serverGroupName = StringUtils.normalize(serverGroup.getAttribute("name"));
        for (Element jvm : new ElementIterator(serverGroup, "jvm")) {
          for (Element jvmOptions : new ElementIterator(jvm, "jvm-options")) {
            // Options whose value is empty once agent settings are stripped are removed before the
            // new option is added.
            removeEmptyOptions(jvmOptions);
          }
          Element jvmOptions = XmlUtils.findChild(jvm, "jvm-options");
          // A missing jvm-options element is created and placed before the jvm element's first
          // child element.
          if (jvmOptions == null) {
            jvmOptions = document.createElement("jvm-options");
            insertChild(new ElementIterator(jvm), jvm, jvmOptions);
          }
          Element option = document.createElement("option");
          option.setAttribute("value", encodeSessionName(serverGroupName));
          // The new option goes before the first existing option, or is appended when there is
          // none.
          insertChild(new ElementIterator(jvmOptions, "option"), jvmOptions, option);
          // Set once per jvm element found, so a domain with no jvm elements writes nothing and
          // returns false.
          changed = true;
        }
      }
    }
    if (!changed) return false;
    String resultFileName = getModifiedFileName(fileName);
    XmlUtils.write(document, new File(file.getParentFile(), resultFileName));
    return true;
  }

  @NotNull
  final String encodeSessionName(@NotNull String serverGroupName) {
    // Combines the group name with this integration's session name and sanitizes the result. It
    // then adds that name to the instance's agentOptions before joining all of them into an agent
    // path option. That option uses a space-free agent path chosen by is64Bit.
    String fullSessionName = SessionNames.sanitize(StringUtils.combine(serverGroupName, getSessionName()));
    agentOptions.addOption("sessionname=" + fullSessionName);
    String result = AgentPaths.buildAgentPathOption(AgentPaths.getAgentPathWithoutSpaces(is64Bit), agentOptions.joinOptions());
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  private static void removeEmptyOptions(@NotNull Element jvmOptions) {
    ArrayList<Element> elementsToRemove = new ArrayList<Element>();
    // Options are collected first and removed afterwards, so the child list is not changed while
    // it is being iterated.
    for (Element option : new ElementIterator(jvmOptions, "option")) {
      String value = option.getAttribute("value");
      if (value == null || AgentOptions.stripAgentOptions(value).trim().isEmpty()) {
        elementsToRemove.add(option);
      }
    }
    for (Element element : elementsToRemove) {
      jvmOptions.removeChild(element);
    }
  }

  public static void insertChild(@NotNull ElementIterator iterator, @NotNull Element into, Element element) {
    // Inserts before the element the iterator would return next, or appends at the end when none
    // remains.
    if (iterator.hasNext()) {
      into.insertBefore(element, iterator.peek());
    } else {
      into.appendChild(element);
    }
  }
}
