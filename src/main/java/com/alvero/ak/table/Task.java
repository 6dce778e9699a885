package com.alvero.ak.table;

/**
 * An action a cell registers for a double click on it.
 */
@FunctionalInterface
public interface Task {
  void run();
}
