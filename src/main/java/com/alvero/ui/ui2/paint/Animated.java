package com.alvero.ui.ui2.paint;

/**
 * A part of a painting that follows an animation; progress runs from 0 to 1.
 */
public interface Animated {
  void setProgress(double progress);
}
