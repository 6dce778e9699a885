/*
 * Lists processes and attaches a CPU-time sample to each. A subclass supplies the base
 * pid-to-process map through buildProcessMap. listProcesses then merges in processes whose attach
 * markers carry a positive agent port. It fills CPU time, a sample timestamp and the CPU count,
 * either natively per process or from one run of the ps tool, as chosen by a static config flag.
 * parseCpuTimeNs turns ps cputime text into nanoseconds and returns -1 for anything it cannot
 * read.
 */
package com.alvero.attach;

import com.alvero.AppConfig;
import com.alvero.Natives;
import com.alvero.util.AttachMarker;
import com.alvero.util.HostProcess;
import com.alvero.util.StringUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProcessCpuSampler {

  /** if true, always use command line tool 'ps' to request times */
  private static final boolean usePs = AppConfig.PREFER_PS;
  boolean listUnavailable;
  boolean timesUnavailable;

  public boolean isListUnavailable() {
    return listUnavailable;
  }

  public boolean isTimesUnavailable() {
    return timesUnavailable;
  }

  @NotNull
  protected abstract HashMap<Integer, ProcessInfo2> buildProcessMap(@Nullable ArrayList<String> problems);

  @NotNull
  public final List<ProcessInfo2> listProcesses(@Nullable ArrayList<String> problems) {
    HashMap<Integer, ProcessInfo2> map = buildProcessMap(problems);
    AttachMarker[] attachMarkers = AttachMarker.readMarkers(1);

    if (attachMarkers == null) {
      this.listUnavailable = true;
    } else {
      for ( AttachMarker attachMarker : attachMarkers ) {
        // Markers with a port of zero or less are ignored, so they neither add a process nor
        // change one.
        if ( attachMarker.port > 0 ) {
          int pid = attachMarker.pid;

          ProcessInfo2 pi = map.get(pid);
          
          if (pi == null) {
            // A process known only from its marker gets a session with an empty command line.
            pi = new ProcessInfo2(pid, new ProcessInfo(pid, ""));

            map.put(pid, pi);
          }

          pi.setAgentPort(attachMarker.port);
        }
      }
    }

    // get CPU times
    ArrayList<ProcessInfo2> res = new ArrayList<>(map.values());

    if ( usePs ) {
      fillCpuTimesFromPs(res);
    } else {
      fillCpuTimesNative(res);
    }

    return res;
  }

  private void fillCpuTimesNative(@NotNull Collection<ProcessInfo2> processes) {
    int cpuCount = getCpuCount();

    for(ProcessInfo2 pi : processes) {
      // The CPU time and the timestamp are read per process, so each entry carries its own sample
      // time.
      pi.setCpuTimeNs(Natives.getOtherProcessCpuTimeNs(pi.pid));
      pi.setTimeNs(Natives.getTimeNsForTracing());
      pi.setCpuCount(cpuCount);
    }
  }

  private void fillCpuTimesFromPs(@NotNull Collection<ProcessInfo2> processes) {
    HostProcess.HostProcessResult r = new HostProcess("ps", "-Ao", "pid,cputime").run();

    // One timestamp, taken after ps finishes, is shared by every process because all times come
    // from that single snapshot.
    long nanosWhenPsRun = Natives.getTimeNsForTracing();

    HashMap<Integer, Long> map = new HashMap<>();

    for (String line : r.outputLines) {
      StringTokenizer st = new StringTokenizer(line.trim(), " \t", false);
      if (!st.hasMoreElements()) {
        continue;
      }

      String part = st.nextToken();
      Integer pid = StringUtils.parseInteger(part);

      if (pid == null) {
        continue;
      }

      if (!st.hasMoreElements()) {
        continue;
      }

      part = st.nextToken();
      long time = parseCpuTimeNs(part);

      if (time >= 0) {
        map.put(pid, time);
      }
    }

    int cpuCount = getCpuCount();
    for (ProcessInfo2 pi : processes) {
      // Processes missing from the ps output, or whose time failed to parse, keep their earlier
      // values, so cpuTimeNs stays -1 unless it was set before.
      Long time = map.get(pi.pid);

      if (time != null) {
        pi.setCpuTimeNs(time);
        pi.setTimeNs(nanosWhenPsRun);
        pi.setCpuCount(cpuCount);
      }
    }
  }

  static int getCpuCount() {
    try {
      // The result is clamped to at least 1, and any failure reading the MXBean also yields 1.
      return Math.max(ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors(), 1);
    } catch(Throwable e) {
      return 1;
    }
  }

  /**
   * Accepts [days-][[hours:]minutes:]seconds[.fraction] with a fraction of 1 to 3 digits. For
   * example, "1-02:03:04.5" gives days 1, 500 ms, seconds 4, hours 2 and minutes 3, which is
   * 93784500 ms or 93784500000000 ns.
   */
  public static long parseCpuTimeNs(@NotNull String s) {
    try {
      String t = s;

      int days = 0;
      int hours = 0;
      int minutes = 0;
      int seconds = 0;
      int millis = 0;

      int dash = t.indexOf('-');

      if (dash == -1) {
        days = 0;
      } else {
        days = Integer.parseInt(t.substring(0, dash));

        t = t.substring(dash + 1);
      }

      int dot = t.indexOf('.');

      if (dot == -1) {
        millis = 0;
      } else {
        s = t.substring(dot + 1);

        int mult;

        // The fraction's length sets its scale to milliseconds: "5" is 500 ms, "05" is 50 ms and
        // "005" is 5 ms, while four or more digits reject the value.
        switch (s.length()) {
          case 3:
            mult = 1;
            break;
          case 2:
            mult = 10;
            break;
          case 1:
            mult = 100;
            break;
          default:
            return -1;
        }

        millis = Integer.parseInt(s) * mult;
        t = t.substring(0, dot);
      }
      String buf;

      int colon = t.lastIndexOf(':');

      if (colon == -1) {
        seconds = Integer.parseInt(t);
        buf = "";
      } else {
        seconds = Integer.parseInt(t.substring(colon + 1));
        buf = t.substring(0, colon);
      }

      colon = buf.lastIndexOf(':');

      if (colon == -1) {
        hours = 0;
      } else {
        hours = Integer.parseInt(buf.substring(0, colon));
        buf = buf.substring(colon + 1);
      }

      if (buf.isEmpty()) {
        if (colon != -1) {
          return -1;
        }
        minutes = 0;
      } else {
        minutes = Integer.parseInt(buf);
      }

      if (millis < 0 ||
              seconds < 0 ||
              minutes < 0 ||
              hours < 0 ||
              days < 0) {
        return -1;
      }
      // Long arithmetic from the first multiply onward keeps the sum from overflowing int, even
      // for large day counts.
      return ((((days * 24L + hours) * 60L + minutes) * 60L + seconds) * 1000L + millis) * 1000000L;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

}
