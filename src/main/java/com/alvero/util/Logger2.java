package com.alvero.util;

import com.alvero.AppConfig;
import com.alvero.agent.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The application log: one Log with any number of sinks, each taking every formatted line. Nothing
 * is written before the first sink is added.
 */
public final class Logger2 {
  private Logger2() {
  }

  public interface LogSink {
    void write(@NotNull String text);
  }

  public static final class Log {
    private static final Log instance = new Log();

    private final List<LogSink> sinks = new CopyOnWriteArrayList<>();

    private Log() {
    }

    @NotNull
    public static Log getInstance() {
      return instance;
    }

    public void addSink(@NotNull LogSink sink) {
      sinks.add(sink);
    }

    public static void info(@NotNull String message) {
      instance.write("INFO", message, null);
    }

    public static void warn(@NotNull String message) {
      instance.write("WARN", message, null);
    }

    public static void warn(@NotNull String message, @Nullable Throwable t) {
      instance.write("WARN", message, t);
    }

    public static void error(@NotNull String message) {
      instance.write("ERROR", message, null);
    }

    public static void error(@NotNull Throwable t) {
      instance.write("ERROR", t.toString(), t);
    }

    public static void error(@NotNull String message, @Nullable Throwable t) {
      instance.write("ERROR", message, t);
    }

    private void write(@NotNull String level, @NotNull String message, @Nullable Throwable t) {
      if (sinks.isEmpty()) return;
      StringBuilder sb = new StringBuilder(128);
      sb.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())).append("] ");
      sb.append('[').append(Thread.currentThread().getName()).append("] ");
      sb.append(level).append(' ').append(message).append(AppConfig.LINE_SEPARATOR);
      if (t != null) {
        sb.append(Diagnostics.getStackTrace(t));
      }
      String text = sb.toString();
      for (LogSink sink : sinks) {
        sink.write(text);
      }
    }
  }

  public static final class Diagnostics {
    private Diagnostics() {
    }

    @NotNull
    public static String getStackTrace(@NotNull Throwable t) {
      StringWriter sw = new StringWriter();
      try (PrintWriter pw = new PrintWriter(sw)) {
        t.printStackTrace(pw);
      }
      return sw.toString();
    }

    /**
     * One line per throwable in the cause chain, e.g. "java.io.IOException: x; caused by: ...".
     */
    @NotNull
    public static String describe(@NotNull Throwable t) {
      StringBuilder sb = new StringBuilder(t.toString());
      for (Throwable cause = t.getCause(); cause != null && cause != t; t = cause, cause = cause.getCause()) {
        sb.append("; caused by: ").append(cause);
      }
      return sb.toString();
    }

    /**
     * Appends "\tat frame" lines, leaving out the first skip frames.
     */
    public static void appendStackTrace(@NotNull StringBuilder sb, @NotNull StackTraceElement[] stackTrace, int skip) {
      for (int i = skip; i < stackTrace.length; i++) {
        sb.append("\tat ").append(stackTrace[i]).append('\n');
      }
    }

    /**
     * The version, runtime and OS lines that head a problem report.
     */
    @NotNull
    public static String getReportHeader() {
      return "Version: " + Version.getVersionName() + "\n" +
             "Java: " + Settings.JAVA_VERSION.getValue("") + " " + Settings.VM_VENDOR.getValue("") + " (" + AppConfig.JAVA_HOME_DIR + ")\n" +
             "OS: " + Settings.OS.describe() + "\n";
    }
  }

  /**
   * Appends to a file, creating its directory; a sink whose file cannot be opened writes nothing.
   */
  private static class FileLogSink implements LogSink {
    @Nullable private final Writer writer;

    FileLogSink(@NotNull File file) {
      Writer w = null;
      try {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) FileUtils.createDirectories(dir);
        w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
      } catch (IOException e) {
        System.err.println("Cannot open log file " + file + ": " + e);
      }
      writer = w;
    }

    @Override
    public synchronized void write(@NotNull String text) {
      if (writer == null) return;
      try {
        writer.write(text);
        writer.flush();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * The log file log/ui.log under the data directory.
   */
  public static final class DefaultLogSink extends FileLogSink {
    @NotNull public static final File LOG_FILE = new File(new File(AppConfig.DATA_DIR, "log"), "ui.log");

    public DefaultLogSink() {
      super(LOG_FILE);
    }
  }

  /**
   * A second copy of the log, in the file named by the yk.secondary.log setting.
   */
  public static final class SecondaryLogSink extends FileLogSink {
    public SecondaryLogSink() {
      super(new File(Settings.getString(Settings.SECONDARY_LOG_PROPERTY, "")));
    }
  }

  public static final class ConsoleLogSink implements LogSink {
    @NotNull private final PrintStream out = System.out;

    @Override
    public void write(@NotNull String text) {
      out.print(text);
      out.flush();
    }
  }
}
