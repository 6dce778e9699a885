package com.alvero.youmonitor.testing;

import com.alvero.heap.stats.ClassNames;
import com.alvero.youmonitor.HasStatus;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.TestStatus;
import com.alvero.youmonitor.attributes.Attributes;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A test case (a test method) and how it ended.
 */
public class TestCaseEvent extends LogEvent implements HasStatus {
  public TestCaseEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public String getTestName() {
    String name = attributes.getOptionalString("name");
    if (name != null) {
      return name;
    }
    String className = attributes.getStringOrDefault("class", "");
    String methodName = attributes.getStringOrDefault("method", "");
    return className.isEmpty() ? methodName : ClassNames.getShortName(className) + "." + methodName;
  }

  /**
   * From the status attribute, such as "PASSED" or "STATUS_SKIP"; without one, a test that ended
   * with an error or failure failed.
   */
  @NotNull
  @Override
  public TestStatus getStatus() {
    String status = attributes.getStringOrDefault("status", "").toUpperCase(Locale.ROOT);
    if (status.contains("SKIP")) {
      return TestStatus.SKIPPED;
    }
    if (status.contains("FAIL") || error != null || failure != null) {
      return TestStatus.FAILED;
    }
    return TestStatus.PASSED;
  }
}
