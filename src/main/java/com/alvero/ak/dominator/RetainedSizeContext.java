/*
 * Holds retained-size calculators over two marked sets, a and b. Both class calculators are built
 * in parallel on a TaskBatch, and awaitAll is called before the constructor returns. The array,
 * object and static calculators are built inside synchronized getters, so concurrent first calls
 * create each one once.
 */
package com.alvero.ak.dominator;

import com.alvero.ak.diff.view.TaskBatch;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public class RetainedSizeContext {
  private ArrayRetainedSize arraySizesB;
  private ObjectRetainedSize objectSizesB;
  private StaticRetainedSize staticSizesB;

  private ArrayRetainedSize arraySizesA;
  private ObjectRetainedSize objectSizesA;
  private StaticRetainedSize staticSizesA;

  private ClassRetainedSize classSizesA;
  private ClassRetainedSize classSizesB;

  /**
   * Calculators whose names end in A are built from a, those ending in B from b.
   */
  @NotNull private final ObjectNode a;
  @NotNull private final ObjectNode b;

  public RetainedSizeContext(@NotNull ObjectNode a, @NotNull ObjectNode b) {
    this.a = a;
    this.b = b;
    TaskBatch taskBatch = new TaskBatch();
    // Each task assigns its field from the batch; the getters below read these fields without
    // locking.
    taskBatch.submit(() -> classSizesA = new ClassRetainedSize(a));
    taskBatch.submit(() -> classSizesB = new ClassRetainedSize(b));

    taskBatch.awaitAll();
  }

  @NotNull
  public ClassRetainedSize getClassSizesA() {
    // If a task left the field null, this throws IllegalStateException instead of returning null.
    ClassRetainedSize classRetainedSize = classSizesA;
    if (classRetainedSize == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return classRetainedSize;
  }

  @NotNull
  public ClassRetainedSize getClassSizesB() {
    // Same guard for b's class calculator.
    ClassRetainedSize classRetainedSize = classSizesB;
    if (classRetainedSize == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return classRetainedSize;
  }

  /**
   * The array, object and static calculators are assigned only by these private methods, which
   * their getters call on first use.
   */
  private void createStaticSizesB(ObjectNode mem) {
    staticSizesB = new StaticRetainedSize(mem);
  }

  private void createArraySizesB(ObjectNode mem) {
    arraySizesB = new ArrayRetainedSize(mem);
  }

  private void createObjectSizesB(ObjectNode mem) {
    objectSizesB = new ObjectRetainedSize(mem);
  }

  private void createStaticSizesA(ObjectNode mem) {
    staticSizesA = new StaticRetainedSize(mem);
  }

  private void createArraySizesA(ObjectNode mem) {
    arraySizesA = new ArrayRetainedSize(mem);
  }

  private void createObjectSizesA(ObjectNode mem) {
    objectSizesA = new ObjectRetainedSize(mem);
  }



  /**
   * The whole check-and-create runs under the instance lock, so callers wait while a calculator's
   * constructor makes its full pass over the set.
   */
  @NotNull
  public synchronized ArrayRetainedSize getArraySizesA() {
    if (arraySizesA == null) {
      createArraySizesA(a);
    }
    ArrayRetainedSize arrayRetainedSize = arraySizesA;
    // After createArraySizesA returns, the field is set, so this only guards the @NotNull
    // contract.
    if (arrayRetainedSize == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return arrayRetainedSize;
  }

  /**
   * Same lazy pattern, built from b.
   */
  @NotNull
  public synchronized ArrayRetainedSize getArraySizesB() {
    if (arraySizesB == null) {
      createArraySizesB(b);
    }
    ArrayRetainedSize arrayRetainedSize = arraySizesB;
    if (arrayRetainedSize == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return arrayRetainedSize;
  }

  /**
   * Object calculator for a, created on the first call under the lock.
   */
  @NotNull
  public synchronized ObjectRetainedSize getObjectSizesA() {
    if (objectSizesA == null) {
      createObjectSizesA(a);
    }
    ObjectRetainedSize objectRetainedSize = objectSizesA;
    if (objectRetainedSize == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return objectRetainedSize;
  }

  @NotNull
  public synchronized ObjectRetainedSize getObjectSizesB() {
    if (objectSizesB == null) {
      createObjectSizesB(b);
    }
    ObjectRetainedSize objectRetainedSize = objectSizesB;
    if (objectRetainedSize == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return objectRetainedSize;
  }

  /**
   * Static calculators follow the same pattern; this one is built from a.
   */
  @NotNull
  public synchronized StaticRetainedSize getStaticSizesA() {
    if (staticSizesA == null) {
      createStaticSizesA(a);
    }
    StaticRetainedSize staticRetainedSize = staticSizesA;
    if (staticRetainedSize == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return staticRetainedSize;
  }

  /**
   * Static calculator for b, created under the same lock as every other lazy getter here.
   */
  @NotNull
  public synchronized StaticRetainedSize getStaticSizesB() {
    if (staticSizesB == null) {
      createStaticSizesB(b);
    }
    StaticRetainedSize staticRetainedSize = staticSizesB;
    if (staticRetainedSize == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return staticRetainedSize;
  }
}
