/*
 * Represents a method name whose mapped form depends on its owning class and parameter list.
 * mapName resolves the owner and the descriptor through their own mappings first. It then passes
 * both, with the raw method name, to the mapping, so overloads of one name can map differently.
 */
package com.alvero.obfuscator;

import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deobfuscator-dependent method name
 */
public class MethodRef extends MappedElement {
  @NotNull
  private final ClassRef owner;
  @NotNull
  private final MethodDescriptor descriptor;

  public MethodRef(@Nullable SnapshotDatabase db,
    @NotNull ClassRef owner,
    @NotNull MethodDescriptor descriptor,
    @NotNull String name) {
    super(db, name);
    if (owner == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (descriptor == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    this.owner = owner;
    this.descriptor = descriptor;
  }

  @NotNull
  public String getName() {
    String name = resolveName();
    if (name == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return name;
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
    // Owner and descriptor are resolved first, and each re-maps itself if its database's mapping
    // has changed.
    String mapped = mapper.mapMethodName(owner.resolveName(), descriptor.resolveName(), name);
    if (mapped == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return mapped;
  }

  @Override
  @NotNull
  public String toString() {
    // Not supported; use getName for the text.
    throw new UnsupportedOperationException();
  }

}
