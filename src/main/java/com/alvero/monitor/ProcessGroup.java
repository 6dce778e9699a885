/*
 * Base tree node for a set of profiled applications. A subclass-specific Refresher loads process
 * lists on a timer and keeps the previous sample for each pid to compute CPU usage. It also stores
 * a pending update, which runPendingUpdate applies to the shared fields applications, errorNodes
 * and loaded. Rendering and getChildNodes read those fields to build the count label, then the
 * rows: error rows first, then either a status row or one ProcessNode for each application that
 * passes the filter. Edit and Remove actions are offered on every group but are enabled only when
 * the group is a ConnectionNode.
 */
package com.alvero.monitor;

import com.alvero.actions.HelpAction;
import com.alvero.attach.ProcessInfo2;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.component.SessionComponent;
import com.alvero.ui.EmptyLabel;
import com.alvero.ui.HelpTopic;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProcessGroup extends Node {
    /**
     * The shown remote refresher replaces this whole list in its pending update rather than
     * changing it in place.
     */
    protected @NotNull List<ProcessInfo2> applications = new ArrayList<ProcessInfo2>();
    protected @NotNull ErrorNode[] errorNodes = ErrorNode.EMPTY;
    protected boolean loaded = false;
    /**
     * The last update stored by a Refresher; it is not cleared after running, so each
     * runPendingUpdate call applies it again.
     */
    private @Nullable Runnable afterRefresh;

    public final @NotNull MonitorContext host;

    protected ProcessGroup(@NotNull MonitorContext host) {
        this.host = host;
    }

    public @NotNull SessionComponent getSession() {
        assert host.session != null;
        return host.session;
    }

    protected abstract @NotNull Icon getIcon();

    protected abstract @NotNull String getDescription();

    abstract @NotNull String getName();

    @Override
    public final int compareByName(@NotNull Node node) {
        if (!(node instanceof ProcessGroup)) Assertions.fail();
        // Groups sort by display name, ignoring case; any argument that is not a group triggers
        // Assertions.fail.
        return getName().compareToIgnoreCase(((ProcessGroup) node).getName());
    }

    abstract @NotNull Refresher getRefresher();

    abstract void connect(@NotNull ProcessInfo2 processInfo, @Nullable String options);

    abstract void close();

    private class EditAction extends ToolbarAction {
        public EditAction() {
            setText2("Edit...{E}");
            // Enabled only for connection groups, which is what lets the cast in perform succeed.
            setEnabled(ProcessGroup.this instanceof ConnectionNode);
            setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK));
        }

        @Override
        public void perform(@NotNull DataContext context) {
            ((ConnectionNode) ProcessGroup.this).editConnection();
        }
    }

    private class RemoveAction extends ToolbarAction {
        public RemoveAction() {
            setText2("Remove...{R}");
            // Enabled on the same condition as Edit, which guards the cast in perform below.
            setEnabled(ProcessGroup.this instanceof ConnectionNode);
            setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }

        @Override
        public void perform(@NotNull DataContext context) {
            ((ConnectionNode) ProcessGroup.this).removeConnection();
        }
    }

    abstract class Refresher {
        /**
         * The previous sample of each process, keyed by pid, used as the baseline for the next CPU
         * usage figure.
         */
        private @NotNull IntKeyedMap<ProcessInfo2> lastById = new IntKeyedMap<>();
        /**
         * A wall-clock deadline in milliseconds; a value of zero makes the next isExpired check
         * true.
         */
        private long nextRefreshTime;

        // CPU usage in percent since the previous sample; -1 when the process reports no times
        void updateCpuUsage(@NotNull ProcessInfo2 info, @Nullable ProcessInfo2 old) {
            if (info.getCpuTimeNs() < 0 || info.getTimeNs() <= 0) {
                info.setLastIndex(-1);
            } else if (old == null) {
                // A process seen for the first time has no baseline, so it starts at 0.
                info.setLastIndex(0);
            } else {
                long dTime = info.getTimeNs() - old.getTimeNs();
                long dCpuTime = info.getCpuTimeNs() - old.getCpuTimeNs();
                // Counters that went backwards also give 0 instead of a negative percentage.
                if (dTime < 0 || dCpuTime < 0) {
                    info.setLastIndex(0);
                } else {
                    // Usage is spread over all CPUs: 500 ms of CPU time in 1 s of wall time on 2
                    // CPUs gives 100.0 * 500e6 / 2 / 1e9 = 25. Fractions are cut off by the int
                    // cast.
                    info.setLastIndex((int) (100.0 * dCpuTime / info.getCpuCount() / dTime));
                }
            }
        }

        synchronized void refreshEntries(@NotNull List<ProcessInfo2> infos) {
            final IntKeyedMap<ProcessInfo2> map = new IntKeyedMap<ProcessInfo2>();
            for (ProcessInfo2 info : infos) {
                updateCpuUsage(info, lastById.get(info.pid));
                // Only processes that report CPU times become baselines. The old map is dropped
                // whole, so a pid missing from this sample loses its baseline.
                if (info.getCpuTimeNs() >= 0) {
                    map.put(info.pid, info);
                }
            }
            lastById = map;
        }

        void resetTimer() {
            nextRefreshTime = 0;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > nextRefreshTime;
        }

        /**
         * Synchronized on the refresher, like refreshEntries, so two loads of one refresher do not
         * overlap.
         */
        final synchronized void refreshAndSchedule() {
            load();
            // The next deadline counts from when load returns, not from when it started.
            nextRefreshTime = System.currentTimeMillis() + getIntervalSeconds() * 1000L;
        }

        abstract void load();

        protected int getIntervalSeconds() {
            // A group that is showing errors polls half as often: every 20 seconds instead of
            // every 10.
            return errorNodes.length > 0 ? 20 : 10;
        }

        final void setAfterRefresh(@NotNull Runnable afterRefresh) {
            ProcessGroup.this.afterRefresh = afterRefresh;
        }
    }

    int countFiltered() {
        final ProcessFilter filter = host.getListContext().getFilter();
        // An inactive filter hides nothing, so the list is not scanned.
        if (filter.isInactive()) {
            return 0;
        }
        int count = 0;
        for (ProcessInfo2 application : applications) {
            if (!filter.matches(application)) {
                count++;
            }
        }
        return count;
    }

    @Override
    void render(@NotNull CellContext<? extends Node> context, @NotNull TextBuilder builder) {
        builder.appendIcon(getIcon());
        builder.appendGap(Spacing.GAP_SMALL);
        builder.appendText(getName());
        builder.appendGap(Spacing.GAP_SMALL);
        // The count is left out while loading and whenever error rows are shown.
        if (loaded && errorNodes.length == 0) {
            builder.append(countLabel(), TextStyles.SECONDARY);
        }
        context.tooltipText = getDescription();
    }

    @NotNull
    private String countLabel() {
        int total = applications.size();
        int filtered = countFiltered();
        if (filtered == 0) {
            return "(" + total + ")";
        } else {
            // For example, 12 applications with 3 filtered out give "(9 out of 12)".
            return "(" + (total - filtered) + " out of " + total + ")";
        }
    }

    @Override
    @NotNull
    Node[] getChildNodes(@NotNull ListContext context) {
        // Error rows always come first, ahead of any status or process rows.
        final ArrayList<Node> all = new ArrayList<Node>(Arrays.asList(errorNodes));

        if (!loaded) {
            all.add(new StatusNode("Connecting...", this));
        } else if (applications.isEmpty()) {
            // When errors are present, an empty list needs no extra status row.
            if (errorNodes.length == 0) {
                all.add(new StatusNode("No applications found", this));
            }
        } else {
            final Node[] nodes = applications.stream().filter(context.getFilter()::matches)
                .map(info -> new ProcessNode(info, this)).toArray(Node[]::new);
            all.addAll(Arrays.asList(nodes));
            if (nodes.length == 0) {
                all.add(new StatusNode("All applications are filtered out", this));
            }
        }
        final Node[] nodes = all.toArray(new Node[0]);
        assert nodes != null;
        return nodes;
    }

    @Override
    @NotNull String getId() {
        // Every group that does not override this shares the empty id.
        return "";
    }

    @Override
    void addActions(@NotNull ActionGroup actions) {
        actions.add(new EditAction());
        actions.add(new RemoveAction());
    }

    @Override
    void onSelected(@Nullable String id) {

    }

    void runPendingUpdate() {
        if (afterRefresh != null) {
            afterRefresh.run();
        }
    }

    static void showAttachFailure(@NotNull String errorMessage, @NotNull HelpTopic topic) {
        // The dialog is built and shown on the Swing event thread, so this can be called from a
        // background task.
        SwingUtilities.invokeLater(() -> {
            // errorMessage continues the sentence ending in "has failed", so callers pass it with
            // its own leading punctuation.
            final EmptyLabel message = new EmptyLabel("This process has been started without the profiler agent,\n" +
                    "and the attempt to attach the agent to the process has failed" +
                    errorMessage +
                    "\n\nTo profile this application, start it with the profiler. Press 'Help' for instruction.");
            // Choosing the first button, Help, opens the given help topic.
            if (MessageDialogs.showOption(message, "Sample Profiler 2021.6-b257",
                new String[] { "Help", "Close" }, 0, MessageDialogs.getInformationIcon(), null, true) == 0) {
                HelpAction.showHelp(topic);
            }
        });
    }

    @Override
    public void onPress(@NotNull TreeTable treeTable) {
        super.onPress(treeTable);
    }

    @Override
    public void onDrag(@NotNull TreeTable treeTable) {
        super.onDrag(treeTable);
    }

    @Override
    public void onRelease(@NotNull TreeTable treeTable) {
        super.onRelease(treeTable);
    }

    @Override
    public int compareTo(@NotNull Object o) {
        return compareByName((Node) o);
    }
}
