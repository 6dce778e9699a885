/*
 * Displays boxed primitives and similar single-value holders by reading primitive field 0 of the
 * object. The static initializer fills boxedTypeNames once with the eight java.lang wrapper
 * classes and three atomic classes, and isBoxedType checks a class name against that set. getText
 * formats the raw field using its declared type, while render and getSortKey build a
 * ValueFormatter over the same field through createRef.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.TextOutput;
import com.alvero.ui.objects.heapview.ValueFormatter;
import com.alvero.util.CollectionUtils;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class WrapperValue extends BaseAttribute {
  /**
   * Holds fully qualified names, so a lookup with a simple name such as Integer does not match.
   */
  static final HashSet<String> boxedTypeNames = new HashSet();

  public static boolean isBoxedType(@NotNull String className) {
    if(className == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      return boxedTypeNames.contains(className);
    }
  }

  public WrapperValue(@NotNull ClassInfo classInfo) {
    super(classInfo);
  }

  public boolean isExpandable() {
    return false;
  }

  @Override
  public void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId) {
    if(out == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else if(snapshot == null) { throw new IllegalArgumentException("Parameter 2 must not be null"); } else {
      this.renderPrefix(out);
      ValueFormatter formatter = this.createRef(snapshot, objectId);
      formatter.describeTo(out);
    }
  }

  @Override
  @NotNull
  public Comparable<?> getSortKey(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      Comparable key = this.createRef(snapshot, objectId).asComparable();
      if(key == null) { throw new IllegalStateException("Method must not return null"); } else {
        return key;
      }
    }
  }

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      // Relies on the wrapped value being primitive field 0; no lookup of the field by name is
      // made here.
      long rawValue = snapshot.readPrimitiveAt(objectId, 0);
      String text = ValueFormatter.formatRaw(this.classInfo.getPrimitiveFieldType(0), rawValue, true);
      if(text == null) { throw new IllegalStateException("Method must not return null"); } else {
        return text;
      }
    }
  }

  @NotNull
  protected ValueFormatter createRef(HeapSnapshot snapshot, int objectId) {
    // A new formatter is built on each call, over the same field 0 that getText reads.
    return new ValueFormatter(objectId, 0L, this.classInfo.getPrimitiveField(0), snapshot.getTypeSignatures(), this.classInfo.getPrimitiveFieldType(0), snapshot.readPrimitiveAt(objectId, 0));
  }

  static {
    // Runs when the class is initialized, so the set is filled before isBoxedType can be called.
    CollectionUtils.addAll(boxedTypeNames, new String[]{"java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Double", "java.lang.Float", "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.util.concurrent.atomic.AtomicInteger", "java.util.concurrent.atomic.AtomicLong", "java.util.concurrent.atomic.AtomicBoolean"});
  }
}
