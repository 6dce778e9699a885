package com.alvero.youmonitor.repository;

/**
 * How a build ended.
 */
public enum Status {
  UNKNOWN,
  SUCCESS,
  FAILED
}
