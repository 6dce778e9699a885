/*
 * Swing panel that shows a CallTreeBase2 in a tree table and keeps it current. It builds the tree
 * with an anonymous subclass whose columnValue and getOptions delegate to this panel, so
 * subclasses of the panel can change the values and the collapse option. While the panel is in a
 * window, a filter listener rebuilds the tree and clears the view's model; setSelection does the
 * same for a new selection. SourceLinkProvider publishes, for the selected call node, a reference
 * whose collect marks the points passing through that node and hands them to the GraphUtils
 * marking calls.
 */
package com.alvero.calltree;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.FilterManager;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.export.ReportName;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.Checks;
import com.alvero.util.EventThreadGuard;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CallTreePanel extends JPanel {

  public CallTreePanel(@NotNull final SessionComponent session, @NotNull final SnapshotDatabase db,
      @NotNull ObjectKey selection, @NotNull final Metric[] columns, @Nullable final ObjectNode snapshot,
      @NotNull String dialogID, @NotNull ReportName sort, @NotNull ActionGroup group, TopicEntry topic,
      boolean filter, @NotNull final SampleKind sampleKind) {
    super(new BorderLayout());
    // Must be set before the tree is built, because rebuild in the CallTreeBase2 constructor calls
    // getOptions, whose lambda reads session.
    this.session = session;
    // The constructor builds the whole tree, so it must run off the event thread.
    EventThreadGuard.checkOffEventThread();

    UsageStatistics.registerComponent(this);

    selection.assertNotEmpty();
    Checks.checkNotEmpty(columns);

    callTree = new CallTreeBase2(session, db, selection, columns, filter, sampleKind) {
      @Override
      protected long columnValue(Metric metric, int key) {
        return CallTreePanel.this.columnValue(metric, key);
      }

      @Override
      @NotNull
      protected TargetActions getOptions() {
        TargetActions result = CallTreePanel.this.getOptions();
        if (result == null) {
          // Rejects a null from an overriding getOptions, since the tree calls shouldCollapse on
          // the result.
          throw new IllegalStateException("Method must not return null");
        }
        return result;
      }
    };

    // Row expansion and column settings are stored under dialogID in the session's settings
    // registry.
    treeView = new TreeTableBuilder<TreeNode>().withProvider(callTree).withSortMode(sort).withAutoExpand()
        .withSettings(session.getSettingsRegistry(), dialogID).build();
    add(new TreeScrollPane(treeView), BorderLayout.CENTER);

    // Rebuilds the tree from the current selection, then clears the view's model so it rereads the
    // new rows.
    refresher = () -> {
      callTree.rebuild();

      treeView.clearModel();
    };

    new SourceLinkProvider(treeView, snapshot);

    ContextUtil.attachBinding(treeView, topic);

    ActionGroup ag = group;
    // The expand-selected action is added to the given group before it becomes the view's popup
    // menu.
    ag = ExpandNodeAction.fillMenu(ag, ExpandNodeAction.ExpandMode.EXPAND_SELECTED);
    PopupMenus.setActionGroup(treeView, ag);
  }

  protected TargetActions getOptions() {
    // The collapse flag is read from the filter manager each time shouldCollapse runs, not when
    // this object is made.
    return () -> session.getFilterManager().collapse;
  }

  protected long columnValue(Metric metric, int idx) {
    // Default value per point is the metric's count.
    return metric.getCount(idx);
  }

  public final void setSelection(ObjectKey sel) {
    callTree.setSelection(sel);
    treeView.clearModel();
  }

  @Override
  public final void addNotify() {
    super.addNotify();
    // The listener is registered only while the panel is in a component hierarchy, so hidden
    // panels are not rebuilt.
    session.getFilterManager().addListener(refresher);
  }

  @Override
  public final void removeNotify() {
    session.getFilterManager().removeListener(refresher);
    super.removeNotify();
  }

  /**
   * Exposes the selected call node to context consumers as an IncomingRef.
   */
  protected final class SourceLinkProvider extends CallNodeAccessor {

    @Nullable
    private final ObjectNode snapshot;

    public SourceLinkProvider(@NotNull TreeTable<TreeNode> view, @Nullable ObjectNode snapshot) {
      super(view);
      this.snapshot = snapshot;
    }

    @Override
    protected void installHandlers() {
      super.installHandlers();
      ContextUtil.putValue(this.view, DataKeys.SelectionKey, this::getSourceLink);
    }

    @Nullable
    public IncomingRef getSourceLink() {
      IncomingRef result;

      // Without a snapshot, or with no selected call node, no reference is offered.
      if (snapshot == null) {
        result = null;
      }
      else {
        TreeNode tn = getSelectedRow();

        if (tn == null) {
          result = null;
        }
        else {
          if (!(tn.userObject instanceof CallNodeData)) {
            result = null;
          }
          else {
            final CallNodeData selected = (CallNodeData) tn.userObject;
            // Title and description name the root's method, the top frame, even when a deeper node
            // is selected.
            final CallNodeData root = selected.getRoot();

            result = new IncomingRef() {
              @Override
              public String getTitle() {
                return GraphUtils.describeAllocation(root.method, false);
              }

              @Override
              public String getDescription() {
                return GraphUtils.describeAllocation(root.method, true);
              }

              @Override
              public void collect(@NotNull final ObjectNode object) {
                // The cursor comes from the snapshot's memory part database, which the panel's own
                // db does not have to be.
                SnapshotDatabase db = snapshot.getMemPart().getDatabase();
                ObjectKey points = db.getCursor();

                callTree.collectMarked(selected, points);

                GraphUtils.markReachableFrom(db, points);
                GraphUtils.markInstancesOfClass(snapshot, points, null, object);

                // The cursor is released only after both marking calls have used it.
                db.releaseCursor(points);
              }
            };
          }
        }
      }

      return result;
    }
  }

  @NotNull
  private final SessionComponent session;

  @NotNull
  public final TreeTable<TreeNode> treeView;

  @NotNull
  private final CallTreeBase2 callTree;

  @NotNull
  private final FilterManager.FilterListener refresher;
}
