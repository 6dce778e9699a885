package com.alvero.heap.stats;

import com.alvero.heap.convert.TypeNames;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class names: the core classes every heap snapshot holds, and the parts of a qualified name.
 */
public final class ClassNames {
  private ClassNames() {
  }

  /**
   * Maps one class name; the flag tells a generic argument from the name itself.
   */
  public interface Lookup {
    @Nullable
    String map(@NotNull String name, boolean argument);
  }

  @NotNull
  public static String objectClassName() {
    return "java.lang.Object";
  }

  @NotNull
  public static String arrayClassName() {
    return "java.lang.Object[]";
  }

  @NotNull
  public static String stringClassName() {
    return "java.lang.String";
  }

  /**
   * The class that objects found without data are given.
   */
  @NotNull
  public static String corruptedObjectClass() {
    return objectClassName();
  }

  /**
   * A dotted class name from a dotted or slashed name or a type descriptor: "java/lang/String",
   * "Ljava/lang/String;" and "java.lang.String" all give "java.lang.String", "[I" gives "int[]".
   */
  @NotNull
  public static String normalize(@NotNull String name) {
    String trimmed = name.trim();
    if (trimmed.isEmpty()) {
      return trimmed;
    }
    if (trimmed.startsWith("[") || trimmed.startsWith("L") && trimmed.endsWith(";")) {
      return TypeNames.descriptorToName(trimmed);
    }
    return trimmed.replace('/', '.');
  }

  /**
   * The name without its package: "java.util.Map$Entry" gives "Map$Entry", "a.List<b.C>" gives
   * "List<b.C>".
   */
  @NotNull
  public static String getShortName(@NotNull String name) {
    int dot = packageEnd(name);
    return dot < 0 ? name : name.substring(dot + 1);
  }

  /**
   * The package, or "" for the default package.
   */
  @NotNull
  public static String getPackageName(@NotNull String name) {
    int dot = packageEnd(name);
    return dot < 0 ? "" : name.substring(0, dot);
  }

  /**
   * "a.b.c" gives "a.b", "a" gives "", and the default package "" has no parent: null.
   */
  @Nullable
  public static String getParentPackage(@NotNull String packageName) {
    if (packageName.isEmpty()) {
      return null;
    }
    int dot = packageName.lastIndexOf('.');
    return dot < 0 ? "" : packageName.substring(0, dot);
  }

  /**
   * Maps a name part by part: array suffixes and generic arguments are kept and the arguments
   * mapped in turn.
   */
  @Nullable
  public static String resolve(@NotNull String name, @NotNull Lookup lookup) {
    return resolve(name, lookup, false);
  }

  @Nullable
  private static String resolve(@NotNull String name, @NotNull Lookup lookup, boolean argument) {
    if (name.endsWith("[]")) {
      String element = resolve(name.substring(0, name.length() - 2), lookup, argument);
      return element == null ? null : element + "[]";
    }
    int open = name.indexOf('<');
    if (open < 0 || !name.endsWith(">")) {
      return lookup.map(name, argument);
    }
    String base = lookup.map(name.substring(0, open), argument);
    if (base == null) {
      return null;
    }
    StringBuilder result = new StringBuilder(base).append('<');
    int depth = 0;
    int start = open + 1;
    for (int i = start; i < name.length() - 1; i++) {
      char c = name.charAt(i);
      if (c == '<') {
        depth++;
      } else if (c == '>') {
        depth--;
      } else if (c == ',' && depth == 0) {
        appendArgument(result, name.substring(start, i), lookup);
        result.append(',');
        start = i + 1;
      }
    }
    appendArgument(result, name.substring(start, name.length() - 1), lookup);
    return result.append('>').toString();
  }

  private static void appendArgument(@NotNull StringBuilder result, @NotNull String argument, @NotNull Lookup lookup) {
    String mapped = resolve(argument.trim(), lookup, true);
    result.append(mapped == null ? argument.trim() : mapped);
  }

  /**
   * Index of the dot that ends the package, not looking into generic arguments; -1 if none.
   */
  private static int packageEnd(@NotNull String name) {
    int open = name.indexOf('<');
    return (open < 0 ? name : name.substring(0, open)).lastIndexOf('.');
  }
}
