/*
 * Dumps diagnostic statistics about every open snapshot database into a text report.
 * requestStatistics collects the text on a named worker thread and hands it to a listener on the
 * Swing event thread. perform uses saveToFile as that listener, which writes a temporary file and
 * opens it. Each database's block holds its file and controller flag, its own statistics, its
 * properties, optionally its strings, the memory part's storage description and the controller's
 * statistics.
 */
package com.alvero.actions;

import com.alvero.NamedWorkerThread;
import com.alvero.controller.ProfilerController;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.FileOpener;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.FileUtils;
import com.alvero.util.Settings;
import com.alvero.util.WrappedException;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class DbStatisticsAction extends ToolbarAction {
    public DbStatisticsAction() {
        setText2("Show DB Statistics");
        setAcceleratorText("control F10");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        requestStatistics(DbStatisticsAction::saveToFile);
    }

    /**
     * Receives the finished report; requestStatistics calls it on the event dispatch thread.
     */
    public interface StatisticsListener {
        void processStatistics(@NotNull String text);
    }

    public static void requestStatistics(StatisticsListener listener) {
        new NamedWorkerThread("YJP-obtain-stats") {
            @Override
            public void run() {
                // Collection runs off the event thread, and only the listener call is posted back
                // with invokeLater.
                final String stats = collectStatistics();

                EventQueue.invokeLater(() -> listener.processStatistics(stats));
            }
        }.start();
    }

    @NotNull
    private static String collectStatistics() {
        StringBuilder sb = new StringBuilder(1024);

        // Each open database gets one block that starts with a separator line; with no open
        // databases the result is an empty string.
        for (SnapshotDatabase snapshot : SnapshotDatabase.getOpenDatabases()) {
            ProfilerController ctl = snapshot.getController();

            sb.append("=============================================================================\n");
            sb.append("DB: file=" + snapshot.getSnapshotFile() + " hasController=" + (ctl != null) + "\n");
            sb.append("\n");
            sb.append("Own:\n");
            sb.append("\n");

            // Throwable is caught so that a failure in one database's statistics is written as
            // "failed" and the rest of the report is still produced.
            try {
                sb.append(snapshot.getDatabaseStatistics());
            } catch (Throwable t) {
                sb.append("failed\n");
            }

            sb.append("Properties:\n");
            snapshot.dumpProperties(sb);
            sb.append('\n');

            // Strings are dumped only in internal mode or when the yk.stats.with.strings setting
            // is true, which defaults to false.
            if (Settings.isInternalMode() || Settings.getBoolean("yk.stats.with.strings", false)) {
                sb.append("Strings:\n");
                snapshot.dumpStrings(sb, null);
                sb.append('\n');
            }

            HeapSnapshot hs = snapshot.getMemoryPart();

            // The storage section appears only for databases that have a memory part.
            if (hs != null) {
                sb.append('\n');
                sb.append(hs.describeStorage());
                sb.append('\n');
            }
            sb.append("\n");

            // Controller statistics are added only when the database has a controller, with the
            // same "failed" fallback.
            if (ctl != null) {
                sb.append("Controller:\n");
                sb.append("\n");

                try {
                    sb.append(ctl.getDatabaseStatistics());
                } catch (Throwable t) {
                    sb.append("failed\n");
                }
            }

            sb.append("\n");
            sb.append("\n");
        }

        return sb.toString();
    }

    private static void saveToFile(@NotNull String stats) {
        try {
            // The report goes to a new temporary file with a "stats_" prefix, and an IOException
            // from creating or writing it is rethrown wrapped in WrappedException.
            File file = FileUtils.createTempFile("stats_", ".txt");
            FileUtils.writeText(file, stats);
            FileOpener.open(file);
        } catch (IOException ex) {
            throw new WrappedException(ex);
        }
    }
}
