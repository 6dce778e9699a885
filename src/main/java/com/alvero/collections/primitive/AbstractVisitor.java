package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

/**
 * A ValueVisitor that visits every value: subclasses implement visit.
 */
public abstract class AbstractVisitor<V> implements ValueVisitor<V> {
  protected abstract void visit(@NotNull V value);

  @Override
  public final boolean execute(V value) {
    visit(value);
    return true;
  }
}
