/*
 * Reads telemetry counter entries from the snapshot database, builds one Probe per distinct name
 * and type, and groups the charts those probes produce. loadCounters parses each numbered entry
 * and reuses the probe for a repeated name and type, so all its fields land on one object; it also
 * moves the GC Pause call probe into the basic telemetry probe. The constructor has every probe
 * append its ChartSection objects to one list, groups them by owner name, then sorts the groups
 * and their members with compareCounters.
 */
package com.alvero.charts;

import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.util.CollectionUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

final class CounterSet {
  @NotNull
  private final ArrayList<TelemetryGroup> counters;

  public CounterSet(@NotNull SessionComponent session,
                    @NotNull SnapshotDatabase profileDb,
                    @NotNull TimelineController<ThreadSnapshot> posController) {
    counters = new ArrayList<>();

    ArrayList<Probe> counterList = loadCounters(session, profileDb);

    ArrayList<ChartSection> chartList = new ArrayList<>();
    for (Probe probe : counterList)
      probe.addSeries(posController,chartList);

    // The map finds a group by owner name, while the counters list keeps groups in first-seen
    // order until the sort; sections from different probes with equal owner names share one group.
    HashMap<String, TelemetryGroup> groupMap = new HashMap<>();
    for (ChartSection chart : chartList) {
      String ownerName = chart.getOwnerName();
      TelemetryGroup group = groupMap.get(ownerName);
      if (group == null) {
        group = new TelemetryGroup(ownerName);
        groupMap.put(ownerName, group);
        counters.add(group);
      }
      group.members.add(chart);
    }

    counters.sort(this::compareCounters);
    for (TelemetryGroup group : counters)
      group.members.sort(this::compareCounters);
  }

  @NotNull
  public ArrayList<TelemetryGroup> getCounters() {
    return counters;
  }

  public static boolean hasCounters(@NotNull SnapshotDatabase profileDb) {
    return getCounterCount(profileDb) >= 1;
  }

  private static int getCounterCount(@NotNull SnapshotDatabase profileDb) {
    // 0 is the fallback given to parseInt; with a count of 0, hasCounters is false and
    // loadCounters reads no entries.
    return StringUtils.parseInt(profileDb.getStringForName("tele.counter.count"), 0);
  }

  static ArrayList<Probe> loadCounters(
      @NotNull SessionComponent session,
      @NotNull SnapshotDatabase profileDb) {
    ArrayList<Probe> counterList = new ArrayList<>();

    HashMap<String, Probe> intermap = new HashMap<>();

    BasicTelemetryCounter basicTelemetry = new BasicTelemetryCounter(session, profileDb);
    String gcPauseKey = null;

    int count = getCounterCount(profileDb);
    // Ids run from 1 to count inclusive; an absent id is skipped, and n is the index later given
    // to setCounter.
    for (int n = 1; n <= count ; n++) {
      String value = profileDb.getStringForName("tele.counter.id." + n);
      if (value == null)
        continue;

      // the entry holds "name=", "type=" and "field=" parts, each followed by one separator character
      int namei = value.indexOf("name=");
      int typei = value.indexOf("type=");
      // Parts must come in the order name, type, field; for
      // name=Sockets;type=read;field=bytes_sum; the slices give Sockets, read and bytes_sum.
      String name = value.substring(namei + 5, typei - 1);
      int fieldi = value.indexOf("field=");
      String type = value.substring(typei + 5, fieldi - 1);
      String field = value.substring(fieldi + 6, value.length() - 1);
      // Name and type are joined as the cache key, so entries that differ only in field share one
      // probe.
      String key = name + type;
      Probe probe = intermap.get(key);
      if (probe == null) {
        switch(type) {
          case "absolute_value" :
            probe = new AbsoluteValueCounter(session, profileDb, name);
            break;
          case BasicTelemetryCounter.TYPE_NAME :
            probe = basicTelemetry;
            break;
          case WriteCounter.TYPE_NAME :
            probe = new WriteCounter(session, profileDb, name);
            break;
          case ReadCounter.TYPE_NAME :
            probe = new ReadCounter(session, profileDb, name);
            break;
          case "call" :
            probe = new CallProbe(session, profileDb, name);
            // A call probe named GC Pause has its key recorded so it can be moved into the basic
            // telemetry probe.
            if (name.equals(Constants.COUNTER_NAME))
              gcPauseKey = key;
            break;
          case "call_mks" :
            // Under call_mks the GC Pause counter is still built as a CallProbe, which the cast
            // below depends on.
            if (name.equals(Constants.COUNTER_NAME)) {
              gcPauseKey = key;
              probe = new CallProbe(session, profileDb, name);
            } else
              probe = new CallMksProbe(session, profileDb, name);
            break;
          case DisposableResourceCounter.TYPE_NAME :
            probe = new DisposableResourceCounter(session, profileDb, name);
            break;
          default :
            // An unknown type skips the entry before caching, so none of its fields is applied.
            continue;
        }
        intermap.put(key, probe);
      }

      probe.setCounter(field, n);
    }

    // No key built from name and type is null, so removing with a null key returns null and leaves
    // gcPause null; a found probe is left out of the returned list.
    Probe gcPauseProbe = intermap.remove(gcPauseKey);
    basicTelemetry.gcPause = (CallProbe) gcPauseProbe;
    CollectionUtils.addAll(counterList, intermap.values());
    // The basic probe is returned even when no basic_telemetry entry existed.
    if (!counterList.contains(basicTelemetry))
      counterList.add(basicTelemetry);

    counterList.sort(Comparator.comparing(item -> item.myName));
    return counterList;
  }

  public int compareCounters(@NotNull ChartGroup a, @NotNull ChartGroup b) {
    // Orders by sort rank first, then by title ignoring case.
    if (!a.getClass().equals(b.getClass())) throw new UnexpectedTypeException(a, b);
    int ac = a.getSortRank();
    int bc = b.getSortRank();
    return ac != bc ? MathUtil.compare(ac, bc) : a.getTitle().compareToIgnoreCase(b.getTitle());
  }

  public static final class Constants {
    public static final String COUNTER_NAME = "GC Pause";
  }
}
