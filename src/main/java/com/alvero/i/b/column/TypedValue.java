/*
 * Base for attributes that decode an object into a typed Java value. Subclasses implement
 * readValue, and getText turns that value into its toString form or an empty string. render skips
 * empty text, and the default sort key is the text. readValueAs lets one attribute decode a
 * referenced object through the attribute of that object's own class, returning the value only
 * when it has the requested type.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.TextOutput;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypedValue<T> extends BaseAttribute {
  public TypedValue(@NotNull ClassInfo classInfo) {
    super(classInfo);
  }

  @Override
  public void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId) {
    if(out == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else if(snapshot == null) { throw new IllegalArgumentException("Parameter 2 must not be null"); } else {
      String text = this.getText(snapshot, objectId);
      // Empty text writes nothing at all.
      if(!text.isEmpty()) {
        this.renderText(out, text);
      }

    }
  }

  @Override
  @NotNull
  public Comparable<?> getSortKey(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      String text = this.getText(snapshot, objectId);
      if(text == null) { throw new IllegalStateException("Method must not return null"); } else {
        return text;
      }
    }
  }

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      Object value = this.readValue(snapshot, objectId);
      // A null value becomes an empty string, so callers never see null.
      String text = value == null?"":value.toString();
      if(text == null) { throw new IllegalStateException("Method must not return null"); } else {
        return text;
      }
    }
  }

  @Nullable
  public abstract T readValue(@NotNull HeapSnapshot snapshot, int objectId);

  @Nullable
  public static <T> T readValueAs(@NotNull HeapSnapshot snapshot, int objectId, @NotNull Class<T> type) {
    // Object id 0 is treated as a null reference and returns null without a class lookup.
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else if(type == null) { throw new IllegalArgumentException("Parameter 3 must not be null"); } else if(objectId == 0) {
      return null;
    } else {
      BaseAttribute attribute = snapshot.getClassInfoOf(objectId).getAttributes();
      if(!(attribute instanceof TypedValue)) {
        return null;
      } else {
        TypedValue typedValue = (TypedValue)attribute;
        Object value = typedValue.readValue(snapshot, objectId);
        // Example: asking for ZoneOffset.class on an object whose attribute yields a String
        // returns null rather than throwing.
        return !type.isInstance(value)?null:type.cast(value);
      }
    }
  }
}
