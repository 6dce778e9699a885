package com.alvero.ak.table;

/**
 * Which rows a tree table search looks at: ALL walks the whole model, EXISTING only the rows
 * already loaded into the view.
 */
public enum ScopeMode {
  ALL,
  EXISTING
}
