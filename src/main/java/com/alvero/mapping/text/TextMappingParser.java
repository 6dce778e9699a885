/*
 * Reads a line-based text mapping file into ClassMapping objects, one per parsable "Class:" line,
 * attaching later method, field and source lines to the most recent class. Each trimmed line is
 * classified and handed to a parse helper; lines before the first class, and lines matching no
 * rule, are dropped. Source file names go into a MappingTable, published through the holder before
 * reading, keyed by each class's original name.
 */
package com.alvero.mapping.text;

import com.alvero.util.Holder;
import com.alvero.util.StringUtils;
import com.alvero.util.FileUtils;
import com.alvero.obfuscator.NameMapper;
import com.alvero.obfuscator.ClassMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextMappingParser {
  @NotNull private static final String CLASS_PREFIX = "Class: ";
  @NotNull private static final String NAME_NOT_CHANGED = "NameNotChanged";
  @NotNull private static final String ARROW = "=>";

  private TextMappingParser() {}

  public static ClassMapping[] load(
      @NotNull File file, @NotNull Holder<NameMapper> holder) throws IOException {
    List<ClassMapping> mapping = new ArrayList<>();
    ClassMapping current = null;

    MappingTable table = new MappingTable();
    holder.set(table);
    String[] lines = FileUtils.readLines(file);
    for (String line : lines) {
      line = line.trim();
      // Test order matters: a method line also contains the arrow, so the parenthesis check must
      // precede the arrow check.
      if (line.startsWith(CLASS_PREFIX)) {
        current = parseClassLine(line);
        // A Class line that fails to parse leaves current null, so members after it are skipped
        // until the next valid class.
        if (current != null) {
          mapping.add(current);
        }
      } else if (line.startsWith("Source:")) {
        if (current != null) {
          parseSourceLine(line, table, current);
        }
      } else if (line.contains("(")) {
        if (current != null) {
          parseMethodLine(line, current);
        }
      } else if (line.contains(ARROW)) {
        if (current != null) {
          parseFieldLine(line, current);
        }
      }
    }

    return ClassMapping.toArray(mapping);
  }

  private static @Nullable ClassMapping parseClassLine(@NotNull String line) {
    // NameNotChanged maps a class to itself, taking the last token before that marker as its name.
    int pos = line.indexOf(NAME_NOT_CHANGED);
    if (pos != -1) {
      String cls = lastToken(line.substring(0, pos));
      if (cls == null) {
        return null;
      }

      return new ClassMapping(cls, cls);
    }

    pos = line.indexOf(ARROW);
    if (pos == -1) {
      return null;
    }

    // pos - 1 drops the space before the arrow: "Class: a.b => com.Foo" yields a.b and com.Foo.
    String obfClass = lastToken(line.substring(0, pos - 1));
    if (obfClass == null) {
      return null;
    }

    String declaredClass = firstToken(line.substring(pos + ARROW.length()));
    if (declaredClass == null) {
      return null;
    }
    return new ClassMapping(obfClass, declaredClass);
  }

  private static void parseFieldLine(@NotNull String line, @NotNull ClassMapping current) {
    int pos = line.indexOf(ARROW);
    if (pos == -1) {
      return;
    }

    String field = lastToken(line.substring(0, pos - 1));
    String declaredField = firstToken(line.substring(pos + ARROW.length()));
    if (field == null || declaredField == null) {
      return;
    }

    // Rejects names whose first character cannot start a Java identifier, such as a digit.
    if (!Character.isJavaIdentifierStart(field.charAt(0))) {
      return;
    }

    current.addFieldMapping(field, declaredField);
  }

  private static void parseMethodLine(@NotNull String line, @NotNull ClassMapping current) {
    int pos = line.indexOf(ARROW);
    if (pos == -1) {
      return;
    }

    // For "int a(int, java.lang.String) => compute" this gives name a, parameters "(int,
    // java.lang.String)" and declared name compute.
    String methodString = line.substring(0, pos - 1);
    int bPos = methodString.indexOf('(');
    if (bPos == -1) {
      return;
    }
    String name = lastToken(methodString.substring(0, bPos));
    String declaredName = firstToken(line.substring(pos + ARROW.length()));
    String paramString = methodString.substring(bPos).trim();
    if (name == null || declaredName == null) {
      return;
    }

    // A declared name carrying its own parameter list is cut at the parenthesis.
    int endPos = declaredName.indexOf('(');
    if (endPos != -1) {
      declaredName = declaredName.substring(0, endPos);
    }

    current.addMethodMapping(name, paramString, declaredName);
  }

  private static void parseSourceLine(
      @NotNull String line, @NotNull MappingTable table, @NotNull ClassMapping current) {
    String name = StringUtils.substringAfter(line, ':');
    name = name.trim();
    // Quotes are stripped from both ends, so Source: "Foo.java" records Foo.java.
    String fileName = StringUtils.trimLeading(name, "\"");
    fileName = StringUtils.trimTrailing(fileName, "\"");
    table.put(current.getOriginalName(), fileName);
  }

  private static @Nullable String lastToken(@NotNull String s) {
    // Splits on spaces and tabs only; a blank string yields null, which callers treat as a line to
    // skip.
    StringTokenizer tokenizer = new StringTokenizer(s.trim(), " \t");
    String last = null;
    while (tokenizer.hasMoreElements()) {
      last = tokenizer.nextToken();
    }

    return last;
  }

  private static @Nullable String firstToken(@NotNull String s) {
    StringTokenizer tokenizer = new StringTokenizer(s.trim(), " \t");
    if (tokenizer.hasMoreElements()) {
      return tokenizer.nextToken();
    }
    return null;
  }

  private static final class MappingTable implements NameMapper {
    private final HashMap<String, String> mappings = new HashMap<>();

    MappingTable() {}

    @Override
    public @Nullable String lookup(@Nullable String scope, @Nullable String obfName) {
      return mappings.get(obfName);
    }

    void put(@NotNull String sourceName, @NotNull String declaredName) {
      mappings.put(sourceName, declaredName);
    }
  }
}
