/*
 * Gives typed attributes a sort key that is their own typed value rather than their text.
 * getSortKey calls readValue and substitutes the constructor's default when that returns null, so
 * objects whose fields cannot be read sort together at the default.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public abstract class DefaultedValue<T extends Comparable<?>> extends TypedValue<T> {
  protected final T defaultValue;

  public DefaultedValue(@NotNull ClassInfo classInfo, @NotNull T defaultValue) {
    super(classInfo);
    this.defaultValue = defaultValue;
  }

  @Override
  @NotNull
  public T getSortKey(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      Comparable value = (Comparable)this.readValue(snapshot, objectId);
      if(value == null) {
        value = this.defaultValue;
      }

      if(value == null) { throw new IllegalStateException("Method must not return null"); } else {
        return (T)value;
      }
    }
  }
}
