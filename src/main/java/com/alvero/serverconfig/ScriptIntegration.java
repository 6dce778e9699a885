/*
 * Base for integrations that rewrite a startup script line by line. patchFile copies the file,
 * inserts the header comment plus any subclass extra header once, and replaces each later line for
 * which transformLine returns a non-null string. The result goes to getOutputFile, and the return
 * value says whether any line was replaced.
 */
package com.alvero.serverconfig;

import com.alvero.util.FileUtils;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.AppConfig.IS_WINDOWS;

abstract class ScriptIntegration extends ServerIntegration {
  ScriptIntegration(@Nullable String title, @Nullable String location) {
    super(title, location);
  }

  /**
   * If the line should be modified, return new line, otherwise return null
   * @param oldLine
   * @return the resulting line or null
   */
  @Nullable
  abstract String transformLine(@NotNull String oldLine);
 
  @NotNull
  String getExtraHeader(@NotNull String[] oldLines) {
    return "";
  }

  public boolean patchFile(@NotNull File startupFile) throws IOException {
    boolean changed = false;
    StringBuilder newLines = new StringBuilder();
    boolean headerWritten = false;
    final String[] oldLines = FileUtils.readLines(startupFile);
    for (String l : oldLines) {
      if (!headerWritten) {
          // On non-Windows systems, leading lines starting with '#', such as a shebang, stay above
          // the header; on Windows the header goes first.
          if (IS_WINDOWS || !l.startsWith("#")) {
              newLines.append(getHeaderComment());
              newLines.append(getExtraHeader(oldLines));
              headerWritten = true;
          }
          else {
              newLines.append(l);
              newLines.append(lineSeparator);
              continue;
          }
      }

      // Lines copied before the header are never passed to transformLine.
      String newLine = transformLine(l);

      if (newLine == null) {
        newLines.append(l);
      }
      else {
        newLines.append(newLine);
        changed = true;
      }
      newLines.append(lineSeparator);
    }
    // Reached for an empty file or one made only of '#' lines; the output is still written,
    // without a header.
    if (!headerWritten) {
        Log.warn("header never written while processing " + startupFile.getAbsolutePath());
    }


    // Lines are rejoined with the platform separator, whatever the input used.
    FileUtils.writeText(getOutputFile(startupFile), newLines.toString());
    return changed;
  }
}
