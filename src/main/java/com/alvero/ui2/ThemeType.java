/*
 * A plain bright or dark choice with no values or shared state.
 */
package com.alvero.ui2;

public enum ThemeType {
  BRIGHT,
  DARK
}
