/*
 * One node in a tree of reference chains, keyed by class. Its children hold the next step further
 * back along the chain. Equality and hash use only the owner and the root flag, never the
 * children, so NoDominatorFinder can find an existing node with a freshly built probe node.
 */
package com.alvero.heap.stats;

import com.alvero.util.MathUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class ChainNode
  implements Item
{
  @NotNull
  private final ClassKey owner;
  /**
   * NoDominatorFinder sets this when the referrer is a class object itself, i.e. a static
   * reference.
   */
  private final boolean isRoot;
  /**
   * Mutable; addChain appends new nodes here as chains are merged.
   */
  public final ArrayList<ChainNode> children = new ArrayList();
  
  public ChainNode(@NotNull ClassKey $owner, boolean $isRoot)
  {
    owner = $owner;
    isRoot = $isRoot;
  }
  
  @NotNull
  public final ClassKey getOwner()
  {
    return owner;
  }
  
  public boolean isRoot()
  {
    return isRoot;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    ChainNode that = (ChainNode)o;
    
    if (isRoot != that.isRoot) {
      return false;
    }
    if (!owner.equals(that.owner)) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode()
  {
    return MathUtil.combineHash(owner.hashCode(), isRoot ? 1 : 0);
  }
}
