/*
 * Load states: not loaded, then loaded.
 */
package com.alvero.youmonitor.repository;

public enum LoadState {
  NOT_LOADED,
  LOADED
}
