/*
 * Represents a field name whose mapped form depends on the class that owns it: mapName asks the
 * mapping for the field under the owner's resolved class name. The owner must be attached with
 * setOwner before the name is first resolved against a database.
 */
package com.alvero.obfuscator;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deobfuscator-dependent field name
 */
public class FieldRef extends MappedElement {

  @NotNull final public static FieldRef[] EMPTY = new FieldRef[0];

  /**
   * Set after construction rather than in it; mapName reads it each time the name is re-mapped.
   */
  private ClassRef owner;

  public FieldRef(@Nullable SnapshotDatabase db, @NotNull String name) {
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
    if (owner == null) {
      Assertions.fail();
    }
    String mapped = mapper.mapFieldName(owner.resolveName(), name);
    if (mapped == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return mapped;
  }

  public void setOwner(ClassRef owner) {
    this.owner = owner;
  }

  @NotNull
  public String getName() {
    String name = resolveName();
    if (name == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return name;
  }

  public ClassRef getOwner() {
    return owner;
  }

  @Override
  @NotNull
  public String toString() {
    String name = getName();
    if (name == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return name;
  }

  /**
   * True for resolved names starting with "this$", the prefix javac gives the hidden field that
   * holds an enclosing instance.
   */
  public boolean isOuterThis() {
    return getName().startsWith("this$");
  }
}
