/*
 * Supplies the basic runtime charts: CPU, threads, heap, loaded classes, up to two garbage
 * collectors, and optional GC pause, object allocation and exception charts.
 * CounterSet.loadCounters creates one instance per pass, sends every basic_telemetry entry to
 * setCounter, and assigns gcPause from the GC Pause call probe it removes from the general list.
 * addSeries then turns that state into ChartSection objects. The load helper reruns that whole
 * pass only to return this probe.
 */
package com.alvero.charts;

import com.alvero.ak.telemetry.ClassLoadingChart;
import com.alvero.ak.telemetry.CpuTelemetrySeries;
import com.alvero.ak.telemetry.GcCollectorChart;
import com.alvero.ak.telemetry.HeapMemoryView;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AllPoolsDescriptor;
import com.alvero.snapshot2.PoolDescriptor;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic telemetry counters; never reported as empty.
 */
public final class BasicTelemetryCounter extends Probe {
  static final String BASIC_NAME = "Basic Telemetry";
  /**
   * Type value in a counter entry that makes loadCounters send the entry to the shared basic
   * instance.
   */
  static final String TYPE_NAME = "basic_telemetry";
  @Nullable
  public Counter objectsCreated;
  @Nullable
  public Counter exceptionsThrown;
  /**
   * Set by loadCounters rather than setCounter; stays null when no GC Pause call probe exists, and
   * then no pause chart is added.
   */
  @Nullable
  CallProbe gcPause;

  BasicTelemetryCounter(@NotNull SessionComponent session,
                        @NotNull SnapshotDatabase profileDb) {
    super(session, profileDb, BASIC_NAME);
  }

  /**
   * Returns false unconditionally, so this group counts as non-empty even with no counter fields
   * set.
   */
  @Override
  public boolean isEmpty() {
    return false;
  }

  /**
   * Only two field names are recognised and any other is ignored; a repeated name replaces the
   * earlier Counter with one for the later index.
   */
  @Override
  final void setCounter(@NotNull String name, int index) {
    if ("total_objects_created".equals(name)) {
      objectsCreated = new Counter(index);
    } else if ("total_exceptions_thrown".equals(name)) {
      exceptionsThrown = new Counter(index);
    }
  }

  @Override
  void addSeries(@NotNull TimelineController<ThreadSnapshot> posController,
                 @NotNull ArrayList<ChartSection> list) {
    // The index is pre-incremented for each section, so CPU Usage gets 1, Thread Count 2, Heap
    // Memory 3 and Loaded Classes 4; skipped sections never use up a number.
    int index = 0;
    list.add(new ChartSection(session, posController, this, ++index, "CPU Usage", ChartScale.PERCENT, CpuTelemetrySeries.createCpuSeries(myDb)));
    list.add(new ChartSection(session, posController, this, ++index, "Thread Count", ChartScale.ABSOLUTE, CpuTelemetrySeries.createThreadSeries(myDb)));
    HashMap<PoolDescriptor, Color> graphMap = new HashMap<>();
    // buildBreakdown fills graphMap, and createSeries then reads the same map, so this call must
    // come first.
    AllPoolsDescriptor pools = HeapMemoryView.buildBreakdown(myDb, graphMap);
    list.add(new ChartSection(session, posController, this, ++index, "Heap Memory", ChartScale.BYTE, HeapMemoryView.createSeries(myDb, pools, graphMap)));
    list.add(new ChartSection(session, posController, this, ++index, "Loaded Classes", ChartScale.ABSOLUTE, ClassLoadingChart.createSeries(myDb)));
    // Collectors 1 and 2 are probed, and one with a null name is skipped; collector 1 builds its
    // series with argument 7 and collector 2 with 8, so if only collector 2 exists its chart still
    // gets number 5.
    for (int collector = 1; collector <= 2; collector++) {
      String name = GcCollectorChart.getCollectorName(myDb, collector);
      if (name != null)
        list.add(new ChartSection(session, posController, this, ++index, "GC: " + name, ChartScale.ABSOLUTE_PER_SEC, Collections.singletonList(GcCollectorChart.buildSeries(myDb, collector == 1 ? 7 : 8))));
    }
    if (gcPause != null) {
      list.add(gcPause.createSeries(this, posController, GC_PAUSES_NAME, ++index));
    }
    if (objectsCreated != null) {
      ChartSection objectChart = new ChartSection(session, posController, this, ++index, OBJECT_ALLOCATIONS_NAME, ALLOCATIONS_UNIT, Collections.singletonList(createObjectsSeries(myDb, objectsCreated)));
      objectChart.summary.add(objectChart.summary.new TotalItem("Objects created",objectsCreated));
      list.add(objectChart);
    }
    if (exceptionsThrown != null) {
      ChartSection exceptionChart = new ChartSection(session, posController, this, ++index, "Thrown Exceptions", ChartScale.ABSOLUTE_SCALABLE_PER_SEC, Collections.singletonList(createExceptionsSeries(myDb, exceptionsThrown)));
      // Only the exception chart has its emptiness tied to a counter, through isFlat.
      exceptionChart.setEmptiness(exceptionsThrown::isFlat);
      exceptionChart.summary.add(exceptionChart.summary.new TotalItem("Exceptions thrown",exceptionsThrown));
      list.add(exceptionChart);
    }
  }

  public static final String OBJECT_ALLOCATIONS_NAME = "Object Allocations";
  public static final ChartScale ALLOCATIONS_UNIT = ChartScale.ABSOLUTE_SCALABLE_PER_SEC;
  public static final String GC_PAUSES_NAME = "GC Pauses";

  /**
   * Chart of created objects.
   */
  @NotNull
  public static ChartSeries<ThreadSnapshot> createObjectsSeries(@NotNull SnapshotDatabase profileDb, @NotNull Counter objectsCreated) {
    return new CounterSeries(profileDb, objectsCreated, GraphStyle.FILLED_HISTOGRAM, Theme.CLOSED_COLOR,"Objects created", 0, 1L);
  }

  @NotNull
  private static ChartSeries<ThreadSnapshot> createExceptionsSeries(@NotNull SnapshotDatabase profileDb, @NotNull Counter exceptionsThrown) {
    return new CounterSeries(profileDb, exceptionsThrown, GraphStyle.FILLED_HISTOGRAM, Theme.EXCEPTION_COLOR, "Exceptions thrown", 0, 1L);
  }

  @NotNull
  public static BasicTelemetryCounter load(@NotNull SessionComponent session, @NotNull SnapshotDatabase profileDb) {
    // Each call builds fresh probes; loadCounters always puts the basic instance in its list, so
    // the loop finds it and the shown code never reaches the throw.
    for (Probe counter : CounterSet.loadCounters(session, profileDb)) {
      if (counter instanceof BasicTelemetryCounter)
        return (BasicTelemetryCounter) counter;
    }
    throw new IllegalStateException();
  }
}
