package com.alvero;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class path of this test run, for the tests that start the program in a JVM of its own; it
 * also holds what a launcher keeps in a class loader of its own.
 */
public final class TestClassPath {
  private TestClassPath() {
  }

  public static String get() {
    StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader instanceof URLClassLoader) {
      for (URL url : ((URLClassLoader) loader).getURLs()) {
        sb.append(File.pathSeparator).append(url.getPath());
      }
    }
    return sb.toString();
  }
}
