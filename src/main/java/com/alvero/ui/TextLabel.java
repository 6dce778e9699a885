package com.alvero.ui;

/**
 * A styled text label placed in layouts, for example the empty text of a scroll pane.
 */
public class TextLabel extends TextBuilder {
  public TextLabel() {
    super(LabelKind.COMPONENT);
  }
}
