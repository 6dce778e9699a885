/*
 * Holds one method's identity and flags. The constructor turns the class name, method name and
 * signature into references built with the database. toDescriptor first rewrites the signature
 * into a parenthesized, comma-separated parameter list. Flag bits are tested through FlagSet
 * masks, and a few name-based facts (own-time pseudo method, constructor, JVM-internal class,
 * inlined) are fixed at construction. Equality and ordering compare only full class name, method
 * name and raw descriptor, so instances with different indices or flags can be equal.
 */
package com.alvero.snapshot2;

import com.alvero.calltree.TreeValue;
import com.alvero.obfuscator.ClassRef;
import com.alvero.obfuscator.MethodDescriptor;
import com.alvero.obfuscator.MethodRef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A method of the snapshot, made from its method record (see ClassStats). Names go through the
 * database's obfuscation mapping.
 */
public final class MethodInfo implements TreeValue {
  public static final MethodInfo[] EMPTY = new MethodInfo[0];

  /**
   * Each single flag is one distinct bit and has itself as its only part, so format prints its
   * name when that bit is set.
   */
  public static final FlagSet NATIVE = new FlagSet(0x1, "native");
  public static final FlagSet WALL_TIME = new FlagSet(0x2, "wall-time");
  public static final FlagSet ALWAYS_WALL_TIME = new FlagSet(0x4, "always-wall-time");
  public static final FlagSet ADAPTIVELY_SKIPPED = new FlagSet(0x8, "adaptively-skipped");
  public static final FlagSet ADAPTIVELY_EXCLUDED = new FlagSet(0x10, "adaptively-excluded");
  public static final FlagSet INLINED = new FlagSet(0x20, "inlined");
  /**
   * Combines the six masks into 0x3F; format lists every set flag in the order given here, e.g.
   * 0x06 gives "[wall-time, always-wall-time]".
   */
  public static final FlagSet ALL_FLAGS = new FlagSet(NATIVE, WALL_TIME, ALWAYS_WALL_TIME, ADAPTIVELY_SKIPPED, ADAPTIVELY_EXCLUDED, INLINED);

  /**
   * One or more method flag bits with their names.
   */
  public static final class FlagSet {
    private final int mask;
    /**
     * A single flag holds itself, a combined set holds its members; format walks this array and
     * prints part names, never "all".
     */
    @NotNull
    private final FlagSet[] parts;
    @NotNull
    private final String name;

    FlagSet(int mask, @NotNull String name) {
      this.mask = mask;
      this.name = name;
      this.parts = new FlagSet[]{this};
    }

    /**
     * The mask is the OR of the parts' masks; the name is "all" whichever parts are passed.
     */
    FlagSet(@NotNull FlagSet... parts) {
      int m = 0;
      for (FlagSet part : parts) m |= part.mask;
      this.mask = m;
      this.name = "all";
      this.parts = parts;
    }

    /**
     * True when any bit of the mask is set, so a combined set matches if at least one of its flags
     * is present.
     */
    public boolean matches(int flags) {
      return (flags & mask) != 0;
    }

    /**
     * The names of the set bits, e.g. "[native, inlined]".
     */
    @NotNull
    public String format(int flags) {
      StringBuilder sb = new StringBuilder("[");
      for (FlagSet part : parts) {
        if (part.matches(flags)) {
          // sb starts as "[", so a length above 1 means a name is already there and needs a
          // separator.
          if (sb.length() > 1) sb.append(", ");
          sb.append(part.name);
        }
      }
      return sb.append(']').toString();
    }
  }

  private final int index;
  @NotNull
  private final ClassRef classRef;
  @NotNull
  private final MethodRef methodRef;
  @NotNull
  private final MethodDescriptor signatureRef;
  @NotNull
  private final ClassRef extraClass;
  @Nullable
  private final String extraInfo;
  private final int flags;

  public final boolean isOwn;
  public final boolean isConstructor;
  public final boolean jvmInternal;
  public final boolean inlined;

  /**
   * db may be null and is passed on to each reference as given; the signature is normalized with
   * javaForm false.
   */
  public MethodInfo(@Nullable SnapshotDatabase db, int index, @NotNull String className, @NotNull String name,
                    @NotNull String signature, @NotNull String extraClass, @Nullable String extraInfo, int flags) {
    this.index = index;
    this.classRef = new ClassRef(db, className);
    // signatureRef is built before methodRef, which takes it as an argument.
    this.signatureRef = new MethodDescriptor(db, toDescriptor(signature, false));
    this.methodRef = new MethodRef(db, classRef, signatureRef, name);
    this.extraClass = new ClassRef(db, extraClass);
    this.extraInfo = extraInfo;
    this.flags = flags;
    // These tests use the raw strings passed in, not the names the references return.
    isOwn = "<<own>>".equals(name);
    isConstructor = "<init>".equals(name);
    jvmInternal = className.startsWith("<");
    inlined = INLINED.matches(flags);
  }

  /**
   * The parameter list in the form "(java.lang.String, int)". A JVM descriptor such as
   * "(Ljava/lang/String;I)V" is converted and loses its return type; a list already in source form
   * (javaForm, or ending with ')') is only normalized.
   */
  @NotNull
  public static String toDescriptor(@NotNull String signature, boolean javaForm) {
    final StringBuilder sb = new StringBuilder("(");
    // Source-form path: the text is wrapped in parentheses when needed, and each argument the
    // splitter reports is appended with ", " between them.
    if (javaForm || signature.endsWith(")")) {
      new ArgumentSplitter() {
        @Override
        protected void add(String arg) {
          if (sb.length() > 1) sb.append(", ");
          sb.append(arg);
        }
      }.splitArgs(signature.startsWith("(") ? signature : "(" + signature + ")");
      return sb.append(')').toString();
    }
    // Descriptor path: parses from after an optional '(' up to the first ')', or to the end when
    // there is none, so the return type is dropped. E.g. "(Ljava/lang/String;[I)V" gives
    // "(java.lang.String, int[])".
    int end = signature.indexOf(')');
    int i = signature.startsWith("(") ? 1 : 0;
    if (end < 0) end = signature.length();
    while (i < end) {
      int dims = 0;
      // Each leading '[' counts one array dimension, appended later as "[]" after the element
      // type.
      while (signature.charAt(i) == '[') {
        dims++;
        i++;
      }
      String type;
      char c = signature.charAt(i);
      if (c == 'L') {
        int semi = signature.indexOf(';', i);
        // Without a ';' the class name runs to the end of the parameter part.
        if (semi < 0) semi = end;
        type = signature.substring(i + 1, semi).replace('/', '.');
        i = semi + 1;
      }
      else {
        // Any other character is a one-letter primitive code; an unknown code is kept as the
        // letter itself.
        type = primitiveName(c);
        i++;
      }
      if (sb.length() > 1) sb.append(", ");
      sb.append(type);
      for (int d = 0; d < dims; d++) sb.append("[]");
    }
    return sb.append(')').toString();
  }

  @NotNull
  private static String primitiveName(char c) {
    switch (c) {
      case 'Z': return "boolean";
      case 'B': return "byte";
      case 'C': return "char";
      case 'S': return "short";
      case 'I': return "int";
      case 'J': return "long";
      case 'F': return "float";
      case 'D': return "double";
      case 'V': return "void";
      default: return String.valueOf(c);
    }
  }

  public int getIndex() {
    return index;
  }

  @NotNull
  public ClassRef getClassRef() {
    return classRef;
  }

  @NotNull
  public String getName() {
    return methodRef.getName();
  }

  /**
   * The name without the synthetic suffix of a lambda body, e.g. "run" for "lambda$run$0".
   */
  @NotNull
  public String getBaseName() {
    String name = getName();
    if (name.startsWith("lambda$")) {
      // The search for the second '$' starts after the 7-character prefix; end > 7 needs a
      // non-empty middle, so "lambda$$0" and "lambda$x" keep their full names.
      int end = name.indexOf('$', 7);
      if (end > 7) return name.substring(7, end);
    }
    return name;
  }

  @NotNull
  public MethodDescriptor getSignatureRef() {
    return signatureRef;
  }

  @NotNull
  public ClassRef getExtraClass() {
    return extraClass;
  }

  /**
   * The source file, if known.
   */
  @Nullable
  public String getExtraInfo() {
    return extraInfo;
  }

  public int getFlags() {
    return flags;
  }

  public boolean isNativeIn(@NotNull SnapshotDatabase db) {
    return NATIVE.matches(flags);
  }

  /**
   * The wall-time flags of the method.
   */
  public int getObjectCount(@NotNull SnapshotDatabase db) {
    // Returns the masked bits, not a tally: 0 when neither wall-time flag is set, else 0x2, 0x4 or
    // 0x6.
    return flags & (WALL_TIME.mask | ALWAYS_WALL_TIME.mask);
  }

  public boolean isAdaptivelySkipped(@NotNull SnapshotDatabase db) {
    return ADAPTIVELY_SKIPPED.matches(flags);
  }

  public boolean isAdaptivelyExcluded(@NotNull SnapshotDatabase db) {
    return ADAPTIVELY_EXCLUDED.matches(flags);
  }

  /**
   * Real methods; the pseudo methods (own time, JVM internals) are not.
   */
  public boolean isTraceable() {
    return !isOwn && !jvmInternal;
  }

  public boolean hasStartIndex() {
    return isTraceable();
  }

  /**
   * Orders by full class name, then method name, then raw descriptor, each by String.compareTo;
   * equals treats a 0 result as equal.
   */
  public int compareNames(@NotNull MethodInfo other) {
    int result = classRef.getFullName().compareTo(other.classRef.getFullName());
    if (result == 0) result = getName().compareTo(other.getName());
    if (result == 0) result = signatureRef.getRawDescriptor().compareTo(other.signatureRef.getRawDescriptor());
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MethodInfo)) return false;
    MethodInfo other = (MethodInfo) o;
    return compareNames(other) == 0;
  }

  @Override
  public int hashCode() {
    // Uses only class and method names, a subset of what equals compares, so equal methods hash
    // alike and overloads share a hash.
    return classRef.getFullName().hashCode() * 31 + getName().hashCode();
  }

  @Override
  public String toString() {
    return classRef.getFullName() + "." + getName() + signatureRef.getRawDescriptor();
  }
}
