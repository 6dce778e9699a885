/*
 * Base for names a mapping may rewrite. resolveName returns the raw name when there is no
 * database, and otherwise the subclass's mapName result under the database's current mapping. That
 * result is cached together with the mapping it came from.
 */
package com.alvero.obfuscator;

import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deobfuscator-dependent name
 */
public abstract class MappedElement {
  @NotNull
  private final String rawName;
  @Nullable
  private final SnapshotDatabase myDb;
  /**
   * Paired cache: cachedName is valid only for the mapping held in cachedContext, which is
   * compared by identity.
   */
  private String cachedName;
  private ObfuscationMapping cachedContext;

  MappedElement(@Nullable SnapshotDatabase db, @NotNull String name) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    myDb = db;
    rawName = name;
  }

  @NotNull
  protected abstract String mapName(ObfuscationMapping deobfuscator, String name);

  @NotNull
  public String getRawName() {
    String raw = rawName;
    if (raw == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return raw;
  }

  @NotNull
  String resolveName() {
    if (myDb == null) {
      String raw = rawName;
      if (raw != null) {
        return raw;
      }
    } else {
      ObfuscationMapping deobfuscator = myDb.getNameResolver();
      // re-map only when the database's active mapping has changed
      if (cachedContext != deobfuscator) {
        // Interning lets equal mapped names from many elements share one String.
        cachedName = mapName(deobfuscator, rawName).intern();
        cachedContext = deobfuscator;
      }
      String cached = cachedName;
      if (cached != null) {
        return cached;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  @Nullable
  public SnapshotDatabase getDatabase() {
    return myDb;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MappedElement)) {
      return false;
    }
    MappedElement alias = (MappedElement) o;
    return resolveName().equals(alias.resolveName());
  }

  /**
   * The hash follows the resolved name, so it changes when the database switches mapping; elements
   * of any subclass with the same resolved name are equal.
   */
  @Override
  public int hashCode() {
    return resolveName().hashCode();
  }
}
