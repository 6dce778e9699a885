/*
 * A fixed set of GC root kinds, each carrying a bit flag, a display name and a flag saying whether
 * it is local. A static block derives a combined mask of the local flags and a lookup from JVMTI
 * root kind names. Equality and hashing use only the bit.
 */
package com.alvero.heap.stats;

import com.alvero.util.Assertions;

import java.util.HashMap;

public final class RootType {
  /**
   * The eight public kinds use the separate single bits 1 through 128, so their bits can be
   * combined into one mask.
   */
  public static final RootType HELD_BY_JVM = new RootType(1, "Held by JVM");
  public static final RootType JNI_GLOBAL = new RootType(2, "JNI Global");
  public static final RootType JNI_LOCAL = new RootType(4, "JNI Local", true);
  public static final RootType STACK_LOCAL = new RootType(8, "Stack Local", true);
  public static final RootType NATIVE_STACK = new RootType(16, "Native Stack", true);
  public static final RootType THREAD = new RootType(32, "Thread");
  public static final RootType MONITOR_USED = new RootType(64, "Monitor Used");
  public static final RootType CLASS = new RootType(128, "Class");
  private static final RootType OTHER = new RootType(1, "Other");
  private static final RootType PINNING = new RootType(2, "Pinning");
  private static final RootType INTERIOR = new RootType(4, "Interior");
  private static final RootType STACK_LOCAL_ALT = new RootType(8, "Stack Local");
  private static final RootType FINALIZER_QUEUE_ENTRY = new RootType(16, "Finalizer Queue Entry");
  private static final RootType GC_HANDLE = new RootType(32, "GC Handle");
  private static final RootType REFCOUNTED = new RootType(64, "Refcounted");
  /**
   * -1 passes the constructor's check, which only rejects values above 0x80.
   */
  public static final RootType ALL_GC_ROOTS = new RootType(-1, "All GC Roots");
  /**
   * Only these eight kinds feed LOCAL_FLAGS; the private kinds and ALL_GC_ROOTS are left out.
   */
  public static final RootType[] ROOT_TYPES = {HELD_BY_JVM, JNI_GLOBAL, JNI_LOCAL, STACK_LOCAL,
      NATIVE_STACK, THREAD, MONITOR_USED, CLASS};
  public static final int LOCAL_FLAGS;

  /**
   * This map must be declared before the static block. Static initializers run in source order, so
   * moving it below the block would leave it null when the block uses it.
   */
  public static final HashMap<String, RootType> ROOT_TYPES_BY_NAME = new HashMap<String, RootType>();

  static {
    // Only JNI_LOCAL (4), STACK_LOCAL (8) and NATIVE_STACK (16) are local, which makes LOCAL_FLAGS
    // 28.
    int localFlags = 0;
    for (RootType rt : ROOT_TYPES) {
      if (rt.local) {
        localFlags |= rt.bit;
      }
    }
    LOCAL_FLAGS = localFlags;

    // Both JVMTI's "OTHER" root and "HELD_BY_JVM" map to the same kind. NATIVE_STACK has no entry,
    // so looking it up returns null.
    ROOT_TYPES_BY_NAME.put("JVMTI_HEAP_ROOT_JNI_GLOBAL", JNI_GLOBAL);
    ROOT_TYPES_BY_NAME.put("JVMTI_HEAP_ROOT_JNI_LOCAL", JNI_LOCAL);
    ROOT_TYPES_BY_NAME.put("JVMTI_HEAP_ROOT_MONITOR", MONITOR_USED);
    ROOT_TYPES_BY_NAME.put("JVMTI_HEAP_ROOT_OTHER", HELD_BY_JVM);
    ROOT_TYPES_BY_NAME.put("JVMTI_HEAP_ROOT_STACK_LOCAL", STACK_LOCAL);
    ROOT_TYPES_BY_NAME.put("JVMTI_HEAP_ROOT_SYSTEM_CLASS", CLASS);
    ROOT_TYPES_BY_NAME.put("JVMTI_HEAP_ROOT_THREAD", THREAD);
  }

  private final int bit;
  private final String myName;
  private final boolean local;

  private RootType(int bit, String name) {
    this(bit, name, false);
  }

  private RootType(int bit, String name, boolean local) {
    // Values above 0x80 fail the check, so a root kind fits in the low eight bits.
    if (bit > 0x80) {
      Assertions.fail();
    }
    this.bit = bit;
    this.myName = name;
    this.local = local;
  }

  public int getBit() {
    return bit;
  }

  public String getName() {
    return myName;
  }

  public boolean isLocal() {
    return local;
  }

  @Override
  public String toString() {
    // The identity hash makes two equal instances print differently.
    return "Root@" + Integer.toHexString(System.identityHashCode(this)) + "{" + myName + '}';
  }

  @Override
  public int hashCode() {
    return bit;
  }

  @Override
  public boolean equals(Object obj) {
    // Any two instances with the same bit are equal, whatever their names or local flags.
    return obj instanceof RootType && ((RootType) obj).bit == bit;
  }
}
