/*
 * Builds the non-heap memory view: a timeline chart plus a stats row with a pool selector and
 * Used, Alloc. and Limit values. Options and their colors come from the database's non-heap pools,
 * with an all-pools entry added first. Picking an option rebuilds the chart series and refreshes
 * the stats for it. The option list is built at construction and rebuilt when the first record
 * shows up, and the selected pool is shared by the chart and every stat getter.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AllPoolsAltDescriptor;
import com.alvero.snapshot2.PoolDescriptor;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.ColorProvider;
import com.alvero.util.Assertions;
import com.alvero.util.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class MemoryUsagePanel {
    /**
     * Telemetry values are read in kilobytes and multiplied by this; a stored 500 becomes 512000
     * bytes.
     */
    private final static long BYTES_PER_KB = 1024;

    private final @NotNull SnapshotDatabase myDb;

    private final @NotNull StatsPanelBuilder<ThreadSnapshot> panelBuilder;
    private final @NotNull JComponent panel;
    private final @NotNull Chart<ThreadSnapshot> chart;
    private final @NotNull OptionSelector<PoolDescriptor> optionSelector = new OptionSelector<>();
    /**
     * A LinkedHashMap so the option list keeps insertion order: the all-pools entry first, then
     * the pools from last to first.
     */
    private final @NotNull HashMap<PoolDescriptor, Color> recordColors = new LinkedHashMap<>();

    public static @NotNull Pair<Chart<ThreadSnapshot>, JComponent> create(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull TimelineController<ThreadSnapshot> timelineController) {
        MemoryUsagePanel memoryUsagePanel = new MemoryUsagePanel(session, db, timelineController);
        return new Pair<>(memoryUsagePanel.chart, memoryUsagePanel.panel);
    }

    private MemoryUsagePanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull TimelineController<ThreadSnapshot> timelineController) {
        this.myDb = db;

        // The icon is the entry's chart color, so recordColors must be filled before options are
        // shown.
        optionSelector.setOptionLabeler(poolDescriptor -> new Pair<>(new ColorProvider(recordColors.get(poolDescriptor)), poolDescriptor.toString()));
        optionSelector.setText("Non-Heap Memory");
        optionSelector.setOnSelect(poolDescriptor -> updateChart());

        chart = TimelineUtil.createThreadView(
                session,
                db,
                timelineController,
                ChartScale.BYTE,
                512000,
                "Non-heap memory"
        );

        panelBuilder = new StatsPanelBuilder<>(db)
                .addComponent(optionSelector)
                // rebuild the pool options once, when the first record becomes available
                .setOnUpdate(new IntConsumer() {
                    // Guards against repeat runs and against re-entry: refreshSelection ends in
                    // refreshValues, which calls this consumer again.
                    boolean started;
                    @Override public void accept(int lastRecordIndex) {
                        // -1 means no record yet, so the options are rebuilt on the first refresh
                        // that sees one.
                        if (lastRecordIndex == -1 || started) return;
                        started = true;
                        refreshSelection();
                    }
                })
                .addStat("Used:", this::getUsed, ValueFormatter::formatMemory)
                .addStat("Alloc.:", this::getAllocated, ValueFormatter::formatMemory)
                .addStat("Limit:", this::getLimit, ValueFormatter::formatMemory)
                ;

        // chart and panelBuilder are assigned above because refreshSelection calls updateChart,
        // which uses both; setSelected also fires onSelect, so the chart is rebuilt twice here.
        refreshSelection();

        panel = panelBuilder.build();
    }

    /**
     * Alloc. reads the selected pool's high kind and Used its low kind, both from the record at
     * recordIndex.
     */
    private long getAllocated(int recordIndex) {
        PoolDescriptor pool = getSelected();
        return myDb.getTelemetryValue(recordIndex, pool.getKindHigh()) * BYTES_PER_KB;
    }

    private long getUsed(int recordIndex) {
        PoolDescriptor pool = getSelected();
        return myDb.getTelemetryValue(recordIndex, pool.getKindLow()) * BYTES_PER_KB;
    }

    /**
     * The limit is fixed per pool, so recordIndex is not used.
     */
    private long getLimit(int recordIndex) {
        return getSelected().getTotalSize() * BYTES_PER_KB;
    }

    private void refreshSelection() {
        final AllPoolsAltDescriptor selectedOption = createColors(myDb, recordColors);
        optionSelector.setOptions(new ArrayList<>(recordColors.keySet()));
        optionSelector.setSelected(selectedOption);
        updateChart();
    }

    /**
     * Gives the all-pools entry the last palette color and pool i the color COLORS[i]; pools are
     * inserted from last to first, so pools A, B, C give key order all-pools, C, B, A.
     */
    public static @NotNull AllPoolsAltDescriptor createColors(@NotNull SnapshotDatabase db, @NotNull HashMap<PoolDescriptor, Color> recordColors) {
        AllPoolsAltDescriptor selectedOption = new AllPoolsAltDescriptor(db);
        recordColors.put(selectedOption, ChartSeries.COLORS[ChartSeries.COLORS.length - 1]);
        PoolDescriptor[] nonHeapPools = getRecords(db);
        for (int i = nonHeapPools.length - 1; i >= 0; i--) {
            PoolDescriptor pool = nonHeapPools[i];
            recordColors.put(pool, ChartSeries.COLORS[i]);
        }
        return selectedOption;
    }

    private static @NotNull PoolDescriptor[] getRecords(@NotNull SnapshotDatabase db) {
        return db.getNonHeapPools();
    }

    /**
     * Rebuilds the series, then refreshes the stats so both show the same entry.
     */
    private void updateChart() {
        final List<? extends ChartSeries<ThreadSnapshot>> series = buildSeries(myDb, getSelected(), recordColors);
        chart.setSeries(series);
        panelBuilder.refreshValues();
    }

    /**
     * With all-pools selected, each pool gets its own additive Used line so they stack, and with
     * no pools the entry itself is used; a single pool gets one Used line. A dominating Allocated
     * line for the selected entry's high kind is always appended, so two pools give three series.
     */
    public static @NotNull List<? extends ChartSeries<ThreadSnapshot>> buildSeries(@NotNull SnapshotDatabase db, @NotNull PoolDescriptor selected, @NotNull HashMap<PoolDescriptor, Color> recordColors) {
        ArrayList<ChartSeries<ThreadSnapshot>> seriesList = new ArrayList<>();
        PoolDescriptor[] lowRecords;
        if (selected instanceof AllPoolsAltDescriptor) {
            lowRecords = getRecords(db);
            if (lowRecords.length == 0) lowRecords = new PoolDescriptor[] {selected};
        } else {
            lowRecords = new PoolDescriptor[] {selected};
        }

        for (PoolDescriptor record : lowRecords) {
            Color color = recordColors.get(record);
            // Every listed entry needs a color, so createColors must have run for this database
            // first.
            if (color == null) Assertions.check();
            seriesList.add(new ScaledSeries(
                    db,
                    GraphStyle.ADDITIVE_LINE,
                    color,
                    "Used " + record.getName(),
                    record.getKindLow(),
                    BYTES_PER_KB
            ));
        }

        seriesList.add(new ScaledSeries(
                db,
                GraphStyle.DOMINATING_LINE,
                ChartSeries.COLORS[ChartSeries.COLORS.length - 1],
                "Allocated " + selected.getName(),
                selected.getKindHigh(),
                BYTES_PER_KB
        ));

        return seriesList;
    }

    private @NotNull PoolDescriptor getSelected() {
        return optionSelector.getSelected();
    }

}
