/*
 * Shows a CPU call-tree panel limited to one high-level API kind. Each call-tree measure is
 * wrapped so that only frames of methods whose class lies in that kind's packages are counted.
 * packagesOf maps the kind to class-name prefixes, and KindMetric checks each frame against them
 * through the snapshot database.
 */
package com.alvero.ui.highlevel;

import com.alvero.actions.MenuBuilder;
import com.alvero.calltree.AllocationPanel;
import com.alvero.calltree.CallTreeModel;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.i.callstats.CallTimes;
import com.alvero.snapshot2.FilteredMetric;
import com.alvero.snapshot2.HighLevelKind;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;

import org.jetbrains.annotations.NotNull;

/**
 * The methods of one high-level API (database, web or JNDI) with the CPU time and calls spent in
 * them.
 */
public final class HighLevelPanel extends AllocationPanel {
  public HighLevelPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull CallTimes nodeCache,
                        @NotNull String settingsKey, @NotNull ReportName reportName, @NotNull HighLevelKind kind) {
    // The empty-state text is built from the report name's description.
    super(session, db, SampleKind.CPU, filter(db, CallTreeModel.createMeasures(nodeCache, true, true), kind), null, settingsKey,
          reportName, MenuBuilder.compactMenu(session), TopicEntry.NONE, "No " + reportName.myDescription + " calls recorded", true);
  }

  @NotNull
  private static Metric[] filter(@NotNull SnapshotDatabase db, @NotNull Metric[] metrics, @NotNull HighLevelKind kind) {
    Metric[] result = new Metric[metrics.length];
    for (int i = 0; i < metrics.length; i++) {
      // Every measure gets the same package filter for this kind.
      result[i] = new KindMetric(db, metrics[i], packagesOf(kind));
    }
    return result;
  }

  @NotNull
  static String[] packagesOf(@NotNull HighLevelKind kind) {
    switch (kind) {
      case DATABASE: return new String[]{"java.sql.", "javax.sql."};
      case WEB: return new String[]{"javax.servlet.", "jakarta.servlet."};
      // Any kind other than DATABASE or WEB falls through to the naming package.
      default: return new String[]{"javax.naming."};
    }
  }

  /**
   * A metric counted only in the frames of methods from the given packages.
   */
  private static final class KindMetric extends FilteredMetric {
    @NotNull private final SnapshotDatabase db;
    @NotNull private final String[] packages;

    KindMetric(@NotNull SnapshotDatabase db, @NotNull Metric delegate, @NotNull String[] packages) {
      super(delegate);
      this.db = db;
      this.packages = packages;
    }

    @Override
    protected boolean accepts(int frame) {
      MethodInfo method = db.getMethodOrNull(frame);
      // Frames whose method cannot be resolved are never counted.
      if (method == null) {
        return false;
      }
      String className = method.getClassRef().getFullName();
      for (String prefix : packages) {
        // Each prefix ends in a dot, so a package such as java.sqlx does not match java.sql.
        if (className.startsWith(prefix)) {
          return true;
        }
      }
      return false;
    }
  }
}
