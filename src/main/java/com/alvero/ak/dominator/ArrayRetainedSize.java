/*
 * Groups the marked members of an ObjectNode by the HeapClass that memory returns for each
 * member's class loader id, through the claiming and release logic of RetainedSizeCalculator.
 */
package com.alvero.ak.dominator;

import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public final class ArrayRetainedSize extends RetainedSizeCalculator<HeapClass> {
  public ArrayRetainedSize(ObjectNode snapshot) {
    super(snapshot);
  }

  @NotNull
  public HeapClass arrayAt(int i) {
    int id = memory.getClassLoaderId(i);
    return memory.getClassLoader(id);
  }

  @NotNull
  protected HeapClass[] referencesOf(@NotNull final HeapClass clazz, @NotNull final ObjectNode parent) {
    // Every class gets the shared HeapClass.EMPTY array as its children.
    return HeapClass.EMPTY;
  }

  @Override
  @NotNull
  protected HeapClass[] children(@NotNull HeapClass clazz, @NotNull ObjectNode parent) {
    return referencesOf(clazz, parent);
  }

  @Override
  @NotNull
  public HeapClass nodeAt(int i) {
    return arrayAt(i);
  }

}
