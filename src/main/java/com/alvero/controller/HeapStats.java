package com.alvero.controller;

/**
 * The limits of the running allocation recording (request 104103): every myRecordEach-th object
 * is recorded, and every object of mySizeLimit bytes or more.
 */
public final class HeapStats {
  public final int myRecordEach;
  public final int mySizeLimit;

  public HeapStats(int recordEach, int sizeLimit) {
    myRecordEach = recordEach;
    mySizeLimit = sizeLimit;
  }
}
