/*
 * Runs the console integration wizard against the real System.in and System.out. TypedLines feeds
 * scripted answers one line per read, and the printed output is captured. The test then checks the
 * step counter, the success message and the startup script written beside a stub Tomcat
 * startup.sh. Both streams are restored in a finally block, so later tests see the real console.
 */
package com.alvero.serverconfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The console integration wizard, answered line by line as a user would type.
 */
class ConsoleIntegrationTest {
  @TempDir
  Path home;

  /**
   * Gives one line per read, as a terminal does.
   */
  private static final class TypedLines extends InputStream {
    private final ArrayDeque<String> lines;

    TypedLines(List<String> lines) {
      this.lines = new ArrayDeque<>(lines);
    }

    /**
     * A reader that reads byte by byte fails here at once.
     */
    @Override
    public int read() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] b, int off, int len) {
      // Each call hands out one whole line plus its newline without looking at len, so every line
      // must fit the caller's buffer. An empty queue gives -1, end of input.
      String line = lines.poll();
      if (line == null) return -1;
      byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
      System.arraycopy(bytes, 0, b, off, bytes.length);
      return bytes.length;
    }
  }

  @Test
  void tomcatScriptWithTheOptionsAnswered() throws Exception {
    File script = home.resolve("tomcat/bin/startup.sh").toFile();
    script.getParentFile().mkdirs();
    Files.writeString(script.toPath(), "#!/bin/sh\nexec \"$PRGDIR\"/\"$EXECUTABLE\" start \"$@\"\n");

    ArrayDeque<String> answers = new ArrayDeque<>();
    answers.add("6");                                   // Tomcat
    // The 64-bit answer is queued only when SetupSupport.isSupported(), and every later answer
    // shifts with it.
    if (SetupSupport.isSupported()) answers.add("2");   // 64-bit JVM
    answers.add(script.getPath());
    answers.addAll(List.of("1", "2", "2", "1"));        // probes on, stack telemetry off, exceptions off, delay on
    answers.add("");                                    // no additional options
    answers.add("10100-10110");                         // port range
    answers.add("1");                                   // listen on localhost

    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      System.setIn(new TypedLines(List.copyOf(answers)));
      System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
      IntegrationWizard.runInteractiveIntegration();
    } finally {
      System.setIn(in);
      System.setOut(out);
    }

    String console = printed.toString(StandardCharsets.UTF_8);
    assertTrue(console.contains("Startup options configuration: step 7 of 7"), console);
    assertTrue(console.contains("Startup script to be used for profiling has been successfully created"), console);
    String written = Files.readString(home.resolve("tomcat/bin/startup_with_yjp.sh"));
    // The answers show up in the agent string: 2 and 2 turn stack telemetry and exceptions off,
    // and 1 adds delay=10000. The range and localhost become port= and listen=, and the session
    // name comes from the server.
    assertTrue(written.contains("=disablestacktelemetry,exceptions=disable,delay=10000,port=10100-10110,listen=localhost,sessionname=Tomcat"), written);
  }
}
