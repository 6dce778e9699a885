/*
 * Plain mutable holder of an int array with a count and an offset.
 */
package com.alvero.snapshot2;

public class IndexBuffer {
  public int count;
  public int offset;
  public int[] indices;
}
