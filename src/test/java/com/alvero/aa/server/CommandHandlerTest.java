/*
 * Feeds CommandHandler.serve a JSON request from memory, parses the JSON object it writes, and
 * reads that object's "out" member. The cases cover host properties, listing running JVMs,
 * attaching to a process that has ended, and an unknown command.
 */
package com.alvero.aa.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvero.attach.StandInLibrary;
import com.alvero.attach.TargetJvm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandHandlerTest {
  @BeforeAll
  static void setUp() throws Exception {
    StandInLibrary.ensure();
  }

  /**
   * Each call uses a new CommandHandler on a single request. The whole reply must parse as one
   * JSON object.
   */
  private static JsonElement reply(String request) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new CommandHandler().serve(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out);
    JsonObject envelope = JsonParser.parseString(out.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    return envelope.get("out");
  }

  @Test
  void hostInfoIsTheSystemProperties() throws Exception {
    JsonObject info = reply("{\"cmd\":\"getHostInfo\"}").getAsJsonObject();
    assertEquals(System.getProperty("java.version"), info.get("java.version").getAsString());
  }

  @Test
  void vmInfosListRunningJvms(@TempDir File home) throws Exception {
    try (TargetJvm target = new TargetJvm(home)) {
      JsonArray vms = reply("{\"cmd\":\"getVmInfos\"}").getAsJsonArray();
      JsonObject found = null;
      for (JsonElement vm : vms) {
        // Every entry is checked. If the same pid appeared twice, the last match would be kept.
        if (vm.getAsJsonObject().get("pid").getAsInt() == target.pid) found = vm.getAsJsonObject();
      }
      assertTrue(found != null, "the target JVM is not listed: " + vms);
      assertTrue(found.getAsJsonObject("session").get("cmd").getAsString().contains(TargetJvm.Main.class.getName()));
    }
  }

  @Test
  void attachToEndedProcessReportsTheFailure(@TempDir File home) throws Exception {
    TargetJvm target = new TargetJvm(home);
    // Closing the target before the request means its pid names a process that has already ended.
    target.close();
    JsonObject result = reply("{\"cmd\":\"attachToVm\",\"params\":{\"pid\":" + target.pid + "}}").getAsJsonObject();
    // The attach fails with result code 36, and no agent port is reported, so port is 0.
    assertEquals(36, result.get("result").getAsInt());
    assertEquals(0, result.get("port").getAsInt());
  }

  @Test
  void unknownCommandThrowsAndAnswersNothing() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Exception e = assertThrows(Exception.class, () -> new CommandHandler().serve(
      new ByteArrayInputStream("{\"cmd\":\"shutdown\"}".getBytes(StandardCharsets.UTF_8)), out));
    assertEquals("Unknown command: shutdown", e.getMessage());
    // serve throws before writing anything, so the stream stays empty.
    assertEquals(0, out.size());
  }
}
