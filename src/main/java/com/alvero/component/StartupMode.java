/*
 * HEADLESS stops after the EULA and licence checks; UI also shows windows and starts background
 * saving.
 */
package com.alvero.component;

public enum StartupMode {
  HEADLESS,
  UI,
}
