/*
 * Groups the marked members of an ObjectNode by the class key of each member's class info; each
 * member's raw size is also credited to every node that the parent's class node lists for that
 * key.
 */
package com.alvero.ak.dominator;

import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.ClassTreeNode;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.util.Checks;

import org.jetbrains.annotations.NotNull;

public final class ClassRetainedSize extends RetainedSizeCalculator<ClassTreeNode> {
  public ClassRetainedSize(@NotNull ObjectNode snapshot) {
    super(snapshot);
  }

  @NotNull
  public ClassTreeNode classAt(int i) {
    return memory.getClassInfoOf(i).getClassKey();
  }

  @NotNull
  protected ClassTreeNode[] referencesOf(@NotNull final ClassTreeNode clazz, @NotNull final ObjectNode parent) {
    // The lookup below needs a ClassKey; any other node reaches Checks.fail.
    if (!(clazz instanceof ClassKey)) {
      Checks.fail();
    }
    return parent.getClassNode().getNodesOf((ClassKey) clazz);
  }

  @Override
  @NotNull
  protected ClassTreeNode[] children(@NotNull ClassTreeNode clazz, @NotNull ObjectNode parent) {
    return referencesOf(clazz, parent);
  }

  @Override
  @NotNull
  public ClassTreeNode nodeAt(int i) {
    return classAt(i);
  }

}
