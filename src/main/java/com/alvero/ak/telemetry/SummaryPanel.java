package com.alvero.ak.telemetry;

import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.ActionButton;
import com.alvero.ui.SnapshotAnnotationDialog;
import com.alvero.ui.EmptyLabel;
import com.alvero.ui.InfoPanel;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.Icons;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotHeader.AttachMode;
import com.alvero.component.SessionComponent;
import com.alvero.statistics.UsageStatistics;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.actions.HelpAction.createHelpAction;
import static com.alvero.snapshot2.SnapshotAnnotations.getUnsupportedMessage;
import static com.alvero.snapshot2.SnapshotAnnotations.isAnnotatable;
import static com.alvero.ui.PathListPanel.SplitMode.NONE;
import static com.alvero.ak.context.ContextUtil.attachBinding;
import static com.alvero.ak.telemetry.ValueFormatter.formatMemory;
import static com.alvero.ak.telemetry.ValueFormatter.formatNonNegative;
import static com.alvero.ak.telemetry.ValueFormatter.formatSeconds;

public final class SummaryPanel extends JPanel {

    public static final String TAB_TITLE = "Summary";

    /**
     * Fields marked Nullable are null-checked in refresh. This constructor assigns every label
     * field except gcNameLabel and gcTimeLabel, which stay null.
     */
    @Nullable
    private final JLabel allocatedHeapLabel;
    @NotNull
    private final JLabel usedHeapLabel;
    @Nullable
    private final JLabel heapLimitLabel;

    @NotNull
    private final JLabel allocatedNonHeapLabel;
    @NotNull
    private final JLabel usedNonHeapLabel;
    @Nullable
    private final JLabel nonHeapLimitLabel;

    @Nullable
    private final JLabel gcNameLabel;
    @NotNull
    private final JLabel gcCollectionsLabel;
    @Nullable
    private final JLabel gcTimeLabel;

    @NotNull
    private final JLabel loadedClassesLabel;
    @NotNull
    private final JLabel unloadedClassesLabel;

    @NotNull
    private final JLabel liveThreadsLabel;
    @Nullable
    private final JLabel liveDaemonsLabel;
    @NotNull
    private final JLabel peakThreadsLabel;
    @NotNull
    private final JLabel startedThreadsLabel;

    @NotNull
    private final JLabel processorsLabel;

    @NotNull
    private final SnapshotDatabase myDb;

    public SummaryPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db) {
        super(new GridBagLayout());

        UsageStatistics.registerComponent(this);
        JPanel panel = new JPanel(new GridBagLayout());
        // The inner grid panel holds all info panels and sits in a scroll pane that takes all the
        // space of this panel's single cell.
        LabeledScrollPane scrollPane = new LabeledScrollPane(panel);
        scrollPane.labelEnabled = true;

        add(scrollPane, new GridConstraints(0, 0,
                1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));

        myDb = db;
        int common = 10;
        // The bottom inset is 10 * 3 / 10 = 3 pixels, tighter than the 10-pixel top and sides.
        Insets commonInsets = new Insets(common, common, common * 3 / 10, common);
        Icons icons = session.getIcons();
        RuntimeInfo runtimeInfo = new RuntimeInfo(myDb);
        // For HPROF or PHD snapshots the title leaves out "Agent".
        InfoPanel rtPanel = new InfoPanel(myDb.isHprof() || myDb.isPhd() ? "Runtime" : "Runtime & Agent");

        rtPanel.addRow("Java Virtual Machine:", new RefreshingTextComponent(myDb, "Version", NONE) {
            @NotNull
            @Override
            protected String computeText() {
                // Java version, VM name, VM info and VM version are joined by append with "; ",
                // skipping empty parts. A VM info value of "2.4" is left out.
                StringBuilder sb = new StringBuilder(256);
                SummaryPanel.append(sb, myDb.getProperty(Settings.JAVA_VERSION));
                SummaryPanel.append(sb, myDb.getProperty(Settings.VM_NAME));
                String spec = myDb.getProperty(Settings.VM_INFO);
                if (spec != null && !"2.4".equals(spec)) SummaryPanel.append(sb, spec);
                SummaryPanel.append(sb, myDb.getProperty(Settings.VM_VERSION));
                // If every part was empty the builder is empty, and the placeholder is returned
                // instead of an empty string.
                return ValueFormatter.orNa(sb.length() != 0 ? sb.toString() : null);
            }
        });

        rtPanel.addRow("Vendor:", new AutoTextLabel(myDb) {
            @NotNull
            @Override
            protected String computeText() {
                return ValueFormatter.orNa(myDb.getProperty(Settings.VM_VENDOR));
            }
        });
        rtPanel.addRow("PID:", new AutoTextLabel(myDb) {
            @NotNull
            @Override
            protected String computeText() {
                int pid = runtimeInfo.getPid();
                // A negative pid means no pid is known and shows the placeholder.
                return ValueFormatter.orNa(pid >= 0 ? Integer.toString(pid) : null);
            }
        });
        rtPanel.addRow("Start time:", new AutoTextLabel(myDb) {
            @NotNull
            @Override
            protected String computeText() {
                long startTime = runtimeInfo.getStartTimeMs();
                // A start time of zero or less shows the placeholder rather than a formatted date.
                return startTime > 0 ? ValueFormatter.formatLongDateTime(startTime) : ValueFormatter.orNa(null);
            }
        });
        rtPanel.addRow("Uptime:", new AutoTextLabel(myDb) {
            @NotNull
            @Override
            protected String computeText() {
                return ValueFormatter.formatSeconds(runtimeInfo.getUptimeMs());
            }
        });
        rtPanel.addRow("CPU time:", new AutoTextLabel(myDb) {
            @NotNull
            @Override
            protected String computeText() {
                // computeText gets no index, so this reads the value at the database's current
                // last index.
                return ValueFormatter.formatSeconds(runtimeInfo.getIntValue(myDb.getLastIndex(), 10));
            }
        });
        rtPanel.addRow("Command line:", new RefreshingTextComponent(myDb, "Command Line", NONE) {
            @NotNull
            @Override
            protected String computeText() {
                String commandLine = myDb.getStringForName("yjp.command.line");
                return ValueFormatter.orNa(commandLine);
            }
        });
        rtPanel.addRow("Working directory:", new RefreshingTextComponent(myDb, "Working Directory", NONE) {
            @NotNull
            @Override
            protected String computeText() {
                return ValueFormatter.orNa(runtimeInfo.getWorkingDirectory());
            }
        });
        rtPanel.addRow("Environment:", new RefreshingTextComponent(myDb, "Environment Variables", NONE) {
            @Override
            protected boolean showInline() {
                return false;
            }

            @NotNull
            @Override
            protected String computeText() {
                return ValueFormatter.orNa(runtimeInfo.getEnvironmentAsString());
            }
        });

        String agentVersion = runtimeInfo.getAgentVersion();
        String remoteAgentVersion = runtimeInfo.getRemoteAgentVersion();
        // When only the remote version is known, a database with a memory part that is not PHD
        // shows it as the agent version. That also suppresses the separate snapshot version row
        // below.
        if (agentVersion == null && remoteAgentVersion != null && myDb.hasMemoryPart() && !myDb.isPhd()) {
            agentVersion = remoteAgentVersion;
            remoteAgentVersion = null;
        }
        if (agentVersion != null) {
            rtPanel.addRow("Agent version:", new JLabel(agentVersion));
        }
        // The snapshot version row appears only if it differs from the agent version shown above,
        // so the same version is never listed twice.
        if (remoteAgentVersion != null && !remoteAgentVersion.equals(agentVersion)) {
            rtPanel.addRow("Snapshot version:", new JLabel(remoteAgentVersion));
        }

        AttachMode attachMode = db.getAttachMode();
        // Only ATTACHED and LOADED_ON_START add an agent mode row; any other mode adds none.
        switch (attachMode) {
            case ATTACHED:
                PanelBuilder panelBuilder = new PanelBuilder();
                panelBuilder.addComponent(createHelpAction(HelpTopics.ATTACH_AGENT, icons.helpIcon, "Attach mode"));
                panelBuilder.addText(" - some profiling capabilities are not available");
                rtPanel.addRow("Agent mode:", panelBuilder);
                break;
            case LOADED_ON_START:
                rtPanel.addRow("Agent mode:", new JLabel("Loaded on start"));
                break;
        }

        // The log row is added when there is a controller, the snapshot is AlveRo HPROF, or a log
        // path is known. The path itself is still read lazily and may show as the placeholder.
        if (db.getController() != null || myDb.getSnapshotType() == DumpFormat.HPROF_ALVERO || runtimeInfo.getLogFilePath() != null) {
            rtPanel.addRow("Agent log:", new RefreshingTextComponent(db, "Agent Log File Path", NONE) {
                @NotNull
                @Override
                protected String computeText() {
                    return ValueFormatter.orNa(runtimeInfo.getLogFilePath());
                }
            });
        }

        // The runtime panel spans three columns of the first row. Heap, non-heap and GC panels
        // fill the next row, and classes, threads and OS the row after.
        panel.add(rtPanel, new GridConstraints(0, 0, 3, 1,
                1.0, 0.0, Anchor.NORTH, Fill.BOTH, commonInsets));

        InfoPanel hPanel = new InfoPanel("Heap Memory");

        usedHeapLabel = hPanel.addValueLabel("Used:");
        allocatedHeapLabel = hPanel.addValueLabel("Allocated:");
        heapLimitLabel = hPanel.addValueLabel("Limit:");

        // x is post-incremented so heap and non-heap land in columns 0 and 1, and the GC panel
        // reuses its final value 2.
        int x = 0;
        panel.add(hPanel, new GridConstraints(
                x++, 1,
                1, 1, 1.0, 0.0,
                Anchor.NORTH, Fill.BOTH, commonInsets));

        InfoPanel nhPanel = new InfoPanel("Non-Heap Memory");
        usedNonHeapLabel = nhPanel.addValueLabel("Used:");
        allocatedNonHeapLabel = nhPanel.addValueLabel("Allocated:");
        nonHeapLimitLabel = nhPanel.addValueLabel("Limit:");

        panel.add(nhPanel, new GridConstraints(x++, 1,
                1, 1, 1.0, 0.0, Anchor.NORTH, Fill.BOTH, commonInsets));

        InfoPanel gcPanel = new InfoPanel("Garbage Collector");
        // No name or time row is created for the garbage collector, so refresh skips these labels
        // through its null checks.
        gcNameLabel = null;
        gcCollectionsLabel = gcPanel.addValueLabel("Collections:");
        gcTimeLabel = null;

        panel.add(gcPanel, new GridConstraints(x, 1, 1, 1, 1.0, 0.0,
                Anchor.NORTH, Fill.BOTH, commonInsets));

        InfoPanel clPanel = new InfoPanel("Classes");

        loadedClassesLabel = clPanel.addValueLabel("Currently loaded:");
        unloadedClassesLabel = clPanel.addValueLabel("Total unloaded:");

        panel.add(clPanel, new GridConstraints(0, 2, 1, 1, 1.0, 0.0, Anchor.NORTH, Fill.BOTH, commonInsets));

        InfoPanel ttPanel = new InfoPanel("Threads");

        liveThreadsLabel = ttPanel.addValueLabel("Currently live:");
        liveDaemonsLabel = ttPanel.addValueLabel("Currently live daemons:");
        peakThreadsLabel = ttPanel.addValueLabel("Peak:");
        startedThreadsLabel = ttPanel.addValueLabel("Total started:");

        panel.add(ttPanel, new GridConstraints(
                1, 2, 1, 1, 1.0, 0.0, Anchor.NORTH, Fill.BOTH, commonInsets));

        InfoPanel osPanel = new InfoPanel("Operating System");

        osPanel.addRow("Name:", new AutoTextLabel(myDb) {
            @NotNull
            @Override
            protected String computeText() {
                return ValueFormatter.orNa(myDb.getStringOr("os.name.yjp", Settings.OS_NAME.getName()));
            }
        });
        osPanel.addRow("Version:", new AutoTextLabel(myDb) {
            @NotNull
            @Override
            protected String computeText() {
                return ValueFormatter.orNa(myDb.getStringOr("os.version.yjp", Settings.OS_VERSION.getName()));
            }
        });
        osPanel.addRow("Architecture:", new AutoTextLabel(myDb) {
            @NotNull
            @Override
            protected String computeText() {
                String arch = ValueFormatter.orNa(myDb.getProperty(Settings.OS_ARCH));
                String platform = myDb.getPlatform();
                // The platform is added in parentheses only when non-empty, giving "arch
                // (platform)"; otherwise the plain architecture or placeholder is shown.
                return StringUtils.isEmpty(platform) ? arch : arch + " (" + platform + ")";
            }
        });

        processorsLabel = osPanel.addValueLabel("Processors:");

        panel.add(osPanel, new GridConstraints(
                2, 2, 2, 1, 1.0, 0.0, Anchor.CENTER, Fill.BOTH, commonInsets));

        InfoPanel dePanel = new InfoPanel("Automatic Deobfuscator");

        panel.add(dePanel, new GridConstraints(0, 3, 1, 1, 0, 0, Anchor.NORTH, Fill.BOTH, commonInsets));

        dePanel.addComponent(new EmptyLabel("If profiled application was obfuscated, the profiler\ncan automatically restore original names of classes,\nmethods and fields."));
        dePanel.addComponent(createButtonPanel(new ActionButton("Configure deobfuscator...", e -> new ObfuscatorSettingsPage(session, myDb).showDialog("Deobfuscator"))));

        // Annotation needs a snapshot file, so the panel is left out for databases without one.
        if (db.getSnapshotFile() != null) {
            InfoPanel anPanel = new InfoPanel("Snapshot Annotation");
            panel.add(anPanel, new GridConstraints(1, 3, 1, 1, 0, 0, Anchor.NORTH, Fill.BOTH, commonInsets));
            anPanel.addComponent(new EmptyLabel("Snapshot can be annotated with free-form text\ndescription stored directly in the snapshot file"));
            anPanel.addComponent(createButtonPanel(new ActionButton("View/edit snapshot annotation...", e -> {
                // The button exists only when a snapshot file was present at construction, so
                // getSnapshotFileOrFail is expected to find one here.
                File snapshotFile = myDb.getSnapshotFileOrFail();
                // Snapshot files that cannot be annotated get an information message explaining
                // why, instead of the dialog.
                if (!isAnnotatable(snapshotFile))
                    MessageDialogs.showInfo(getUnsupportedMessage(snapshotFile));
                else new SnapshotAnnotationDialog(session.getSnapshotCatalog(), snapshotFile).open();
            })));
        }

        // This blank label takes all the vertical weight, so the panels above stay packed at the
        // top rather than spreading out.
        panel.add(new JLabel(), new GridConstraints(0, 10, 1, 1,
                0.0, 1.0, Anchor.EAST, Fill.NONE, new Insets(common, 0, 0, 0)));

        // Each call groups the panels placed in the same grid column: column 0, then 1, then 2.
        InfoPanel.alignLabels(rtPanel, hPanel, clPanel);
        InfoPanel.alignLabels(nhPanel, ttPanel);
        InfoPanel.alignLabels(gcPanel, osPanel);

        updateUI();

        attachBinding(this, new TopicEntry(HelpTopics.SUMMARY, "Summary tab"));
        // Every value label is set in one refresh, which RefreshingView calls only for a newer
        // last index, with that index passed in.
        new RefreshingView<ThreadSnapshot>(myDb, this) {

            @Override
            protected void refresh(int index) {
                // Memory values are scaled by 1024 as long before formatting. An int of 2,097,152
                // times 1024 would overflow int, but multiplying by 1024L widens it first.
                usedHeapLabel.setText(formatMemory(runtimeInfo.getIntValue(index, 0) * 1024L));
                if (allocatedHeapLabel != null)
                    allocatedHeapLabel.setText(formatMemory(runtimeInfo.getIntValue(index, 1) * 1024L));
                // getLongValue takes no record index, so limits and totals like this one do not
                // depend on the refreshed index.
                if (heapLimitLabel != null)
                    heapLimitLabel.setText(formatMemory(runtimeInfo.getLongValue(6) * 1024L));
                allocatedNonHeapLabel.setText(formatMemory(runtimeInfo.getIntValue(index, 3) * 1024L));
                usedNonHeapLabel.setText(formatMemory(runtimeInfo.getIntValue(index, 2) * 1024L));
                if (nonHeapLimitLabel != null)
                    nonHeapLimitLabel.setText(formatMemory(runtimeInfo.getLongValue(1) * 1024L));
                if (gcNameLabel != null) gcNameLabel.setText(
                        ValueFormatter.orNa(runtimeInfo.getGcBeanNames()));
                // Collections use the combined ALL_GC_COLLECTIONS column at the refreshed index.
                gcCollectionsLabel.setText(formatNonNegative(runtimeInfo.getIntValue(index, SnapshotDatabase.ALL_GC_COLLECTIONS)));
                if (gcTimeLabel != null) gcTimeLabel.setText(formatSeconds(runtimeInfo.getIntValue(index, 9)));

                loadedClassesLabel.setText(formatNonNegative(runtimeInfo.getIntValue(index, 4)));
                unloadedClassesLabel.setText(formatNonNegative(runtimeInfo.getLongValue(2)));

                liveThreadsLabel.setText(formatNonNegative(runtimeInfo.getIntValue(index, 5)));
                if (liveDaemonsLabel != null)
                    liveDaemonsLabel.setText(formatNonNegative(runtimeInfo.getIntValue(index, 6)));
                peakThreadsLabel.setText(formatNonNegative(runtimeInfo.getLongValue(3)));
                startedThreadsLabel.setText(formatNonNegative(runtimeInfo.getLongValue(4)));

                processorsLabel.setText(formatNonNegative(runtimeInfo.getProcessorCount()));
            }

        };
    }

    @NotNull
    private static JPanel createButtonPanel(@NotNull ActionButton button) {
        GridBagPanelBuilder builder = new GridBagPanelBuilder(2);
        builder.add(button);
        builder.addLabel();
        return builder.createPanel();
    }

    /**
     * Adds text with a "; " separator only after existing content, skipping empty text: appending
     * "A" then "" then "B" gives "A; B".
     */
    private static void append(@NotNull StringBuilder sb, @Nullable String text) {
        if (StringUtils.isEmpty(text)) return;
        if (sb.length() != 0) sb.append("; ");
        sb.append(text);
    }

}
