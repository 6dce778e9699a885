package com.alvero.controller;

/**
 * Receives the progress of a long agent operation, in percent from 0 to 99.
 */
public interface ProgressCallback {
  void setProgress(int percent);
}
