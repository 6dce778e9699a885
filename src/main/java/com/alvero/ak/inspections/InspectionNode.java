package com.alvero.ak.inspections;

import org.jetbrains.annotations.NotNull;

/**
 * A row of the inspections tree: a group or an inspection. ROOT is the (empty) child list of a
 * row that has no children.
 */
public interface InspectionNode {
  @NotNull InspectionNode[] ROOT = new InspectionNode[0];
}
