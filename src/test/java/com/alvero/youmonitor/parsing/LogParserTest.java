/*
 * Feeds LogParser logs held in memory, one JSON object per line, and checks the run, events,
 * telemetry and errors it produces. log wraps a string in a LogFile whose openStream returns a new
 * stream over the same bytes on each call. Every test log starts with RUN, with the log version
 * filled in. Times in later lines are offsets from the run's startTime of 1000, so p, s or e of 20
 * means 1020.
 */
package com.alvero.youmonitor.parsing;

import com.alvero.util.InvalidDataException;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.model.ProcessEvent;
import com.alvero.youmonitor.model.RunEvent;
import com.alvero.youmonitor.repository.LogFile;
import com.alvero.youmonitor.repository.LogVersionException;
import com.alvero.youmonitor.telemetry.LogDetails;
import com.alvero.youmonitor.telemetry.TelemetryRecord;
import com.alvero.youmonitor.testing.TestCaseEvent;
import com.alvero.youmonitor.TestStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LogParserTest {
  /**
   * %d takes the log version, so the tests can build logs that are accepted or refused from the
   * same header.
   */
  static final String RUN = "{\"p\":0,\"t\":1,\"run\":{\"logVersion\":%d,\"startTime\":1000,\"process\":{\"pid\":42},\"system\":{\"machineId\":\"m1\",\"cpus\":2}}}\n";

  @NotNull
  static LogFile log(@NotNull String id, @NotNull String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // The id given here is the log id, which prefixes event ids and names the log in error
    // messages.
    return new LogFile(id + ".log", 0, bytes.length) {
      @NotNull
      @Override
      public InputStream openStream() {
        return new ByteArrayInputStream(bytes);
      }
    };
  }

  @Test
  void parsesLogIntoEvents() {
    LogParser parser = new LogParser(log("b1-1", String.format(RUN, 20170609) +
      "{\"s\":10,\"t\":1,\"id\":\"$1\",\"root\":{\"name\":\"build\"}}\n" +
      "{\"s\":20,\"t\":1,\"testCase\":{\"class\":\"a.FooTest\",\"method\":\"works\"}}\n" +
      "{\"e\":30,\"t\":1,\"error\":{\"message\":\"boom\"},\"testCase\":{\"status\":\"FAILED\"}}\n" +
      "{\"p\":35,\"t\":1,\"id\":\"$2\",\"processStart\":{\"pid\":43,\"cmd\":{\"args\":[\"java\",\"-jar\",\"t.jar\"]}}}\n" +
      "{\"p\":40,\"t\":1,\"processExit\":{\"pid\":43,\"exitCode\":3}}\n" +
      "{\"p\":50,\"t\":1,\"teleDef\":{\"uid\":\"h\",\"guid\":\"heap\",\"name\":\"Heap\"}}\n" +
      "{\"p\":60,\"t\":1,\"tele\":{\"h\":7}}\n"));
    parser.parse();

    RunEvent run = parser.getRun();
    assertNotNull(run);
    assertEquals(42, run.getPid());
    assertEquals("m1", run.systemInfo.machineId);
    // The run ends with the last line, p 60, so 1000 + 60 = 1060.
    assertEquals(1060, run.getEndTime());

    HashMap<String, LogEvent> byId = new HashMap<>();
    parser.forEachIdEvent(byId::put);
    // The local id "$1" is stored under the log id, which gives "b1-1$1".
    LogEvent root = byId.get("b1-1$1");
    assertNotNull(root, "local ids are prefixed with the log id");
    assertTrue(root.unfinished, "an event the log left open ends with the log");
    assertEquals(1060, root.getEndTime());

    TestCaseEvent test = (TestCaseEvent) parser.getEvents().stream().filter(e -> e instanceof TestCaseEvent).findFirst().orElseThrow();
    assertSame(root, test.parent);
    // s 20 and e 30 become 1020 and 1030. The e line has no id, yet it ends the test case opened
    // on the same t.
    assertEquals(1020, test.getStartTime());
    assertEquals(1030, test.getEndTime());
    assertEquals("FooTest.works", test.getTestName());
    assertEquals(TestStatus.FAILED, test.getStatus());
    assertEquals("boom", test.error.message);

    ProcessEvent process = (ProcessEvent) byId.get("b1-1$2");
    assertEquals(3, process.exitCode);
    // processExit at 40 closes the process with pid 43, giving an end of 1040 and exit code 3.
    assertEquals(1040, process.getEndTime());
    // The title joins the command's args with single spaces.
    assertEquals("java -jar t.jar", process.getTitle());
    assertSame(run, parser.getOwner(test), "events of a thread not started in the log belong to the run");
    assertTrue(parser.getByteCount() > 0);
  }

  @Test
  void metricDefinedAgainKeepsItsColumn() {
    LogParser parser = new LogParser(log("b1-2", String.format(RUN, 20170609) +
      "{\"p\":50,\"t\":1,\"teleDef\":{\"uid\":\"h\",\"guid\":\"heap\",\"name\":\"Heap\"}}\n" +
      "{\"p\":51,\"t\":1,\"teleDef\":{\"uid\":\"c\",\"guid\":\"cpu\",\"name\":\"CPU\"}}\n" +
      "{\"p\":52,\"t\":1,\"teleDef\":{\"uid\":\"h\",\"guid\":\"heap\",\"name\":\"Heap\"}}\n" +
      "{\"p\":60,\"t\":1,\"tele\":{\"h\":7,\"c\":3}}\n"));
    parser.parse();

    LogDetails details = LogDetails.create(parser.getTelemetry(), 1000, 2);
    TelemetryRecord record = details.getRecord(0);
    // Redefining h with the same guid must not give heap another column. The single tele line's 7
    // and 3 are still found under heap and cpu.
    assertEquals(7, record.getColumnValue(details.findMetric("heap").column));
    assertEquals(3, record.getColumnValue(details.findMetric("cpu").column));
  }

  @Test
  void refusesLogOfOtherVersion() {
    // 20170609 is accepted, 20170407 counts as too old, and 20170610 already counts as newer. Each
    // case has its own message.
    LogVersionException old = assertThrows(LogVersionException.class, () -> new LogParser(log("old", String.format(RUN, 20170407))).parse());
    assertEquals("log version is too old 20170407", old.getMessage());
    LogVersionException newer = assertThrows(LogVersionException.class, () -> new LogParser(log("new", String.format(RUN, 20170610))).parse());
    assertEquals("newer log version 20170610", newer.getMessage());
  }

  @Test
  void reportsBrokenLineUnlessItIsTheLast() {
    // a line still being written is the last one and is ignored
    new LogParser(log("cut", String.format(RUN, 20170609) + "{\"s\":10,\"t\":1,\"root\":{\"na")).parse();

    InvalidDataException e = assertThrows(InvalidDataException.class, () -> new LogParser(log("bad",
      String.format(RUN, 20170609) + "{\"s\":10,\"t\":1,\"nosuchtype\":{}}\n")).parse());
    assertEquals("bad is not a valid log. Error at line 2", e.getMessage());
  }
}
