package com.alvero.ui;

/**
 * How an ActionButton looks: a hyperlink in running text, or an item of a balloon menu.
 */
public enum ButtonKind {
  LINK, BALLOON
}
