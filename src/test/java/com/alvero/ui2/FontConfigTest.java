package com.alvero.ui2;

import java.awt.Font;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FontConfigTest {
  /**
   * The tests' Java denies reflective access to its internal font utilities, as a desktop's GTK
   * font name meets it at start: the font is used as it is.
   */
  @Test
  void desktopFontWithoutAccessToTheFontUtilities() {
    Font font = new Font("Cantarell", Font.PLAIN, 11);
    assertEquals(font.getName(), new FontConfig().getCompositeFont(font).getName());
  }
}
