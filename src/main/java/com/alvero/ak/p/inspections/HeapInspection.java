/*
 * Base for inspections that show a list or tree of results next to tabs for paths from GC roots
 * and for allocations. createComponent builds the results view from createResultsView.
 * countObjects later asks createResults for a ResultProvider, posts its results to the view on the
 * Swing event thread, and returns the summed counts. InspectionResult is the row type: an object
 * range over child ids with an optional class reference, whose count defaults to its child count.
 */
package com.alvero.ak.p.inspections;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.StyledText;
import com.alvero.ak.detailtabs.AllocationsTab;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.detailtabs.PathsFromGcRootsTab;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.export.ReportName;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.ak.heapview.ObjectRange;
import com.alvero.ak.heapview.OutgoingRefsView;
import com.alvero.ak.heapview.PathsToObjectPanel;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Checks;
import com.alvero.util.CollectionUtils;

import java.awt.EventQueue;
import java.util.List;
import java.util.Arrays;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HeapInspection extends AbstractHeapInspection {
  protected ResultsListener<Item> resultsView;

  protected HeapInspection(@NotNull SessionComponent session, @NotNull String name, @NotNull HeapSnapshot heap, @NotNull ObjectNode nodes, @NotNull String helpkey, @NotNull InspectionsPanel parent) {
    super(session, name, heap, nodes, helpkey, parent);
  }

  @Override
  @NotNull
  protected JComponent createComponent() {
    // `resultsView` is set only here. getResultsTable, getResultsPane and countObjects all need
    // createComponent to have run first.
    resultsView = createResultsView();
    JComponent component = new TabbedDetailsPane(resultsView,
        Arrays.asList(new Tab[]{new PathsFromGcRootsTab(session, getMemPart()), AllocationsTab.create(session, getMemPart())}),
        session.getSettingsRegistry()).getComponent();

    return component;
  }

  @NotNull
  protected final TreeScrollPane getResultsTable() {
    return (TreeScrollPane) resultsView.getComponent();
  }

  @Override
  protected final int countObjects(@NotNull ObjectNode nodes) {
    // Posts an empty update before the results are computed on the calling thread.
    SwingUtils.invokeLater(() -> resultsView.update(ObjectRange.EMPTY, false));

    final ResultProvider provider = createResults(nodes);

    // The results are handed to the view on the event thread; isAsyncUpdate decides whether the
    // view expands them.
    EventQueue.invokeLater(() -> resultsView.update(provider.getResults(), isAsyncUpdate()));

    // Sums getCount of each top-level result. For a result that overrides getCount, as the
    // duplicate-strings group does, that figure is used rather than the child count.
    int count = 0;
    for (InspectionResult result : provider.getResults()) {
      count += result.getCount();
    }

    return count;
  }

  /**
   * A subclass that returns true gets a fully expanded tree. InspectionResultsList rejects true
   * with an assertion.
   */
  protected boolean isAsyncUpdate() {
    return false;
  }

  protected abstract ResultsListener<Item> createResultsView();

  protected abstract ResultProvider createResults(ObjectNode nodes);

  @Override
  @NotNull
  protected LabeledScrollPane getResultsPane() {
    return getResultsTable();
  }

  public static class InspectionResult extends ObjectRange {
    @NotNull
    public static final InspectionResult[] EMPTY3 = new InspectionResult[0];
    @Nullable
    final ClassRef details;

    public InspectionResult(StyledText description, int[] children, long totalSize, @Nullable ClassRef details) {
      // The range always spans all children, from index 0 to children.length.
      super(description, children, 0, children.length, totalSize);
      this.details = details;
    }

    protected static void appendHeader(@NotNull StyledText description, @NotNull String text, @NotNull Icons icon) {
      description.appendIcon(icon.classIcon);
      description.appendGap(Spacing.GAP_SMALL);
      description.appendText(text);
    }

    @NotNull
    protected static StyledText buildDescription(@NotNull ClassRef classname, @NotNull Icons icon) {
      StyledText description = new StyledText();
      appendHeader(description, classname.getFullName(), icon);

      return description;
    }

    /**
     * Defaults to the number of children; subclasses can report a different figure.
     */
    public int getCount() {
      return size();
    }

    @Nullable
    public ClassRef getDetails() {
      return details;
    }

    @NotNull
    public static InspectionResult[] toArray(@NotNull List<? extends InspectionResult> list) {
      return list.toArray(new InspectionResult[0]);
    }
  }

  public interface ResultsListener<T> extends ComponentSource<T> {
    void update(Item[] results, boolean async);
  }

  public static class InspectionResultsTable extends OutgoingRefsView implements ResultsListener<Item> {

    public InspectionResultsTable(
        @NotNull SessionComponent session,
        @NotNull HeapSnapshot heap,
        @NotNull ReportName reportName,
        @NotNull String emptyText) {
      super(session, heap, new ArrayValue[0], reportName, emptyText, TITLE);
    }

    @Override
    public final void update(Item[] results, boolean async) {
      // Replaces the whole item list and clears the tree model so that it reflects the new items.
      items.clear();
      CollectionUtils.addAll(items, results);

      tree.clearModel();
      if (async) {
        tree.expandAll();
      }
    }
  }

  public static class InspectionResultsList extends PathsToObjectPanel implements ResultsListener<Item> {

    public InspectionResultsList(@NotNull SessionComponent session, @NotNull HeapSnapshot heap, @NotNull ReportName reportName, @NotNull String emptyText) {
      super(session, heap, ArrayUtils.EMPTY, reportName, emptyText);
    }

    @Override
    public final void update(Item[] results, boolean async) {
      // Only synchronous updates are accepted here. The results replace the rows of the path
      // model.
      if (async) {
        Checks.assertionFailed();
      }
      pathModel.setRows(results);
      treeView.clearModel();
    }
  }
}
