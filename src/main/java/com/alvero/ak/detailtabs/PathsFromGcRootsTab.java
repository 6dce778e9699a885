/*
 * Offers a detail tab of paths from GC roots to one target object, under a default or caller-given
 * name and description. It is applicable when the context holds a thread or any data.
 * createComponent picks the target in order of priority: first the thread's class id, then the
 * selection, then the context's own index. A selection of several objects, or of none, goes to a
 * MergedPathsPanel instead. The chosen index feeds a PathsToObjectPanel whose paths start at GC
 * roots.
 */
package com.alvero.ak.detailtabs;

import com.alvero.actions.FindPathsAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.IncomingRef;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TopicEntry;
import com.alvero.util.Assertions;
import com.alvero.ak.diff.view.MergedPathsPanel;
import com.alvero.ak.heapview.PathsToObjectPanel;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class PathsFromGcRootsTab extends Tab {
  @NotNull private final SessionComponent session;
  @NotNull private final HeapSnapshot selection;

  /**
   * Returned by getDescription, so the four-argument constructor can relabel the tab.
   */
  private final String myDescription;

  public PathsFromGcRootsTab(@NotNull final SessionComponent session, @NotNull final HeapSnapshot selection) {
    this(session, selection, "Paths from GC Roots", "Paths from GC Roots to objects selected in the upper table");
  }

  public PathsFromGcRootsTab(@NotNull final SessionComponent session, @NotNull final HeapSnapshot selection,
                             @NotNull final String name, @NotNull final String description) {
    super(name);
    this.session = session;
    this.selection = selection;
    myDescription = description;
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "No objects are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @Override
  public ActionSource createActionSource() {
    return new ActionSource() {
      @NotNull
      @Override
      public TopicEntry getAction() {
        return PathsToObjectPanel.pathsSection;
      }

      @NotNull
      @Override
      public String getActionName() {
        //noinspection SpellCheckingInspection
        return "Calculate paths";
      }

      @NotNull
      @Override
      public Icon getActionIcon() {
        return session.getIcons().pathsIcon;
      }
    };
  }

  @Override
  public boolean isApplicable(@NotNull final DataContext dataContext) {
    return dataContext.hasValue(DataKeys.ThreadKey) ||
           DataAccessors.hasData(dataContext);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull final DataContext dataContext) {
    // Zero means no target yet, and each later source is tried only while it stays zero. For
    // example, with no thread and a selection of exactly one object at index 42, targetId becomes
    // 42 and the single-object panel is built.
    int targetId = 0;
    final HeapClass threadObject = dataContext.getValue(DataKeys.ThreadKey);
    if (threadObject != null) {
      targetId = threadObject.getClassId();
      if (targetId == 0) {
        // A thread whose class id is 0 stops here with a message instead of falling through to the
        // selection.
        return SwingUtils.createMessagePanel("Paths to the system class loader cannot be shown");
      }
    }

    if (targetId == 0) {
      final IncomingRef selectionNote = dataContext.getValue(DataKeys.SelectionKey);
      if (selectionNote != null) {
        final ObjectNode objects = selection.acquireMarker();
        selectionNote.collect(objects);
        // A count of 0 also takes this branch, so an empty selection yields a merged panel, not a
        // lookup by index.
        if (objects.getCount() != 1) {
          return new MergedPathsPanel(session, selection, objects);
        } else {
          final BitMarkerIterator iterator = objects.iterator();
          // With a count of one the iterator must yield a value, so failing to advance breaks that
          // invariant.
          if (!iterator.advance()) Assertions.fail();

          targetId = iterator.getMyValue();
        }
      }
    }

    if (targetId == 0) targetId = DataAccessors.getIndex(dataContext);

    return new PathsToObjectPanel(session, selection, new FindPathsAction.GcRootsSource(),
                                  new FindPathsAction.ObjectIndexSource(targetId, selection), null, null).getComponent();
  }
}
