/*
 * Parses a small text mapping file, then checks the class mappings it returns and the source-file
 * lookup it puts into the holder. The first line comes before any Class: header and yields no
 * class. A class marked NameNotChanged has the same name on both sides.
 */
package com.alvero.mapping.text;

import com.alvero.obfuscator.ClassMapping;
import com.alvero.obfuscator.NameMapper;
import com.alvero.util.Holder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TextMappingParserTest {
  @TempDir
  File dir;

  @Test
  void readsClassesWithTheirSourcesMethodsAndFields() throws IOException {
    File file = new File(dir, "mapping.txt");
    // In "a.b => org.x.Foo" the left side is read back as the original name and the right side as
    // the other name. The member lines follow the same order, so looking up run and count yields c
    // and d.
    Files.write(file.toPath(), ("int ignored => beforeAnyClass\n" +
        "Class: public a.b => org.x.Foo\n" +
        "  Source: \"Foo.java\"\n" +
        "  void c(int, String) => run(int, String)\n" +
        "  int d => count\n" +
        "Class: a.k NameNotChanged\n").getBytes(StandardCharsets.UTF_8));
    Holder<NameMapper> sources = new Holder<>();

    ClassMapping[] classes = TextMappingParser.load(file, sources);

    // Two classes: the line before the first header adds none.
    assertEquals(2, classes.length);
    assertEquals("a.b", classes[0].getOriginalName());
    assertEquals("org.x.Foo", classes[0].getObfuscatedName());
    assertEquals("c", classes[0].getMethodMapping("run", "(int, String)"));
    assertEquals("d", classes[0].getFieldMapping("count"));
    assertEquals("a.k", classes[1].getObfuscatedName());
    // The Source: line is stored for its class and looked up by that class's left-side name, a.b.
    assertEquals("Foo.java", sources.get().lookup(null, "a.b"));
  }
}
