/*
 * Holds a class name as read from a snapshot and turns it into its name under the database's
 * current mapping, with the simple and package parts derived on demand. The name itself comes from
 * MappedElement.resolveName, which calls mapName here only when the mapping changes. mapName
 * clears the derived caches, so the next getter recomputes them from the newly mapped name.
 */
package com.alvero.obfuscator;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassNames;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClassRef extends MappedElement {
  /**
   * Shared zero-length array for callers that need an empty result without allocating.
   */
  public static final ClassRef[] EMPTY = new ClassRef[0];

  /**
   * Derived-name caches filled lazily by the getters below and reset to null by mapName whenever
   * the name is re-mapped.
   */
  @Nullable
  private String simpleName;
  @Nullable
  private String packageName;
  @Nullable
  private String sourceName;

  public ClassRef(@Nullable SnapshotDatabase db, @NotNull String name) {
    super(db, name);
  }

  @Override
  @NotNull
  protected String mapName(@NotNull ObfuscationMapping deobfuscator, @NotNull String name) {
    if (deobfuscator == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Clearing before mapping makes each derived name recompute against the new mapping on its
    // next request.
    simpleName = null;
    packageName = null;
    sourceName = null;
    String mapped = deobfuscator.mapClassName(name);
    if (mapped == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return mapped;
  }

  @NotNull
  public String getFullName() {
    String fullName = resolveName();
    if (fullName == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return fullName;
  }

  @NotNull
  public String getSimpleName() {
    if (simpleName == null) {
      // The short form is taken from the resolved name, so it reflects the active mapping at the
      // time it is first computed.
      simpleName = ClassNames.getShortName(resolveName());
    }
    String result = simpleName;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public String getPackageName() {
    if (packageName == null) {
      packageName = ClassNames.getPackageName(resolveName());
    }
    String result = packageName;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public String getDisplayName() {
    // The display name is the simple name, without the package.
    String displayName = getSimpleName();
    if (displayName == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return displayName;
  }

  @NotNull
  public String getSourceName() {
    if (sourceName == null) {
      sourceName = ClassNames.getPackageName(resolveName());
    }
    String result = sourceName;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @Override
  @NotNull
  public String toString() {
    // Printing gives the full resolved name, so the output follows the active mapping.
    String result = getFullName();
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

}
