/*
 * Declares a single boolean query, shouldCollapse, for implementers to answer.
 */
package com.alvero.calltree;

public interface Collapsible {
  boolean shouldCollapse();
}
