/*
 * Converts a JVM type descriptor to a source-style name. Leading '[' characters are counted as
 * array dimensions, a lone primitive letter is mapped to its keyword, and an L...; wrapper is
 * stripped. One [] is then appended per dimension and slashes become dots.
 */
package com.alvero.heap.convert;

import org.jetbrains.annotations.NotNull;

public class TypeNames {
  public static String descriptorToName(@NotNull final String descriptor) {
    StringBuilder b = new StringBuilder(descriptor.length()*2);
    int dim = 0;
    final int length = descriptor.length();
    int i = 0;
    while (i < length && descriptor.charAt(i) == '[') {
      dim++;
      i++;
    }
    // The element part must be non-empty: an empty descriptor, or one made only of '[', throws
    // StringIndexOutOfBoundsException here.
    final char c = descriptor.charAt(i);
    if (i == descriptor.length() - 1) {
      switch (c) {
        case 'Z':
          b.append("boolean");
          break;
        case 'B':
          b.append("byte");
          break;
        case 'C':
          b.append("char");
          break;
        case 'S':
          b.append("short");
          break;
        case 'I':
          b.append("int");
          break;
        case 'F':
          b.append("float");
          break;
        case 'J':
          b.append("long");
          break;
        case 'D':
          b.append("double");
          break;
        default:
          b.append(descriptor.substring(i));
      }
    } else {
      // An L...; form loses its wrapper, so [Ljava/lang/String; gives java.lang.String[]. Anything
      // else, such as java/util/List, is kept and only has its slashes replaced.
      if (c == 'L' && descriptor.endsWith(";")) {
        b.append(descriptor, i + 1, length - 1);
      } else b.append(descriptor.substring(i));
    }
    while (dim > 0) {
      b.append("[]");
      dim--;
    }
    for (int j = 0; j < b.length(); j++) {
      if (b.charAt(j) == '/') b.setCharAt(j, '.');
    }
    return b.toString();
  }
}
