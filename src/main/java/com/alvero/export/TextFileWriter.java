/*
 * Writes every string read from a heap snapshot to a text file, one per line, in
 * StringUtils.CHARSET. Object ids run from 1 to one less than the object count, and invalid ids
 * and null strings are skipped. Newlines, carriage returns and backslashes are written as \n, \r
 * and \\, so a string never spans lines and an escape can be told apart from a literal backslash.
 */
package com.alvero.export;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.jetbrains.annotations.NotNull;

public class TextFileWriter {

  public static void writeLines(@NotNull HeapSnapshot snapshot, @NotNull File file) throws IOException {
    try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), StringUtils.CHARSET)) {
      int ids = snapshot.getObjectsSet().getCount();
      for (int id = 1; id < ids; id++) {
        if (snapshot.isValidObject(id)) {
          String text = snapshot.readString(id, true);
          if (text != null) {
            int length = text.length();
            for (int i = 0; i < length; i++) {
              char c = text.charAt(i);
              if (c == '\n') {
                writer.write("\\n");
              } else if (c == '\r') {
                writer.write("\\r");
              } else if (c == '\\') {
                writer.write("\\\\");
              } else {
                writer.write(c);
              }
            }
            writer.write("\n");
          }
        }
      }
    }
  }
}
