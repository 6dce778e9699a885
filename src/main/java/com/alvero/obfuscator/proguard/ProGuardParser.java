/*
 * Builds ClassMapping objects from a line-based mapping text in one pass. An unindented line opens
 * a new current class, and each indented line after it becomes a field or method mapping of that
 * class. Blank lines and '#' lines are skipped. These cases fail with an IOException naming the
 * file and line: any other line without " -> ", a class line not ending in ':', a member before
 * the first class, or a method without ')'.
 */
package com.alvero.obfuscator.proguard;

import com.alvero.obfuscator.ClassMapping;
import com.alvero.snapshot2.MethodInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a ProGuard mapping file: "original.Class -> obfuscated.Class:" lines, each followed by
 * indented member lines "type field -> obf" and "[from:to:]type method(args)[:from:to] -> obf".
 */
public final class ProGuardParser {
  private static final String ARROW = " -> ";

  private ProGuardParser() {
  }

  @NotNull
  public static ClassMapping[] parse(@NotNull File file) throws IOException {
    ArrayList<ClassMapping> result = new ArrayList<>();
    ClassMapping current = null;
    try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      String line;
      int lineNumber = 0;
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
        int arrow = trimmed.indexOf(ARROW);
        if (arrow < 0) {
          throw new IOException(file + ":" + lineNumber + ": no '" + ARROW.trim() + "' in: " + trimmed);
        }
        String left = trimmed.substring(0, arrow).trim();
        String right = trimmed.substring(arrow + ARROW.length()).trim();
        // The raw line's indentation, not the trimmed text, tells a class line from a member line.
        // line is not empty here, because blank lines were already skipped.
        if (!Character.isWhitespace(line.charAt(0))) {
          if (!right.endsWith(":")) {
            throw new IOException(file + ":" + lineNumber + ": class line does not end with ':': " + trimmed);
          }
          current = new ClassMapping(left, right.substring(0, right.length() - 1));
          result.add(current);
          continue;
        }
        if (current == null) {
          throw new IOException(file + ":" + lineNumber + ": member outside a class: " + trimmed);
        }
        // A member with no '(' is a field, and its name is the last space-separated word of the
        // left side.
        int open = left.indexOf('(');
        if (open < 0) {
          // "int count -> a"
          current.addFieldMapping(lastWord(left), right);
          continue;
        }
        int close = left.indexOf(')', open);
        if (close < 0) {
          throw new IOException(file + ":" + lineNumber + ": no ')' in: " + trimmed);
        }
        // Line numbers may precede the return type ("12:14:void run()").
        String head = left.substring(0, open);
        // For "12:14:void run()", head is "12:14:void run". Its last ':' is at 5, which leaves
        // "void run" and the name "run". Line numbers after ')' fall outside left.substring(open,
        // close + 1) and are dropped.
        int colon = head.lastIndexOf(':');
        if (colon >= 0) head = head.substring(colon + 1);
        String name = lastWord(head);
        // A name with a dot is an inlined method of another class; it has no mapping here.
        if (name.indexOf('.') >= 0) continue;
        String signature = MethodInfo.toDescriptor(left.substring(open, close + 1), true);
        current.addMethodMapping(name, signature, right);
      }
    }
    return ClassMapping.toArray(result);
  }

  @NotNull
  private static String lastWord(@NotNull String s) {
    String trimmed = s.trim();
    int space = trimmed.lastIndexOf(' ');
    return space < 0 ? trimmed : trimmed.substring(space + 1);
  }
}
