/*
 * Lists the callees of the selected method: createComponent wraps each configured metric in a
 * CalleeEntry bound to that method's index and shows the wrapped metrics in an AllocationPanel.
 * Each CalleeEntry counts a frame only when its parent frame's method is the selected one, so
 * every row is a direct call made from that method. The settings key, menu, topic and empty text
 * given at construction are passed through to the panel.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.calltree.AllocationPanel;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.FilteredMetric;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detail tab listing the methods called directly by the method selected in the upper table, with
 * the metrics of those calls.
 */
public final class CalleeListView extends SelectedMethodTab {
  @NotNull private final SessionComponent session;
  @NotNull private final SnapshotDatabase db;
  @NotNull private final SampleKind kind;
  @NotNull private final Metric[] metrics;
  @Nullable private final ObjectNode objects;
  @NotNull private final String settingsKey;
  @NotNull private final String emptyText;
  @NotNull private final ActionGroup menu;
  @NotNull private final TopicEntry topic;

  public CalleeListView(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull SampleKind kind, @NotNull Metric[] metrics,
                        @Nullable ObjectNode objects, @NotNull String settingsKey, @NotNull String emptyText, @NotNull ActionGroup menu,
                        @NotNull TopicEntry topic) {
    super("Callee List");
    this.session = session;
    this.db = db;
    this.kind = kind;
    this.metrics = metrics;
    this.objects = objects;
    this.settingsKey = settingsKey;
    this.emptyText = emptyText;
    this.menu = menu;
    this.topic = topic;
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Methods called from method selected in the upper table";
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext context) {
    // The selected method's index, which CalleeEntry compares with the method index of each
    // frame's parent.
    int caller = DataAccessors.requireValue(context).getIndex();
    // One filtered metric for each configured metric, in the same order, so the panel gets as many
    // metrics as it was configured with.
    Metric[] callees = new Metric[metrics.length];
    for (int i = 0; i < metrics.length; i++) {
      callees[i] = new CalleeEntry(db, metrics[i], caller);
    }
    return new AllocationPanel(session, db, kind, callees, objects, settingsKey, new ReportName("Callee list"), menu, topic, emptyText, false);
  }

  /**
   * A metric counted only in the frames whose caller frame belongs to the given method.
   */
  public static final class CalleeEntry extends FilteredMetric {
    @NotNull private final SnapshotDatabase db;
    /**
     * Method index, not frame index: every frame of that method counts as a caller.
     */
    private final int callerMethod;

    public CalleeEntry(@NotNull SnapshotDatabase db, @NotNull Metric delegate, int callerMethod) {
      super(delegate);
      this.db = db;
      this.callerMethod = callerMethod;
    }

    @Override
    protected boolean accepts(int frame) {
      // A parent of 0 or less is never accepted, so a frame with no parent is never counted.
      // Example: frame 12 with parent 4 is accepted only when getFrameMethodIndex(4) equals
      // callerMethod.
      int parent = db.getFrameParent(frame);
      return parent > 0 && db.getFrameMethodIndex(parent) == callerMethod;
    }
  }
}
