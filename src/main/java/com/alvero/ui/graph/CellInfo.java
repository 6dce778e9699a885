package com.alvero.ui.graph;

/**
 * What a flame graph cell is rendered for: the node and its state.
 */
public final class CellInfo<T> {
  @SuppressWarnings("NullableProblems")
  public T value;
  /**
   * The cell is under the pointer: links and hints are shown.
   */
  public boolean hovered;
  public boolean showPackageNames;
}
