package com.alvero.ak.dominator;

import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.ClassRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.util.Checks;

import org.jetbrains.annotations.NotNull;

public final class ClassRetainedSize extends RetainedSizeCalculator<ClassRef> {
  public ClassRetainedSize(@NotNull ObjectNode snapshot) {
    super(snapshot);
  }

  @NotNull
  public ClassRef classAt(int i) {
    return memory.getClassInfoOf(i).getKey();
  }

  /**
   * A class's children are its packages from the class node. Anything other than a ClassKey is
   * reported through Checks.fail before the cast.
   */
  @NotNull
  protected ClassRef[] referencesOf(@NotNull final ClassRef clazz, @NotNull final ObjectNode parent) {
    if (!(clazz instanceof ClassKey)) {
      Checks.fail();
    }
    return parent.getClassNode().getPackagesOf((ClassKey) clazz);
  }

  @Override
  @NotNull
  protected ClassRef[] children(@NotNull ClassRef clazz, @NotNull ObjectNode parent) {
    return referencesOf(clazz, parent);
  }

  @Override
  @NotNull
  public ClassRef nodeAt(int i) {
    return classAt(i);
  }

}
