package com.alvero.snapshot2;

/**
 * The high-level views of CPU results.
 */
public enum HighLevelKind {
  DATABASE,
  WEB,
  JNDI
}
