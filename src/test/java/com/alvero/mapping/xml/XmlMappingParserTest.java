/*
 * Parses XML mapping files written to the temporary directory. It checks that only the first map
 * element is read, that package and outer-class mappings become prefixes of class names, and that
 * a missing map element or an empty map attribute fails with IOException.
 */
package com.alvero.mapping.xml;

import com.alvero.obfuscator.ClassMapping;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class XmlMappingParserTest {
  @TempDir
  File dir;

  @Test
  void readsClassesMethodsAndFieldsOfTheFirstMap() throws IOException {
    // Worked case: package a maps to org.x, so class a.b with map Foo becomes org.x.Foo, and a.b$e
    // with map Inner becomes org.x.Foo$Inner. The method and field lines belong to the class above
    // them. The second map, with class z, is ignored, which leaves two classes.
    File file = write("<mapping>\n" +
        "  <map>\n" +
        "    <package name=\"a\" map=\"org.x\"/>\n" +
        "    <class name=\"a.b\" map=\"Foo\"/>\n" +
        "    <method name=\"void c(int)\" map=\"run\"/>\n" +
        "    <field name=\"d\" map=\"count\"/>\n" +
        "    <class name=\"a.b$e\" map=\"Inner\"/>\n" +
        "  </map>\n" +
        "  <map><class name=\"z\" map=\"Ignored\"/></map>\n" +
        "</mapping>\n");

    ClassMapping[] classes = XmlMappingParser.parse(file);

    assertEquals(2, classes.length);
    assertEquals("a.b", classes[0].getOriginalName());
    assertEquals("org.x.Foo", classes[0].getObfuscatedName());
    assertEquals("c", classes[0].getMethodMapping("run", "(int)"));
    assertEquals("d", classes[0].getFieldMapping("count"));
    assertEquals("org.x.Foo$Inner", classes[1].getObfuscatedName());
  }

  @Test
  void rejectsMissingMapTagAndEmptyAttributes() throws IOException {
    assertThrows(IOException.class, () -> XmlMappingParser.parse(write("<mapping/>")));
    // An empty map attribute is an error, not a class mapped to an empty name.
    assertThrows(IOException.class, () -> XmlMappingParser.parse(write("<mapping><map><class name=\"a\" map=\"\"/></map></mapping>")));
  }

  private File write(String text) throws IOException {
    // createTempFile gives each call a distinct name, so two writes within one test never
    // overwrite each other.
    File file = File.createTempFile("mapping", ".xml", dir);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
