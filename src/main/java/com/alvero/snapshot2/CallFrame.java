package com.alvero.snapshot2;

/**
 * A node of the frame tree, by its index. Frame 0 is the root.
 */
public class CallFrame {
  private final int index;

  public CallFrame(int index) {
    this.index = index;
  }

  public final int getIndex() {
    return index;
  }

  public final boolean isRoot() {
    return index == 0;
  }

  /**
   * True for a real frame; 0 is the root and negative values mean no frame.
   */
  public static boolean isNonRoot(int index) {
    return index > 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CallFrame && ((CallFrame) o).index == index;
  }

  @Override
  public int hashCode() {
    return index;
  }

  @Override
  public String toString() {
    return "CallFrame{" + index + "}";
  }
}
