/*
 * Shows the count of created objects as a timeline chart and a one-stat panel with a help button.
 * The counter is loaded from the session and database; until it exists, this class sets no series
 * on the chart and the stat passes -1 to the formatter, while a RecordUpdater retries the load on
 * each update.
 */
package com.alvero.ak.telemetry;

import com.alvero.actions.HelpAction;
import com.alvero.charts.BasicTelemetryCounter;
import com.alvero.charts.Probe.Counter;
import com.alvero.component.SessionComponent;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Fonts;
import com.alvero.ui.HelpTopics;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineController;

import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectAllocationsPanel {
    private final @NotNull SessionComponent session;
    final @NotNull JComponent panel;
    final @NotNull Chart<ThreadSnapshot> chart;

    private @Nullable Counter counter;

    /**
     * Once counter is set, later calls return at once, so the series is set a single time.
     */
    private void updateCounter(@NotNull SnapshotDatabase db) {
        if (counter != null) return;
        counter = BasicTelemetryCounter.load(session, db).objectsCreated;
        if (counter != null) {
            chart.setSeries(List.of(BasicTelemetryCounter.createObjectsSeries(db, counter)));
        }
    }

    public ObjectAllocationsPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull TimelineController<ThreadSnapshot> timelineController) {
        this.session = session;
        chart = TimelineUtil.createThreadView(
                session,
                db,
                timelineController,
                BasicTelemetryCounter.ALLOCATIONS_UNIT,
                1000,
                "Objects created"
        );
        // session and chart are assigned first because updateCounter reads both.
        updateCounter(db);
        // The updater is only registered when the first load failed; after a later success its
        // calls return early.
        if (counter == null) {
            new RecordUpdater<ThreadSnapshot>(db, chart) {
                @Override protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
                    updateCounter(db);
                }
            };
        }
        final ActionButton helpObjectCreation = HelpAction.createHelpActionWithTooltip(
                HelpTopics.ALLOCATIONS,
                session.getIcons().helpIcon,
                " ",
                "Created objects are being counted only while object allocation recording is running"
        );
        helpObjectCreation.setFont(Fonts.getSmallFont());
        // The stat reads the field at refresh time, so it switches from -1 to real values once the
        // counter loads.
        panel = new StatsPanelBuilder<>(db)
                .addTitle("Object Allocations")
                .addComponent(helpObjectCreation)
                .addStat("Total objects recorded:", recordIndex -> counter != null ? counter.rawValue(recordIndex) : -1, ValueFormatter::formatCountScaled)
                .build()
                ;
    }
}
