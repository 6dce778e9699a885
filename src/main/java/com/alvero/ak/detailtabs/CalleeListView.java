package com.alvero.ak.detailtabs;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.calltree.AllocationPanel;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detail tab listing the methods called directly by the method selected in the upper table, with
 * the metrics of those calls.
 */
public final class CalleeListView extends Tab {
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
  public String getEmptyMessage() {
    return MergedCalleesView2.NO_METHOD_MESSAGE;
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Methods called from method selected in the upper table";
  }

  @Override
  public boolean isApplicable(@NotNull DataContext context) {
    return DataAccessors.findLeafValue(context) != null;
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext context) {
    int caller = DataAccessors.requireValue(context).getIndex();
    Metric[] callees = new Metric[metrics.length];
    for (int i = 0; i < metrics.length; i++) {
      callees[i] = new CalleeEntry(db, metrics[i], caller);
    }
    return new AllocationPanel(session, db, kind, callees, objects, settingsKey, new ReportName("Callee list"), menu, topic, emptyText, false);
  }

  /**
   * A metric counted only in the frames whose caller frame belongs to the given method.
   */
  public static final class CalleeEntry extends Metric {
    @NotNull private final SnapshotDatabase db;
    @NotNull public final Metric delegate;
    private final int callerMethod;

    public CalleeEntry(@NotNull SnapshotDatabase db, @NotNull Metric delegate, int callerMethod) {
      this.db = db;
      this.delegate = delegate;
      this.callerMethod = callerMethod;
    }

    private boolean isCallee(int frame) {
      int parent = db.getFrameParent(frame);
      return parent > 0 && db.getFrameMethodIndex(parent) == callerMethod;
    }

    @Override
    public String getName() {
      return delegate.getName();
    }

    @Override
    public String getDescription() {
      return delegate.getDescription();
    }

    @Override
    public boolean isStatic() {
      return delegate.isStatic();
    }

    @Override
    public long getRatio() {
      return delegate.getRatio();
    }

    @Override
    public Kind getKind() {
      return delegate.getKind();
    }

    @Override
    public ColumnCalculator.FormatMode getValueMode() {
      return delegate.getValueMode();
    }

    @Override
    public long getCount(int node) {
      return isCallee(node) ? delegate.getCount(node) : 0;
    }

    @Override
    public long computeFor(ProfiledThread thread, int index) {
      return isCallee(index) ? delegate.computeFor(thread, index) : 0;
    }
  }
}
