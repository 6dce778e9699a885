package com.alvero;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * One reusable buffer of each kind per thread. The builders come back empty; a caller must be done
 * with one before it calls code that asks for the same kind again.
 */
public final class ThreadLocalBuffers {
  private static final ThreadLocal<StringBuilder> stringBuilder = ThreadLocal.withInitial(() -> new StringBuilder(256));
  private static final ThreadLocal<StringBuffer> stringBuffer = ThreadLocal.withInitial(() -> new StringBuffer(256));
  private static final ThreadLocal<Date> date = ThreadLocal.withInitial(Date::new);

  private ThreadLocalBuffers() {
  }

  @NotNull
  public static StringBuilder getThreadStringBuilder() {
    StringBuilder sb = stringBuilder.get();
    sb.setLength(0);
    return sb;
  }

  @NotNull
  public static StringBuffer getThreadStringBuffer() {
    StringBuffer sb = stringBuffer.get();
    sb.setLength(0);
    return sb;
  }

  @NotNull
  public static Date getThreadDate() {
    return date.get();
  }
}
