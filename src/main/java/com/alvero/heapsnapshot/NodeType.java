/*
 * Maps each integer node type code 0 to 15 in a snapshot's nodes array to one of sixteen
 * constants. The name also serves as the class name for leaf nodes and as the suffix of the
 * builtin Node_ labels.
 */
package com.alvero.heapsnapshot;

import org.jetbrains.annotations.NotNull;

public enum NodeType {
  Hidden(0, "Hidden"),
  Array(1, "Array"),
  String(2, "String"),
  Object(3, "Object"),
  Code(4, "Code"),
  Closure(5, "Closure"),
  RegExp(6, "RegExp"),
  HeapNumber(7, "HeapNumber"),
  Native(8, "Native"),
  Synthetic(9, "Synthetic"),
  ConsString(10, "ConsString"),
  SlicedString(11, "SlicedString"),
  Symbol(12, "Symbol"),
  BigInt(13, "BigInt"),
  ObjectShape(14, "ObjectShape"),
  WasmObject(15, "WasmObject");

  int code;
  @NotNull
  String myName;

  NodeType(int code, @NotNull String name) {
    this.code = code;
    myName = name;
  }

  /**
   * An unknown code such as 16 throws SnapshotParseException, which aborts the load.
   */
  static NodeType fromCode(int code) throws SnapshotParseException {
    // This seems inefficient, but since there's only 16 elements, it should be plenty fast.
    for (NodeType node : values()) {
      if (node.code == code) {
        return node;
      }
    }
    throw new SnapshotParseException("unexpected node type: " + code);
  }

  @NotNull
  public String getName() {
    final String result = myName;
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }
}
