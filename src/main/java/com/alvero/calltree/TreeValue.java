/*
 * Marker type for tree cell values; DEFAULT_TYPE is a shared empty array.
 */
package com.alvero.calltree;

public interface TreeValue {
  TreeValue[] DEFAULT_TYPE = new TreeValue[0];
}
