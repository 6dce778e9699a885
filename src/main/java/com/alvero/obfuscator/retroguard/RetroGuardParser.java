package com.alvero.obfuscator.retroguard;

import com.alvero.obfuscator.ClassMapping;
import com.alvero.snapshot2.MethodInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a RetroGuard log: ".package_map old new", ".class_map old new", ".field_map owner/field
 * new" and ".method_map owner/method descriptor new" lines, names in internal form with '/'. The
 * new name of a class is its last part; the rest comes from its package or outer class.
 */
public final class RetroGuardParser {
  private RetroGuardParser() {
  }

  @NotNull
  public static ClassMapping[] parse(@NotNull File file) throws IOException {
    HashMap<String, String> packages = new HashMap<>();
    // The order in which class lines are inserted fixes the order of the returned array.
    LinkedHashMap<String, String> classes = new LinkedHashMap<>();
    ArrayList<String[]> fields = new ArrayList<>();
    ArrayList<String[]> methods = new ArrayList<>();
    try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      String line;
      int lineNumber = 0;
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        // An empty line splits into one empty part, which fails the '.' test and is skipped.
        String[] parts = line.trim().split("\\s+");
        if (parts.length == 0 || !parts[0].startsWith(".")) continue;
        switch (parts[0]) {
          case ".package_map":
            packages.put(parts[1], parts[2]);
            break;
          case ".class_map":
            classes.put(parts[1], parts[2]);
            break;
          case ".field_map":
            fields.add(new String[]{parts[1], parts[2]});
            break;
          case ".method_map":
            if (parts.length < 4) throw new IOException(file + ":" + lineNumber + ": bad method line: " + line);
            methods.add(new String[]{parts[1], parts[2], parts[3]});
            break;
          default:
            break;
        }
      }
    }
    // Keyed by the original internal name, because member lines name their owner in that same '/'
    // form.
    LinkedHashMap<String, ClassMapping> result = new LinkedHashMap<>();
    for (String original : classes.keySet()) {
      result.put(original, new ClassMapping(original.replace('/', '.'), obfuscatedName(original, classes, packages).replace('/', '.')));
    }
    for (String[] field : fields) {
      // "com/x/Foo/count" gives the owner "com/x/Foo" and the field "count".
      int slash = field[0].lastIndexOf('/');
      ClassMapping owner = result.get(field[0].substring(0, slash));
      if (owner != null) owner.addFieldMapping(field[0].substring(slash + 1), field[1]);
    }
    for (String[] method : methods) {
      int slash = method[0].lastIndexOf('/');
      ClassMapping owner = result.get(method[0].substring(0, slash));
      if (owner != null) {
        owner.addMethodMapping(method[0].substring(slash + 1), MethodInfo.toDescriptor(method[1], false), method[2]);
      }
    }
    return ClassMapping.toArray(result.values());
  }

  @NotNull
  private static String obfuscatedName(@NotNull String original, @NotNull HashMap<String, String> classes,
                                       @NotNull HashMap<String, String> packages) {
    // A new name that contains '/' is taken as complete. Otherwise an inner class gets its outer
    // class's new name plus '$', and a top-level class gets its package's new name, or its package
    // unchanged. With class lines com/x/Foo$Bar b and com/x/Foo a, and package line com/x p, the
    // result is p/a$b.
    String newName = classes.getOrDefault(original, original.substring(original.lastIndexOf('/') + 1));
    if (newName.indexOf('/') >= 0) return newName;
    int dollar = original.lastIndexOf('$');
    // A '$' at index 0 does not mark an inner class.
    if (dollar > 0) {
      return obfuscatedName(original.substring(0, dollar), classes, packages) + "$" + newName;
    }
    int slash = original.lastIndexOf('/');
    if (slash < 0) return newName;
    String pkg = original.substring(0, slash);
    return packages.getOrDefault(pkg, pkg) + "/" + newName;
  }
}
