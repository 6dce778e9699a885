package com.alvero.obfuscator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One small mapping file per obfuscator format, applied through ObfuscationMapping.
 */
class ObfuscationMappingTest {
  @TempDir
  File dir;

  private File write(String name, String text) throws IOException {
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  void proGuard() throws IOException {
    // Here the original name is on the left of the arrow. The 12:14: line-number prefix on the
    // first process entry is accepted, and the two process overloads are told apart by their
    // parameter lists. An array suffix carries over, so a.b[] maps to com.example.Service[].
    ObfuscationMapping mapping = new ObfuscationMapping(ObfuscatorType.PROGUARD, write("mapping.txt",
        "com.example.Service -> a.b:\n" +
        "    int count -> a\n" +
        "    12:14:void process(int,java.lang.String) -> c\n" +
        "    void process() -> d\n"));
    assertEquals("com.example.Service[]", mapping.mapClassName("a.b[]"));
    assertEquals("count", mapping.mapFieldName("com.example.Service", "a"));
    assertEquals("process", mapping.mapMethodName("com.example.Service", "(int, java.lang.String)", "c"));
    assertEquals("process", mapping.mapMethodName("com.example.Service", "()", "d"));
  }

  @Test
  void retroGuard() throws IOException {
    // Names use slashes, and the new name is the last word. A nested class maps segment by segment
    // and keeps the package, so com.example.a$b gives com.example.Service$Inner. The descriptor
    // (Ljava/lang/String;[I)V matches the source list (java.lang.String, int[]).
    ObfuscationMapping mapping = new ObfuscationMapping(ObfuscatorType.RETRO_GUARD, write("retroguard.log",
        ".class_map com/example/Service a\n" +
        ".class_map com/example/Service$Inner b\n" +
        ".field_map com/example/Service/count c\n" +
        ".method_map com/example/Service/run (Ljava/lang/String;[I)V d\n"));
    assertEquals("com.example.Service", mapping.mapClassName("com.example.a"));
    assertEquals("com.example.Service$Inner", mapping.mapClassName("com.example.a$b"));
    assertEquals("count", mapping.mapFieldName("com.example.Service", "c"));
    assertEquals("run", mapping.mapMethodName("com.example.Service", "(java.lang.String, int[])", "d"));
  }

  @Test
  void dotfuscator() throws IOException {
    // Each original name is paired with a newname element. Only class and field lookups are
    // checked for this XML format.
    ObfuscationMapping mapping = new ObfuscationMapping(ObfuscatorType.DOTFUSCATOR, write("map.xml",
        "<dotfuscatorMap version=\"1.1\"><mapping><module><name>Shop.dll</name>" +
        "<type><name>Shop.Cart</name><newname>a</newname>" +
        "<methodlist><method><signature>void(int32)</signature><name>Add</name><newname>b</newname></method></methodlist>" +
        "<fieldlist><field><signature>int32</signature><name>total</name><newname>c</newname></field></fieldlist>" +
        "</type></module></mapping></dotfuscatorMap>"));
    assertEquals("Shop.Cart", mapping.mapClassName("a"));
    assertEquals("total", mapping.mapFieldName("Shop.Cart", "c"));
  }

  @Test
  void mcp() throws IOException {
    File zip = new File(dir, "mcp.zip");
    // Only conf/fields.csv and conf/methods.csv are written. Each has a header row followed by one
    // row that pairs a first-column name with a second-column name.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("conf/fields.csv"));
      out.write("searge,name,side,desc\nfield_70165_t,posX,2,x\n".getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
      out.putNextEntry(new ZipEntry("conf/methods.csv"));
      out.write("searge,name,side,desc\nfunc_70071_h_,onUpdate,2,u\n".getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    ObfuscationMapping mapping = new ObfuscationMapping(ObfuscatorType.MCP, zip);
    // The lookups succeed for an arbitrary owner name and an empty parameter list.
    assertEquals("posX", mapping.mapFieldName("any.Owner", "field_70165_t"));
    assertEquals("onUpdate", mapping.mapMethodName("any.Owner", "()", "func_70071_h_"));
  }

  @Test
  void allatori() throws IOException {
    // The old and new attributes give each pair. The method's old value carries its parameter list
    // without spaces, and it must still match the spaced form passed to the lookup.
    ObfuscationMapping mapping = new ObfuscationMapping(ObfuscatorType.ALLATORI, write("log.xml",
        "<amap><mapping>" +
        "<class old=\"com.example.Service\" new=\"a\">" +
        "<field old=\"count\" new=\"b\"/>" +
        "<method old=\"process(int,java.lang.String)\" new=\"c\"/>" +
        "</class></mapping></amap>"));
    assertEquals("com.example.Service", mapping.mapClassName("a"));
    assertEquals("count", mapping.mapFieldName("com.example.Service", "b"));
    assertEquals("process", mapping.mapMethodName("com.example.Service", "(int, java.lang.String)", "c"));
  }
}
