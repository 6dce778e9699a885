/*
 * Produces a profiling variant of a GlassFish domain.xml beside the original. patchFile reads the
 * file, removes any existing profiler element, inserts a new profiler block before the first
 * jvm-options tag, and writes the result under the modified file name. Tags are searched in a copy
 * whose comments stripComments has replaced with spaces of equal length, so an index found in the
 * copy applies directly to the original text. getSuccessMessage then tells the user how to swap in
 * the new file.
 */
package com.alvero.serverconfig;

import com.alvero.util.FileUtils;
import com.alvero.lexer.JavaTokenizer;

import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

public final class GlassFishSetup extends ServerIntegration {
  private static final String DOMAIN_FILE_NAME = "domain.xml";

  public GlassFishSetup() {
    super("Domain configuration file{c}",
        ("Usually located at <SERVER_HOME>/domains/<DOMAIN_NAME>/config/".replace('/', File.separatorChar) + DOMAIN_FILE_NAME + '.')
    );
  }


  @NotNull
  @Override
  public ServerType getServerType() {
    return ServerType.GLASSFISH;
  }

  @NotNull
  @Override
  String getSessionName() {
    return "GlassFish";
  }

  @NotNull
  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File file) {
        return file.isDirectory() || file.getName().equalsIgnoreCase(DOMAIN_FILE_NAME);
      }

      @NotNull
      @Override
      public String getDescription() {
        return "Domain configuration file (domain.xml)";
      }
    };
  }

  @Override
  public boolean patchFile(@NotNull File file) throws IOException {
    String s = FileUtils.readText(file);
    String noCommentsS = stripComments(s);

    {
      final String PROFILER = "<profiler";
      final String PROFILER_CLOSE = "</profiler>";
      // Searching the blanked copy means commented-out profiler tags are ignored.
      final int profilerIndex = noCommentsS.indexOf(PROFILER);
      if (profilerIndex != -1) {
        int endIndex;
        int endIncluded;

        endIndex = noCommentsS.indexOf(PROFILER_CLOSE);
        if (endIndex != -1) {
          endIncluded = PROFILER_CLOSE.length();
        }
        else {
          // With no closing tag, the element is treated as self-closing and ends at the first "/>"
          // after its start.
          final String EMPTY_END = "/>";
          endIncluded = EMPTY_END.length();
          endIndex = noCommentsS.indexOf(EMPTY_END, profilerIndex);
          if (endIndex == -1) {
            throw new IOException("Failed to parse " + file);
          }
        }
        // Cuts from the opening tag through the end marker. For example, profilerIndex 100 with
        // "</profiler>" at 180 keeps text before index 100 and from index 191 on (180 + 11).
        s = s.substring(0, profilerIndex) + s.substring(endIndex + endIncluded);
        // Recomputed because the cut shifted every later offset.
        noCommentsS = stripComments(s);
      }
    }
    // The new block goes immediately before the first uncommented jvm-options tag. A file without
    // one cannot be patched.
    int i = noCommentsS.indexOf("<jvm-options>");
    if (i == -1) {
      throw new IOException("Failed to parse " + file);
    }
    String result = s.substring(0, i) + profilerBlock() + s.substring(i);
    // The result goes to a sibling file with the modified name, and the original is left
    // untouched.
    FileUtils.writeText(new File(file.getParent() + File.separator + getModifiedFileName(file.getName())), result);
    return true;
  }

  @NotNull
  private String stripComments(@NotNull String s) {
    StringBuilder b = new StringBuilder(s.length());
    JavaTokenizer t = new JavaTokenizer(new CharArrayReader(s.toCharArray()));
    while (true) {
      int tok = t.nextToken();
      // A negative token code marks the end of input.
      if (tok < 0) break;
      int offset = t.getOffset();
      int length = t.getEndPosition() - t.getStartPosition();
      switch (tok) {
        // comment tokens are blanked out so that offsets stay the same
        case 12:
        case 13:
        case 14:
          for (int j = 0; j < length; j++) {
            b.append(' ');
          }
          break;
        default:
          // Each token contributes exactly its span length, either copied text or spaces, which
          // keeps the output aligned with the input.
          b.append(s, offset, offset + length);
      }
      t.advance();
    }

    String result = b.toString();
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @NotNull
  private String profilerBlock() {
    // The block is enabled and carries two jvm-options entries: the agent argument and a
    // quick-startup system property set to false.
    String result =
        "<profiler name=\"Example Profiler 2021.6-b257\" enabled=\"true\">\n" +
        "  <jvm-options>" + getAgentOptionsArgument() + "</jvm-options>\n" +
        "  <jvm-options>-Dcom.sun.enterprise.server.ss.ASQuickStartup=false</jvm-options>\n" +
        "</profiler>\n\n";
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @NotNull
  @Override
  public String getSuccessMessage(@NotNull File file) {
    String originalName = file.getName();
    // The user must replace the original file by hand; the message names both the new file and the
    // original.
    String result =
        "A new config file is created:\n" +
        "\n" +
        file.getParentFile().getAbsolutePath() + File.separator + getModifiedFileName(originalName) + "\n" +
        "\n" +
        "To profile the server:\n" +
        "\n" +
        "1) [Recommended] Backup original '" + originalName + "'\n" +
        "2) Rename '" + getModifiedFileName(originalName) + "' to '" + originalName + "'\n" +
        "3) Start the application server";
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }
}
