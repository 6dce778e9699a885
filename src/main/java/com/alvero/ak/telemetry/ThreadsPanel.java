/*
 * Builds the Threads tab, choosing its content from the snapshot's format. The panel is registered
 * for usage statistics and bound to the thread-profiling help topic.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.cache.ThreadStatesPanel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class ThreadsPanel extends JPanel {
    public static final @NotNull String TAB_TITLE = "Threads";
    public static final @NotNull TopicEntry HELP_TOPIC = new TopicEntry(HelpTopics.THREADS,
            "Thread profiling");

    public ThreadsPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase snapshot) {
        super(new BorderLayout());
        if (session == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (snapshot == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        // Registers the panel before its child view is created and added.
        UsageStatistics.registerComponent(this);

        JPanel threads;
        // The format checks run in order, so a snapshot for which isHprofVanilla is true gets
        // stack traces even if isPhd would also be true. Portable Heap Dumps get only a message
        // panel, and every other format gets the thread-states view.
        if (snapshot.isHprofVanilla()) {
            threads = new SnapshotStackTracesPanel(session, snapshot);
        } else if (snapshot.isPhd()) {
            threads = SwingUtils.createMessagePanel("Threads view is not available for Portable Heap Dump");
        } else {
            threads = new ThreadStatesPanel(session, snapshot);
        }

        // The chosen view takes the whole BorderLayout center, so it fills the tab.
        add(threads, BorderLayout.CENTER);
        ContextUtil.attachBinding(this, HELP_TOPIC);
    }
}
