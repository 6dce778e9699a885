package com.alvero.snapshot2;

/**
 * A method record: instances is the method name, depth the class name and shallowSize the
 * signature (all string ids), retainedCount the source file, retainedSize the extra info string
 * and classWeight the method flags.
 */
public class ClassStats {
  public int instances;
  public int shallowSize;
  public int depth;
  public int retainedCount;
  public int retainedSize;
  public int classWeight;
}
