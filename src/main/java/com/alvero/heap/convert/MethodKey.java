/*
 * Value key for a method, built from class name, method name, signature and an optional source
 * file. equals and hashCode use the same four fields, so equal keys hash alike and can key hash
 * maps.
 */
package com.alvero.heap.convert;

import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MethodKey {
  @NotNull public final String myName;
  @NotNull public final String signature;
  @NotNull public final String className;
  @Nullable public final String sourceFile;

  public MethodKey(@NotNull final String className, @NotNull final String name, @NotNull final String signature, @Nullable final String sourceFile) {
    this.myName = name;
    this.signature = signature;
    this.className = className;
    // Stored after StringUtils.normalize, so equality and hashing compare the normalized source
    // name, not the raw argument.
    this.sourceFile = StringUtils.normalize(sourceFile);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Requires an exact class match, so only another MethodKey can compare equal.
    if (o == null || getClass() != o.getClass()) return false;

    final MethodKey key = (MethodKey)o;
    if (!this.className.equals(key.className)) return false;
    if (!this.myName.equals(key.myName)) return false;
    if (!this.signature.equals(key.signature)) return false;
    // The source file may be null on either side, and two nulls count as equal.
    return Objects.equals(this.sourceFile, key.sourceFile);
  }

  @Override
  public int hashCode() {
    return MathUtil.combineHash(this.myName.hashCode(), this.signature.hashCode(), this.className.hashCode(), Objects.hashCode(this.sourceFile));
  }

  @Override
  public String toString() {
    // The prefix uses the identity hash, so two equal keys print differently.
    return "HprofMethod@" + Integer.toHexString(System.identityHashCode(this)) +
           "{class=" + className + " name=" + myName + " signature=" + signature + " source=" + sourceFile + "}";
  }
}
