package com.alvero.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings are JVM system properties (-Dyk.xxx=...). A value that is absent or does not parse
 * gives the caller's default.
 */
public final class Settings {
  @NotNull public static final String INTERNAL_MODE_PROPERTY = "yk.internal";
  @NotNull public static final String SECONDARY_LOG_PROPERTY = "yk.secondary.log";

  /**
   * A named system property. The same names describe the profiled JVM when a snapshot database
   * looks them up among the properties it recorded.
   */
  public static final class Property {
    @NotNull private final String name;
    @NotNull private final String[] details;

    Property(@NotNull String name, @NotNull String... details) {
      this.name = name;
      this.details = details;
    }

    @NotNull
    public String getName() {
      return name;
    }

    @Nullable
    public String value() {
      return getProperty(name);
    }

    @NotNull
    public String getValue(@NotNull String defaultValue) {
      return getString(name, defaultValue);
    }

    /**
     * The value followed by the values of the detail properties, e.g. "Linux 5.15 amd64" for OS.
     */
    @NotNull
    public String describe() {
      StringBuilder sb = new StringBuilder(getValue(""));
      for (String detail : details) {
        String value = getProperty(detail);
        if (value != null && !value.isEmpty()) {
          if (sb.length() > 0) sb.append(' ');
          sb.append(value);
        }
      }
      return sb.toString();
    }

    @Override
    public String toString() {
      return name;
    }
  }

  @NotNull public static final Property JAVA_VERSION = new Property("java.version");
  @NotNull public static final Property JAVA_VENDOR = new Property("java.vendor");
  @NotNull public static final Property VM_NAME = new Property("java.vm.name");
  @NotNull public static final Property VM_VERSION = new Property("java.vm.version");
  @NotNull public static final Property VM_VENDOR = new Property("java.vm.vendor");
  @NotNull public static final Property VM_INFO = new Property("java.vm.info");
  @NotNull public static final Property OS_NAME = new Property("os.name");
  @NotNull public static final Property OS_VERSION = new Property("os.version");
  @NotNull public static final Property OS_ARCH = new Property("os.arch");
  @NotNull public static final Property OS = new Property("os.name", "os.version", "os.arch");
  @NotNull public static final Property USER_NAME = new Property("user.name");
  @NotNull public static final Property TEMP_DIR = new Property("java.io.tmpdir");
  /** the pointer width of the JVM, "32" or "64" */
  @NotNull public static final Property OOPS_PROPERTY = new Property("sun.arch.data.model");
  /** the runtime whose attach API lists the running JVMs */
  @NotNull public static final Property attachJarPath = new Property("java.home");
  /** where System.loadLibrary looks for the attach library */
  @NotNull public static final Property ATTACH_LIBRARY_DIR = new Property("java.library.path");

  private Settings() {
  }

  @Nullable
  public static String getProperty(@NotNull String name) {
    return System.getProperty(name);
  }

  @NotNull
  public static String getString(@NotNull String name, @NotNull String defaultValue) {
    String value = System.getProperty(name);
    return value != null ? value : defaultValue;
  }

  /**
   * "true" in any case is true, any other text is false.
   */
  public static boolean getBoolean(@NotNull String name, boolean defaultValue) {
    String value = System.getProperty(name);
    if (value == null || value.trim().isEmpty()) return defaultValue;
    return Boolean.parseBoolean(value.trim());
  }

  public static int getInt(@NotNull String name, int defaultValue) {
    String value = System.getProperty(name);
    if (value == null) return defaultValue;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static long getLong(@NotNull String name, long defaultValue) {
    String value = System.getProperty(name);
    if (value == null) return defaultValue;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * The names of all system properties that start with prefix.
   */
  @NotNull
  public static List<String> namesWithPrefix(@NotNull String prefix) {
    List<String> result = new ArrayList<>();
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith(prefix)) result.add(name);
    }
    return result;
  }

  public static boolean isInternalMode() {
    return getBoolean(INTERNAL_MODE_PROPERTY, false);
  }

  public static boolean isSecondaryLogEnabled() {
    return !getString(SECONDARY_LOG_PROPERTY, "").isEmpty();
  }
}
