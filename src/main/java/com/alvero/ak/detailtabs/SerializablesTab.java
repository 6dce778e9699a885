/*
 * Offers a "Paths from Serializables" tab showing paths to the single selected object, starting
 * from objects of one class. It is applicable only when the context has a nonzero object index and
 * the selected tree-table row sits under a NonSerializableGroup. That group supplies the class id
 * used as the path source and an extra filter. SerializableRenderer tags each object on a path as
 * serializable or not.
 */
package com.alvero.ak.detailtabs;

import com.alvero.actions.FindPathsAction.ObjectIndexSource;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.TextBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.i.b.query.Filter;
import com.alvero.ak.p.inspections.NonSerializableInspection.NonSerializableGroup;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.util.Assertions;
import com.alvero.ak.heapview.PathsToObjectPanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class SerializablesTab extends Tab {
  @NotNull private final SessionComponent session;
  @NotNull private final HeapSnapshot selection;

  public SerializablesTab(@NotNull final SessionComponent session, @NotNull final HeapSnapshot selection) {
    super("Paths from Serializables");
    this.session = session;
    this.selection = selection;
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "Select an individual object in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Paths from serializable to object selected in the upper table";
  }

  @Override
  public boolean isApplicable(@NotNull final DataContext dataContext) {
    // A zero index rules the tab out before the tree is walked.
    return DataAccessors.getIndex(dataContext) != 0 && findEntry(dataContext) != null;
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull final DataContext dataContext) {
    final NonSerializableGroup entry = findEntry(dataContext);
    // isApplicable has already found a group for this context, so a null here breaks that
    // precondition.
    if (entry == null) Assertions.fail();

    return new PathsToObjectPanel(session, selection, new SerializableFilter(entry.classId), new ObjectIndexSource(DataAccessors.getIndex(dataContext), selection),
                                  new SerializableRenderer(), entry.filter).getComponent();
  }

  // Walks up from the selected tree node to the nearest enclosing group
  private NonSerializableGroup findEntry(@NotNull final DataContext context) {
    final JComponent component = context.getComponent();
    // Any other component type means no group can be found.
    if (!(component instanceof TreeTable)) return null;

    final TreeTable treeTable = (TreeTable) component;

    Object value = treeTable.getSelectedObject();
    while (!(value instanceof NonSerializableGroup)) {
      // Ends the walk with null once the selection, or a parent lookup, runs out without reaching
      // a group.
      if (value == null) return null;

      value = treeTable.getTreeModel().getParent(value);
    }


    return ((NonSerializableGroup)value);
  }

  /**
   * Path source that marks every reachable object whose class id equals the group's class id.
   */
  private static final class SerializableFilter extends Filter {
    private final int targetId;

    SerializableFilter(final int targetId) {
      this.targetId = targetId;
    }

    @Override
    public ObjectNode evaluate(final HeapSnapshot heap) {
      // Only objects in the snapshot's reachable set are scanned. For example, with reachable
      // indices 5 and 9 where only 9 has the target class, the result marks 9 alone.
      final ObjectNode res = heap.acquireMarker();

      final BitMarkerIterator it = heap.getReachableSetAll().iterator();
      while (it.advance()) {
        final int idx = it.getMyValue();
        if (heap.getClassId(idx) == targetId) res.mark(idx);
      }
      return res;
    }

    @Override
    @NotNull
    public String getName() {
      return "Serializables";
    }
  }

  public static class SerializableRenderer implements ReferenceFilter {
    /**
     * Serializable objects get hint styling and the rest get error styling, and each label is
     * followed by a small gap.
     */
    private final TextStyles serializableStyle = TextStyles.HINT;
    private final TextStyles nonSerializableStyle = TextStyles.ERROR;

    @Override
    public void decorate(@NotNull final TextBuilder builder, @NotNull final HeapSnapshot heap, final int objectId) {
      if (heap.getSerializationAnalyzer().isSerializable(heap.getClassId(objectId))) {
        builder.append("[Serializable]", serializableStyle);
        builder.append(Spacing.GAP_SMALL);
      } else {
        builder.append("[Non-Serializable]", nonSerializableStyle);
        builder.append(Spacing.GAP_SMALL);
      }
    }
  }
}
