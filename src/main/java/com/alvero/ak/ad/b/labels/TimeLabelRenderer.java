/*
 * For detailed tooltips only, lists event messages whose start time falls within half a scaled
 * pixel of the hovered time. Each line shows the formatted time, the category and the message
 * text. The message and category columns are looked up from the database on first use and then
 * kept. If the lookup finds nothing, nothing is drawn, and the lookup is retried on the next draw.
 * At most five matches are shown before a closing "And more..." line.
 */
package com.alvero.ak.ad.b.labels;

import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.StringColumn;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ak.telemetry.MessageLookup;
import com.alvero.ak.telemetry.TimeUnit2;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.RecordColumn;

import java.awt.FontMetrics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Displays event messages near the hovered time in chart tooltips.
 */
public final class TimeLabelRenderer implements LabelRenderer<ThreadSnapshot> {
  @NotNull
  private final SnapshotDatabase myDb;
  @Nullable
  private MessageLookup.MessageInfo cache;

  public TimeLabelRenderer(@NotNull SnapshotDatabase db) {
    myDb = db;
  }

  @Override
  public void draw(
    @NotNull Chart<ThreadSnapshot> model,
    int index,
    long time,
    boolean accurate,
    @NotNull PanelBuilder b)
  {
    if (!accurate) {
      return; // not applicable for compact tooltips
    }
    ensureCache();
    if (cache == null) {
      return;
    }
    Axis timeline = model.getAxis();
    RecordColumn records = model.getColumn();
    // The time span covered by half a scaled pixel. An event counts as hovered if its start is at
    // most this far from `time` on either side.
    long delta = timeline.getConverter().pixelsToDuration(Spacing.scale(0.5));
    int count = 0;
    EventTable info = cache.info;
    StringColumn tf = cache.messageField;
    StringColumn cf = cache.categoryField;
    FontMetrics fm = b.getFontMetrics(b.getFont());
    // Scans every event row. This requires the records' source to be a SnapshotDatabase, otherwise the
    // cast throws.
    for (IndexCursor it = ((SnapshotDatabase) records.getRecords()).getRowIterator(info); it.hasNext();) {
      int i = it.next();
      // The start time is divided by 1,000,000 and later formatted as milliseconds, so `time` must
      // be on that same scale for the comparison to match.
      long t0 = info.getStartTime(i) / 1000000;
      if (Math.abs(time - t0) > delta) {
        continue;
      }
      // The count is checked before it is incremented. Matches 1 to 5 each add a line; the sixth
      // adds "And more..." and ends the scan.
      if (count++ >= 5) {
        b.addText("And more...");
        break;
      }
      StringBuilder l = new StringBuilder();
      l.append(TimelineUtil.formatTime(myDb, t0, TimeUnit2.MILLIS)).append(": ");
      String category = cf.getStringOr(i, "");
      // The category prefix is left out when it is empty or equals "Profiler", leaving just "time:
      // message".
      if (!category.isEmpty() && !category.equals("Profiler")) {
        l.append(category).append(" | ");
      }
      l.append(tf.getStringOr(i, ""));
      String s = SwingUtils.fitText(l.toString(), Spacing.scale(50.0), fm);
      b.addText(s);
    }
  }

  /**
   * Because the cache is only filled on a non-null result, a failed lookup is repeated on every
   * accurate draw.
   */
  private void ensureCache() {
    if (cache == null) {
      cache = MessageLookup.findMessageAndCategory(myDb);
    }
  }
}
