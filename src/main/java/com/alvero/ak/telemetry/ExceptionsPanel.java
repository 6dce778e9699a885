/*
 * Swing panel that wraps the exceptions table from com.alvero.exceptions and supplies its
 * placeholder text. The constructor picks that text from the snapshot's ProfilerController through
 * describeAvailability. It then adds the table to fill the grid, attaches a help topic and a
 * sample mode, and creates a RecordUpdater whose update reloads the table.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.controller.ProfilerController;
import com.alvero.component.SessionComponent;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;

import java.awt.GridBagLayout;
import java.util.Objects;
import java.util.Set;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExceptionsPanel extends JPanel {
    
    /**
     * A different class with the same simple name, hence the fully qualified type.
     */
    private final com.alvero.exceptions.ExceptionsPanel exceptionsTable;

    @Nullable
    public static String describeAvailability(@NotNull ProfilerController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Without this capability there is no explanation and the method returns null. Otherwise
        // the further capabilities are tested in order, and the first one present picks the
        // message, ending with a generic one.
        boolean isHotspotJvm = controller.hasCapability(16384L);
        if (!isHotspotJvm) {
            return null;
        }
        boolean eventsEnabledOnStartup = controller.hasCapability(65536L);
        if (eventsEnabledOnStartup) {
            return "Exception profiling is disabled by default in IBM Java to avoid a significant overhead.\n" +
                   "To enable specify the startup options \"exceptions=on\" or \"exceptions=off\"";
        }
        boolean eventsEnabledOnline = controller.hasCapability(131072L);
        if (eventsEnabledOnline) {
            return "Exception profiling was explicitly disabled with the startup options \"exceptions=disable\" or \"disableall\"";
        }
        boolean attachMode = controller.supportsExtendedSampling();
        if (attachMode) {
            return "Exception profiling is not available in attach mode for this JVM";
        }
        return "Exception profiling is not available for this JVM";
    }

    public ExceptionsPanel(@NotNull SessionComponent sessionComponent, @NotNull SnapshotDatabase profileDb) {
        super(new GridBagLayout());
        UsageStatistics.registerComponent(this);
        
        ProfilerController controller = profileDb.getController();
        // Registers a supplier returning SampleKind.OTHER under DataKeys.ModeKey for this panel.
        ContextUtil.putValue(this, DataKeys.ModeKey, () -> SampleKind.OTHER);
        
        String notAvailableWarning;
        // A database without a controller gets the snapshot message, and a null from
        // describeAvailability falls back to the default text about recorded exceptions.
        if (controller == null) {
            notAvailableWarning = "Snapshot does not contain information on exceptions";
        } else {
            notAvailableWarning = Objects.requireNonNullElse(describeAvailability(controller),
                    "Recorded exceptions will appear automatically");
        }
        this.exceptionsTable = new com.alvero.exceptions.ExceptionsPanel(sessionComponent, profileDb, notAvailableWarning);
        
        add(this.exceptionsTable,
                new GridConstraints(0, 1, 2, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
        ContextUtil.attachBinding(this, new TopicEntry(HelpTopics.EXCEPTION_PROFILING, "Exceptions thrown in the profiled application"));

        // On every update, whatever reasons are passed, the whole table reloads.
        new RecordUpdater<ThreadSnapshot>(profileDb, this) {
            @Override
            protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
                exceptionsTable.reload();
            }
        };
    }
    
    public static final String TAB_TITLE = "Exceptions";
}
