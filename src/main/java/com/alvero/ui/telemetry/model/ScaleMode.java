package com.alvero.ui.telemetry.model;

/**
 * Whether a time scale option keeps a fixed time per pixel (STATIC) or fits the recorded time to
 * the visible width (DYNAMIC).
 */
public enum ScaleMode {
  STATIC,
  DYNAMIC
}
