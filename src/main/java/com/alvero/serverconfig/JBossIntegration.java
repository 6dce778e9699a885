/*
 * Patches server launch files to add the profiler agent, handling two kinds of input. For a
 * startup script, the base ScriptIntegration does the work, and this class supplies transformLine
 * to insert the agent argument after a recognised java launch token. For domain.xml, the file is
 * parsed, each server group's jvm element gets a fresh agent option carrying a session name for
 * that group, and the result is written beside the original under the modified name.
 * getOutputFile, getSuccessMessage and patchFile branch on the same .xml test, so they refer to
 * the same file.
 */
package com.alvero.serverconfig;

import com.alvero.AppConfig;
import com.alvero.agent.AgentPaths;
import com.alvero.util.Assertions;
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

public final class JBossIntegration extends ScriptIntegration {
  /**
   * Prefixes that mark a line launching the JVM, chosen once per platform. The first token in
   * array order that begins the trimmed line wins. Every token ends with a space, so the agent
   * argument lands between the launcher and its arguments.
   */
  private static final String[] JAVA_LAUNCH_TOKENS =
      AppConfig.IS_WINDOWS ? new String[] {"java ", "\"%JAVA%\" "} :
          new String[] {"java ", "exec \"$JAVA\" ", "\"$JAVA\" ", "eval \\\"$JAVA\\\" "};

  /**
   * In the info text, slashes are replaced with the platform separator so the printed paths look
   * native.
   */
  public JBossIntegration() {
    super("JBoss standalone mode startup script or domain mode configuration file{J}",
        ("Startup script is usually located at <JBOSS_HOME>/bin/" +
            (AppConfig.IS_WINDOWS ? "*.bat" : "*.sh") +
            ".\nDomain mode configuration file is usually located at <JBOSS_HOME>/domain/configuration/domain.xml"
        ).replace('/', File.separatorChar) + '.');
  }

  @Override
  @NotNull
  public ServerType getServerType() {
    return ServerType.JBOSS;
  }

  @Override
  @NotNull
  public String getSessionName() {
    return "JBoss";
  }

  @Override
  @NotNull
  public File getOutputFile(@NotNull File originalFile) {
    // Must agree with the .xml test in patchFile, or generateStartupScript would mark executable
    // or delete a file other than the one written.
    if (FileUtils.hasExtension(originalFile, ".xml")) {
      return new File(originalFile.getParentFile(), getModifiedFileName(originalFile.getName()));
    } else {
      return super.getOutputFile(originalFile);
    }
  }

  @Override
  @NotNull
  public String getSuccessMessage(@NotNull File inputFile) {
    if (!FileUtils.hasExtension(inputFile, ".xml")) {
      return super.getSuccessMessage(inputFile);
    } else {
      String fileName = inputFile.getName();
      return
          "A new config file is created:\n\n" +
              inputFile.getParentFile().getAbsolutePath() +
              File.separator + getModifiedFileName(fileName) + "\n\n" +
              "To profile the server:\n\n" +
              "1) [Recommended] Backup original '" + fileName + "'\n" +
              "2) Rename '" + getModifiedFileName(fileName) + "' to '" + fileName + "'\n" +
              "3) Start the server";
    }
  }

  @Override
  @NotNull
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File f) {
        return f.isDirectory() ||
            f.getName().equalsIgnoreCase(AppConfig.IS_WINDOWS ? "standalone.bat" : "standalone.sh") ||
            f.getName().equalsIgnoreCase(AppConfig.IS_WINDOWS ? "run.bat" : "run.sh") ||
            f.getName().equalsIgnoreCase("domain.xml");
      }

      @Override
      @NotNull
      public String getDescription() {
        return AppConfig.IS_WINDOWS ? "JBoss startup script (standalone.bat, run.bat), domain.xml" : "JBoss startup script (standalone.sh, run.sh), domain.xml";
      }
    };
  }

  @Override
  public boolean patchFile(@NotNull File inputFile) throws IOException {
    return FileUtils.hasExtension(inputFile, ".xml") ? patchDomainConfig(inputFile) : super.patchFile(inputFile);
  }

  @Override
  @Nullable
  String transformLine(@NotNull String line) {
    // Example: the line "    exec \"$JAVA\" $JAVA_OPTS" matches "exec \"$JAVA\" " and i is 4. The
    // result keeps the indent and launcher, then a space, the quoted agent argument, a space and
    // "$JAVA_OPTS". Because the token already ends with a space, two spaces precede the argument.
    String trimmLine = line.trim();
    for (String token : JAVA_LAUNCH_TOKENS) {
      if (trimmLine.startsWith(token)) {
        // The position is looked up in the untrimmed line so leading indentation is kept. Only
        // whitespace precedes the token, so the first occurrence is the matched one and -1 cannot
        // come back.
        int i = line.indexOf(token);
        if (i == -1) {
          Assertions.fail();
        }
        return line.substring(0, i + token.length()) + ' ' +
            StringUtils.quoteArgument(getAgentOptionsArgument()) +
            ' ' + line.substring(i + token.length());
      }
    }
    // null for a line that begins with none of the tokens.
    return null;
  }

  private boolean patchDomainConfig(@NotNull File inputFile) throws IOException {
    String inputName = inputFile.getName();

    // Returns false and writes nothing when the root is not a domain element or when no jvm
    // element exists under server-groups/server-group.
    Document doc = XmlUtils.parse(inputFile);
    boolean modified = false;
    Element domainElement = doc.getDocumentElement();
    if (domainElement != null && "domain".equals(domainElement.getTagName())) {
      for (Element serverGroupsElement : new ElementIterator(domainElement, "server-groups")) {
        for (Element serverGroupElement : new ElementIterator(serverGroupsElement, "server-group")) {
          String serverGroupName = StringUtils.nullToEmpty(serverGroupElement.getAttribute("name"));
          for (Element jvmElement : new ElementIterator(serverGroupElement, "jvm")) {
            for (Element jvmOptionsElement : new ElementIterator(jvmElement, "jvm-options")) {
              // Old agent-only options are cleared first, so running the integration again
              // replaces them instead of adding a second agent.
              removeOptionElements(jvmOptionsElement);
            }
            // A missing jvm-options is inserted ahead of the first element an unfiltered
            // ElementIterator yields for jvm, or appended when there is none.
            Element jvmOptionsElement = XmlUtils.findChild(jvmElement, "jvm-options");
            if (jvmOptionsElement == null) {
              jvmOptionsElement = doc.createElement("jvm-options");
              insertElement(new ElementIterator(jvmElement), jvmElement, jvmOptionsElement);
            }
            Element optionElement = doc.createElement("option");
            optionElement.setAttribute("value", buildSessionOptionValue(serverGroupName));
            // The agent option goes before the first existing option, or at the end when none
            // remain.
            insertElement(new ElementIterator(jvmOptionsElement, "option"), jvmOptionsElement, optionElement);
            modified = true;
          }
        }
      }
      if (!modified) {
        return false;
      }
      String outputFileName = getModifiedFileName(inputName);
      File outputFile = new File(inputFile.getParentFile(), outputFileName);
      // Written under the modified name beside the original; the input domain.xml is left
      // untouched.
      XmlUtils.write(doc, outputFile);
      return true;
    }
    return false;
  }

  @NotNull
  final String buildSessionOptionValue(@NotNull String serverGroupName) {
    String serverGroupNamePart = StringUtils.joinNames(serverGroupName, getSessionName());
    serverGroupNamePart = SessionNames.sanitize(serverGroupNamePart);
    agentOptions.setOption("sessionname=" + serverGroupNamePart);
    return AgentPaths.buildAgentPathOption(AgentPaths.getAgentPathWithoutSpaces(is64Bit),
        agentOptions.joinOptions());
  }

  // Removes options that carry nothing but profiler agent settings
  private static void removeOptionElements(@NotNull Element jvmOptionsElement) {
    // Matches are collected first and removed afterwards, so the iteration never runs over
    // children that are being removed.
    ArrayList<Element> toRemove = new ArrayList<Element>();
    for (Element optionElement : new ElementIterator(jvmOptionsElement, "option")) {
      String attrValue = optionElement.getAttribute("value");
      if (attrValue != null && !AgentOptions.stripAgentOptions(attrValue).trim().isEmpty()) {
        continue;
      }
      toRemove.add(optionElement);
    }
    for (Element el : toRemove) {
      jvmOptionsElement.removeChild(el);
    }
  }

  /**
   * peek reads the insertion point without consuming it; when nothing is left, the child goes at
   * the end of parent.
   */
  public static void insertElement(@NotNull ElementIterator it, @NotNull Element parent, Element newChild) {
    if (it.hasNext()) {
      parent.insertBefore(newChild, it.peek());
    } else {
      parent.appendChild(newChild);
    }
  }
}
