/*
 * Derives a frame's own share of a base metric. It walks the frame's direct children through the
 * database's first-child and next-sibling links and subtracts each child's base value from the
 * frame's. getCount and the per-thread computeFor use the same walk.
 */
package com.alvero.snapshot2;

import com.alvero.ui.ColumnCalculator;

import org.jetbrains.annotations.NotNull;

/**
 * The own part of a metric in a frame: the frame's value less the values of its child frames.
 */
public final class OwnWeightNode extends Metric {
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  public final Metric baseNode;
  @NotNull
  private final String name;
  @NotNull
  private final String description;

  public OwnWeightNode(@NotNull SnapshotDatabase db, @NotNull Metric base, @NotNull String name, @NotNull String description) {
    myDb = db;
    this.baseNode = base;
    this.name = name;
    this.description = description;
  }

  @NotNull
  @Override
  public String getName() {
    return name;
  }

  @NotNull
  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean isStatic() {
    return baseNode.isStatic();
  }

  @Override
  public long getRatio() {
    return baseNode.getRatio();
  }

  @Override
  public Kind getKind() {
    // The kind is fixed here, while staticness, ratio and format come from the base metric.
    return Kind.OWN_WEIGHT;
  }

  @NotNull
  @Override
  public ColumnCalculator.FormatMode getValueMode() {
    return baseNode.getValueMode();
  }

  @Override
  public long getCount(int node) {
    long result = baseNode.getCount(node);
    for (int child = myDb.getFrameFirstChild(node); child != -1; child = myDb.getFrameNextSibling(child)) {
      result -= baseNode.getCount(child);
    }
    // Clamped at zero: base 10 with children 6 and 7 gives max(-3, 0) = 0, never a negative own
    // value.
    return Math.max(result, 0);
  }

  @Override
  public long computeFor(ProfiledThread thread, int index) {
    long result = baseNode.computeFor(thread, index);
    for (int child = myDb.getFrameFirstChild(index); child != -1; child = myDb.getFrameNextSibling(child)) {
      result -= baseNode.computeFor(thread, child);
    }
    return Math.max(result, 0);
  }
}
