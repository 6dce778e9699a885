/*
 * Checks that split drops extra spaces, keeps spaces inside quotes, unescapes backslash-quotes and
 * keeps an empty quoted argument, and that join splits back unchanged.
 */
package com.alvero.util;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CommandLineTest {
  @Test
  void splitsQuotedArgumentsAndJoinsThemBack() {
    List<String> args = CommandLine.split(" -jar \"my app.jar\"  -Dx=\\\"y\\\" \"\"");
    assertEquals(Arrays.asList("-jar", "my app.jar", "-Dx=\"y\"", ""), args);
    assertEquals(args, CommandLine.split(CommandLine.join(args)));
  }
}
