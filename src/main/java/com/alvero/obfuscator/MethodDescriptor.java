/*
 * Holds a method's parameter list, written as a parenthesised list of class names, and produces
 * two forms of it: a resolved form with each class name passed through the mapping, and a readable
 * form with each name shortened. Mapping runs from MappedElement.resolveName into mapName and
 * mapParams. getDescriptor then derives the short form from that resolved text and caches it until
 * the next re-map.
 */
package com.alvero.obfuscator;

import com.alvero.snapshot2.ArgumentSplitter;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassNames;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deobfuscator-dependent method descriptor
 */
public class MethodDescriptor extends MappedElement {
  /**
   * Short-name form built by getDescriptor; mapName clears it so it is rebuilt from the newly
   * mapped list.
   */
  @Nullable
  private String cachedDescriptor;

  public MethodDescriptor(@Nullable SnapshotDatabase db, @NotNull String name) {
    super(db, name);
  }

  @Override
  @NotNull
  protected String mapName(@NotNull ObfuscationMapping mapper, @NotNull String name) {
    if (mapper == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    cachedDescriptor = null;
    String mapped = mapParams(name, mapper);
    if (mapped == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return mapped;
  }

  /**
   * This returns the resolved list: class names already mapped, in full form.
   */
  @NotNull
  public String getRawDescriptor() {
    String raw = resolveName();
    if (raw == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return raw;
  }

  @NotNull
  public String getDescriptor() {
    if (cachedDescriptor == null) {
      // Built from the resolved list and interned, so equal descriptors share one String.
      cachedDescriptor = toSourceDescriptor(getRawDescriptor()).intern();
    }
    String result = cachedDescriptor;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  @SuppressWarnings({"ConstantConditions"})
  private String toSourceDescriptor(@NotNull String descriptor) {
    if (descriptor == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Input must be wrapped in parentheses, as mapParams produces it; any other input goes to
    // Assertions.fail.
    if (!descriptor.startsWith("(")) {
      Assertions.fail();
    }
    if (!descriptor.endsWith(")")) {
      Assertions.fail();
    }
    final StringBuilder builder = new StringBuilder(descriptor.length());
    builder.append('(');
    new ArgumentSplitter() {
      @Override
      public void add(@NotNull String arg) {
        if (arg == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // A length above 1 means an argument already follows the opening '(', so a separator is
        // needed. For example, the first argument is appended after '(' alone without ", ", and
        // the second is preceded by ", ".
        if (builder.length() > 1) {
          builder.append(", ");
        }
        builder.append(ClassNames.getShortName(arg));
      }
    }.splitArgs(descriptor);
    builder.append(')');
    String result = builder.toString();
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  @SuppressWarnings({"ConstantConditions"})
  private String mapParams(@NotNull String descriptor, @NotNull final ObfuscationMapping deobfuscator) {
    if (descriptor == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (deobfuscator == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (!descriptor.startsWith("(")) {
      Assertions.fail();
    }
    if (!descriptor.endsWith(")")) {
      Assertions.fail();
    }
    final StringBuilder builder = new StringBuilder(descriptor.length());
    builder.append('(');
    new ArgumentSplitter() {
      @Override
      public void add(@NotNull String arg) {
        if (arg == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (builder.length() > 1) {
          builder.append(", ");
        }
        // Each argument is replaced by the mapping's class name for it, so the result keeps the
        // list shape with mapped names.
        builder.append(deobfuscator.mapClassName(arg));
      }
    }.splitArgs(descriptor);
    builder.append(')');
    String result = builder.toString();
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @Override
  @NotNull
  public String toString() {
    // Not supported; use getRawDescriptor or getDescriptor for text.
    throw new UnsupportedOperationException();
  }

}
