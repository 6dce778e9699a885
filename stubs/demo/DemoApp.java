/*
 * Stand-in for the demo application that the profiler ships in <installation>/samples/demo and
 * that "Profile demo" on the Welcome tab starts (com.alvero.ui.WelcomePanel.startDemo, with
 * "-cp . DemoApp" in that directory, under -agentpath:libyoumonitor.so=...,port=N). It gives the
 * profiler something to see: worker threads that keep the CPU busy, allocate, contend on one lock
 * and read a file (the Java runtime's release file) over and over. It runs until it is stopped.
 *
 *   java -cp target/samples/demo/classes DemoApp
 */

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DemoApp {
  private static final Object lock = new Object();
  private static final List<int[]> kept = new ArrayList<>();

  public static void main(String[] args) {
    for (int i = 0; i < 3; i++) {
      new Thread(DemoApp::work, "Demo worker " + (i + 1)).start();
    }
    new Thread(DemoApp::readFiles, "Demo file reader").start();
  }

  /** Computes, allocates, and now and then takes the shared lock and holds it a while. */
  private static void work() {
    long sum = 0;
    for (int round = 0; ; round++) {
      int[] data = new int[1000 + round % 5000];
      for (int i = 0; i < data.length; i++) {
        data[i] = (int) (sum += i * 31L + round);
      }
      synchronized (lock) {
        kept.add(data);
        if (kept.size() > 2000) kept.subList(0, 1000).clear();
        if (round % 500 == 0) pause(5);
      }
    }
  }

  private static void readFiles() {
    Path file = Path.of(System.getProperty("java.home"), "release");
    byte[] buffer = new byte[4096];
    while (true) {
      try (InputStream in = Files.newInputStream(file)) {
        while (in.read(buffer) != -1) {
          // read through
        }
      }
      catch (IOException e) {
        System.err.println("Demo: cannot read " + file + ": " + e);
      }
      pause(200);
    }
  }

  private static void pause(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException ignored) {
    }
  }
}
