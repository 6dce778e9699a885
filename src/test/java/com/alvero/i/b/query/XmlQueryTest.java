package com.alvero.i.b.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * The text of an object set, as the Object Sets dialog checks it before the set can be used.
 * Evaluating a set needs a loaded heap dump, which cannot be had here (hidden strings).
 */
class XmlQueryTest {
  @Test
  void setsParseIntoFiltersAndBadOnesSayWhy() {
    assertTrue(new XmlQuery("maps", "<and><objects class=\"java.util.*Map\" subclasses=\"false\"/>"
        + "<not><roots/></not><or><strong-reachable/><generation name=\"2\"/></or></and>", true).isValid());
    assertTrue(new XmlQuery("reachable", "<reachable-objects><from><roots/></from>"
        + "<object-filter><objects class=\"java.lang.String\"/></object-filter>"
        + "<field-filter><class name=\"java.util.HashMap\"><forbidden field=\"table\"/></class></field-filter>"
        + "</reachable-objects>", true).isValid());

    assertEquals("element 'objects' requires attribute 'class'", message("<objects/>"));
    assertEquals("element 'roots' allows no children", message("<roots><roots/></roots>"));
    assertEquals("value of attribute 'subclasses' should be either 'true' or 'false'", message("<objects class=\"a.B\" subclasses=\"maybe\"/>"));
    assertEquals("unexpected element: everything", message("<everything/>"));
    assertFalse(new XmlQuery("broken", "<and>", true).isValid());
  }

  private static String message(String text) {
    return assertThrows(ParseException.class, () -> new XmlQuery("set", text, true).parse()).getMessage();
  }
}
