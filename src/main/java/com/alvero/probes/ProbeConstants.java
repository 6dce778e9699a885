package com.alvero.probes;

/**
 * Conventions of the event tables the probes fill.
 */
public final class ProbeConstants {
  private ProbeConstants() {
  }

  /**
   * Event rows are numbered from 1; 0 (or less) stands for no row, such as a missing master row.
   */
  public static boolean shouldIgnoreRow(int row) {
    return row <= 0;
  }
}
