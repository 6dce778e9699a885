package com.alvero.ui;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Parts are found where they are painted.
 */
class TextBuilderTest {
  @Test
  void linkIsFoundWhereATallComponentPaintsIt() {
    TextBuilder label = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    label.append("link", TextStyles.LINK);
    Dimension size = label.getPreferredSize();
    // Three times the content height: the text is painted in the middle third.
    label.setSize(size.width, size.height * 3);

    assertEquals(0, label.indexAt(1, size.height * 3 / 2));
    assertEquals(-1, label.indexAt(1, 1));
    assertEquals(size, label.getPreferredSize());
  }
}
