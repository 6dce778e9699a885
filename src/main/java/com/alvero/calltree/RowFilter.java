/*
 * Decides which tree rows are shown: a row stays if any of its metric values is non-zero, or if
 * the yjp.accept.all setting is on. hasNonZeroValue checks the values already stored on a TreeNode
 * and accepts any other TreeValue unchanged. hasNonZeroValueAt computes the values for a frame on
 * demand, either for one thread or overall. Both methods treat an ExceptionCountMetric in first
 * position specially.
 */
package com.alvero.calltree;

import com.alvero.exceptions.ExceptionCountMetric;
import com.alvero.ak.table.NodeFilter;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.util.Checks;
import com.alvero.util.Settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RowFilter implements NodeFilter {
  /**
   * Read once, when the class is loaded.
   */
  private static final boolean acceptAll = Settings.getBoolean("yjp.accept.all", false);
  private final Metric[] descriptors;

  public RowFilter(@NotNull Metric[] descriptors) {
    Checks.checkNoNulls(descriptors);
    this.descriptors = descriptors;
  }

  public boolean isAccepted(@NotNull TreeValue object) {
    return acceptAll || hasNonZeroValue(object, descriptors);
  }

  public static boolean hasNonZeroValue(@NotNull TreeValue object, Metric[] descriptors) {
    if (object instanceof TreeNode) {
      final TreeNode treeNode = ((TreeNode)object);
      final long[] values = treeNode.values;
      // Values must line up one-to-one with the descriptors.
      if (values.length != descriptors.length) {
        Checks.fail();
      }

      for (int i = 0; i < values.length; i++) {
        final Metric metric = descriptors[i];
        if (Math.abs(values[i]) != 0) {
          return true;
        }
        // When exception count is the first metric, a zero count rejects the row whatever follows.
        // For example, values [0, 5] return false here but true with any other first metric.
        if (i == 0 && metric instanceof ExceptionCountMetric) {
          return false;
        }
      }
      return false;
    } else {
      return true;
    }
  }
  
  public static boolean hasNonZeroValueAt(@Nullable ProfiledThread thread, int frameIndex, @NotNull Metric[] descriptors) {
    for (int i = 0; i < descriptors.length; i++) {
      final Metric metric = descriptors[i];
      // A null thread means the overall count for the frame; otherwise the value is computed for
      // that thread alone.
      long v = thread == null ? metric.getCount(frameIndex) : metric.computeFor(thread, frameIndex);
      if (Math.abs(v) != 0) {
        return true;
      }
      if (i == 0 && metric instanceof ExceptionCountMetric) {
        return false;
      }
    }
    return false;
  }

  @Override
  public boolean accept(@NotNull Object obj) {
    return isAccepted((TreeValue)obj);
  }
}
