/*
 * Describes a reference range resolved by the injected RefResolver as "(start → end)" and appends
 * the object's chunk size taken from the snapshot's retained size calculator. Rendering shows
 * both. Sorting uses only the range text, and getText uses only the chunk size.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.refs.RefRange;
import com.alvero.heap.stats.refs.RefResolver;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.ui.TextOutput;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RangeAttribute extends BaseAttribute {
  /**
   * Supplied by the caller, so the same column can show ranges resolved in different ways.
   */
  @NotNull
  private final RefResolver rangeReader;

  public RangeAttribute(@NotNull ClassInfo type, @NotNull RefResolver rangeReader)
  {
    super(type);
    this.rangeReader = rangeReader;
  }

  @Override
  public void render(@NotNull TextOutput tw, @NotNull HeapSnapshot snapshot, int instanceId) {
    String rangeStr = describeRange(snapshot, instanceId);
    if (rangeStr != null) {
      tw.appendGap(Spacing.GAP_SMALL);
      tw.appendText(rangeStr);
    }
    // A count of zero or less hides the chunk size part.
    int chunkSize = snapshot.getRetainedSizeCalculator().getInstanceCount(instanceId);
    if (chunkSize > 0) {
      TextStyles style;
      // Smaller counts are drawn fainter: 1 to 5 use HINT, 6 to 10 use SECONDARY, and above 10 use
      // PLAIN, so 7 is SECONDARY and 11 is PLAIN.
      if (chunkSize <= 5) {
        style = TextStyles.HINT;
      } else {
        style = chunkSize <= 10 ?
          TextStyles.SECONDARY :
          TextStyles.PLAIN;
      }
      tw.appendGap(Spacing.GAP_SMALL);
      tw.append("chunk size = ", style);
      tw.append(Integer.toString(chunkSize), style);
    }
  }

  @Nullable
  private String describeRange(@NotNull HeapSnapshot snapshot, int instanceId) {
    RefRange range = this.rangeReader.resolve(snapshot, instanceId);
    // An absent range gives null, and render then skips the range text and its gap.
    if (!range.isPresent()) {
      return null;
    }
    int start = range.startRef();
    int end = range.endRef();

    // A range whose two ends are both the zero reference counts as no range, while one zero end is
    // still shown.
    if ((start == 0) && (end == 0)) {
      return null;
    }
    // Each end is formatted separately, for example "(A → B)", where A and B are whatever
    // formatRef produces for each reference.
    return "(" + formatRef(snapshot, start) + " → " + formatRef(snapshot, end) + ")";
  }

  @Override
  @NotNull
  public Comparable<?> getSortKey(@NotNull HeapSnapshot snapshot, int obj)
  {
    // Sorting uses the range text, with empty when there is no range, while getText returns the
    // chunk size instead.
    return StringUtils.nullToEmpty(describeRange(snapshot, obj));
  }

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot snapshot, int instanceId)
  {
    int chunkSize = snapshot.getRetainedSizeCalculator().getInstanceCount(instanceId);
    // Positive counts become decimal text and anything else an empty string, so getText is ""
    // exactly when render omits the chunk size.
    return chunkSize > 0 ? Integer.toString(snapshot.getRetainedSizeCalculator().getInstanceCount(instanceId)) : "";
  }
}
