/*
 * A small strip that shows one line of text about the hovered or selected timeline point, next to
 * a button that copies a table found under the source component to the clipboard as CSV. showPoint
 * checks the hover result's payloads in a fixed order. An enabled event payload gives the event
 * time, an in-range index gives wall-clock time and uptime from the snapshot database, and
 * otherwise the hover's start time is shown. setInfoText shows arbitrary text, and both entry
 * points hide the text panel when there is nothing to show. Each message is built on the one
 * shared TextBuilder by reset, then append calls, then commit.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.telemetry.TimeUnit2;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.export.CsvWriter;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.Assertions;
import com.alvero.snapshot2.SnapshotDatabase;

import java.awt.GridBagLayout;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectionInfoPanel extends JPanel {
    @NotNull
    private final SnapshotDatabase myDb;
    @NotNull
    private final TextBuilder infoText = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    @NotNull
    private final JPanel infoPanel;

    @NotNull
    private final JComponent sourceComponent;

    public SelectionInfoPanel(@NotNull SnapshotDatabase myDb,
                              @NotNull JComponent sourceComponent) {
        super(new GridBagLayout());
        this.myDb = myDb;
        this.sourceComponent = sourceComponent;
        setOpaque(false);
        infoText.setFont(Fonts.getSmallFont());
        infoPanel = SwingUtils.wrapFilled(infoText);
        infoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, Spacing.scale(1), 0));
        infoPanel.setOpaque(false);
        add(infoPanel, new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.WEST, Fill.NONE));
        JButton btn2 = new JButton("Copy Stacks");
        btn2.setFont(Fonts.getSmallFont());
        add(btn2, new GridConstraints(0, 1, 1, 1, 0, 0, Anchor.EAST, Fill.NONE));
        btn2.addActionListener(b -> {
            // If no TreeTable is found, the press does nothing and the clipboard is left
            // untouched.
            TreeTable table = SwingUtils.findComponent(TreeTable.class, this.sourceComponent);
            if (table != null) {
                String data = "";
                // Any exception while writing leaves data as the empty string, so a failed export
                // still replaces the clipboard contents.
                try (StringWriter w = new StringWriter()) {
                    new CsvWriter<>(table).write(w);
                    data = w.toString();
                } catch (Exception e) {
                    // an empty string is copied on failure
                }
                SwingUtils.copyToClipboard(data);
            }
        });
        // The strip starts hidden, because an empty string makes setInfoText hide the text panel.
        setInfoText("");
    }

    public final void setInfoText(@Nullable String text) {
        // Null and "" both hide the panel and leave the builder's previous text in place; the text
        // is only replaced when there is something to show.
        boolean visible = text != null && text.length() > 0;
        infoPanel.setVisible(visible);
        if (!visible) {
            return;
        }
        infoText.reset();
        infoText.append(text, TextStyles.PLAIN);
        infoText.commit();
    }

    public final void showPoint(@Nullable HoverResult hoverResult) {
        boolean hasPoint = hoverResult != null;
        infoPanel.setVisible(hasPoint);
        if (!hasPoint) {
            return;
        }
        // The event payload takes precedence: when both an enabled event and an in-range index are
        // present, only the event time is shown.
        EventPayload payload1 = hoverResult.getPayload(EventPayload.FACTORY);
        EventPayload payload = payload1 != null && payload1.isEnabled() ? payload1 : null;
        if (payload != null) {
            showEvent(payload.event);
            return;
        }
        IndexRef ts = hoverResult.getPayload(IndexRef.KEY);
        // An out-of-range index is treated like a missing one, so the hover's start time is shown
        // instead.
        ts = ts != null && ts.isInRange() ? ts : null;

        if (ts != null) {
            showUptime(ts.index);
        } else {
            showStacksAtTime(hoverResult);
        }
    }

    private void showEvent(@NotNull Slot slot) {
        infoText.reset();
        infoText.append("Event at ", TextStyles.PLAIN);
        infoText.append(ValueFormatter.formatDurationFull(slot.getStartTimeMillis(), TimeUnit2.MILLIS), TextStyles.PLAIN);
        infoText.commit();
    }

    private void showUptime(int progressIndex) {
        // Callers pass only an index already accepted by isInRange; a negative one fails the
        // assertion before the database is read.
        if (!(progressIndex >= 0)) {
            Assertions.fail();
        }
        infoText.reset();
        long clock = myDb.getClockMs(progressIndex);

        // A clock value of 0 means no wall-clock time is shown. The text is then only "Uptime is
        // <duration>" with no trailing period, instead of "Stacks at <date> <time>. Uptime is
        // <duration>.".
        if (clock != 0) {
            infoText.append("Stacks at ", TextStyles.PLAIN);
            infoText.append(ValueFormatter.formatIsoDate(clock), TextStyles.PLAIN).appendText(" ")
               .append(ValueFormatter.formatTimeOfDay(clock, TimeUnit2.SECONDS), TextStyles.PLAIN);
            infoText.append(". Uptime is ", TextStyles.PLAIN);

            long ms = myDb.getUptimeMs(progressIndex);
            infoText.append(ValueFormatter.formatDurationFull(ms, TimeUnit2.MILLIS), TextStyles.PLAIN);
            infoText.append(".", TextStyles.PLAIN);
        } else {
            infoText.append("Uptime is ", TextStyles.PLAIN);
            long ms = myDb.getUptimeMs(progressIndex);
            infoText.append(ValueFormatter.formatDurationFull(ms, TimeUnit2.MILLIS), TextStyles.PLAIN);
        }
        infoText.commit();
    }

    private void showStacksAtTime(@NotNull HoverResult hoverResult) {
        infoText.reset();
        infoText.append("Stacks at ", TextStyles.PLAIN);
        // hoverResult.start is formatted as a duration in milliseconds rather than as a date.
        infoText.append(ValueFormatter.formatDurationFull(hoverResult.start, TimeUnit2.MILLIS), TextStyles.PLAIN);
        infoText.commit();
    }


}
