/*
 * Maps each integer edge type code in a snapshot's edges array to one of seven constants. fromCode
 * turns a code back into its constant, and bracketedName wraps the name in square brackets for
 * display.
 */
package com.alvero.heapsnapshot;

import org.jetbrains.annotations.NotNull;

public enum EdgeType {
  ContextVariable(0, "ContextVariable"),
  Element(1, "Element"),
  Property(2, "Property"),
  Internal(3, "Internal"),
  Hidden(4, "Hidden"),
  Shortcut(5, "Shortcut"),
  Weak(6, "Weak");

  int code;
  @NotNull
  String myName;

  EdgeType(int code, @NotNull String name) {
    this.code = code;
    myName = name;
  }

  /**
   * Scans values() in order. An unknown code such as 7 throws SnapshotParseException, which aborts
   * the whole load.
   */
  static EdgeType fromCode(int code) throws SnapshotParseException {
    // This seems inefficient, but since there's only 7 elements, it should be plenty fast.
    for (EdgeType edge : values()) {
      if (edge.code == code) {
        return edge;
      }
    }
    throw new SnapshotParseException("unexpected edge type: " + code);
  }

  @NotNull
  public String bracketedName() {
    return "[" + myName + "]";
  }
}
