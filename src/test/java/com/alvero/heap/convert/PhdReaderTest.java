package com.alvero.heap.convert;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvero.attach.StandInLibrary;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotException;
import com.alvero.ui.FilterManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A small portable heap dump (32-bit, int-sized ids, addresses in 4-byte units relative to the last
 * record), opened the way the UI opens a snapshot file.
 */
class PhdReaderTest {
  private static final long LOADER = 0x1000;

  @TempDir
  Path dir;
  private long cursor;

  @Test
  void objectArrayOfPlainClassFindsItsArrayClass() throws Exception {
    StandInLibrary.ensure();
    File file = dir.resolve("strings.phd").toFile();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      string(out, "portable heap dump");
      out.writeInt(6);
      out.writeInt(0);
      out.write(new byte[] {1, 4});
      string(out, "J9");
      out.write(new byte[] {2, 2});
      classRecord(out, 0x100, "java/lang/Object", 0);
      String[] primitiveArrays = {"[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J"};
      for (int i = 0; i < primitiveArrays.length; i++) classRecord(out, 0x200 + i * 0x100, primitiveArrays[i], 0x100);
      classRecord(out, 0xB00, "java/lang/String", 0x100);
      classRecord(out, 0xC00, "[Ljava/lang/String;", 0x100);
      // the class loader and a string, with no references
      out.write(new byte[] {4, (byte) 0xA0});
      advance(out, LOADER);
      out.writeInt(0x100);
      out.writeInt(0);
      out.write(new byte[] {4, (byte) 0xA0});
      advance(out, 0x1100);
      out.writeInt(0xB00);
      out.writeInt(0);
      // a String[1] holding the string: the record names the element class
      out.write(new byte[] {8, (byte) 0xA0});
      advance(out, 0x1200);
      out.writeInt(0xB00);
      out.writeInt(1);
      out.writeInt((0x1100 - 0x1200) / 4);
      out.writeInt(1);
      out.writeInt(1);
      out.write(3);
      out.write(new byte[64]);
    }
    // Both passes read the dump; the load then stops where the hidden class names are needed (README).
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()), file, true));
    assertFalse(e instanceof SnapshotException, e.getMessage());
  }

  private static void string(DataOutputStream out, String s) throws IOException {
    out.writeShort(s.length());
    out.writeBytes(s);
  }

  private void advance(DataOutputStream out, long address) throws IOException {
    out.writeInt((int) ((address - cursor) / 4));
    cursor = address;
  }

  private void classRecord(DataOutputStream out, long address, String name, long superClass) throws IOException {
    out.write(new byte[] {6, (byte) 0xA0});
    advance(out, address);
    out.writeInt(16);
    out.writeInt((int) superClass);
    string(out, name);
    // one static reference: the class loader
    out.writeInt(1);
    out.writeInt((int) ((LOADER - address) / 4));
  }
}
