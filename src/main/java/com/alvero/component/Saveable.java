/*
 * Callback that SaveScheduler invokes to persist an object's state.
 */
package com.alvero.component;

public interface Saveable {
  void save();
}
