/*
 * Provides the shared logic for actions that open a tab of reference paths from a source filter to
 * a target filter. perform asks the subclass for a dialog; with one, a FindPathsRequest is loaded
 * into the dialog, edited and stored back under the action key. Without one, the source is all GC
 * roots and the target is the object index or the selection in the context. Both branches build a
 * PathsToObjectPanel and add it as a tab named "source -> target". The nested Filter classes
 * supply these endpoints.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.RootType;
import com.alvero.i.b.query.Filter;
import com.alvero.i.b.query.KindFilter;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.dialogs.FindPathsDialog;
import com.alvero.ui.dialogs.FindPathsRequest;
import com.alvero.ak.heapview.PathsToObjectPanel;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class FindPathsAction extends ToolbarAction
  {
  @NotNull protected final SessionComponent session;
  @NotNull private final String dialogTitle;
  @NotNull private final String actionKey;

  protected FindPathsAction(@NotNull SessionComponent session,
                            @NotNull String dialogTitle,
                            @NotNull String actionId)
    {

    this.session = session;
    this.dialogTitle = dialogTitle;
    this.actionKey = actionId;
    }

  /**
   * Returning null selects the no-dialog branch of perform, which searches from GC roots to the
   * current context.
   */
  protected abstract FindPathsDialog createDialog();

  public final void perform(@NotNull DataContext context) {
    TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
    HeapSnapshot heap = DataAccessors.requireSnapshot(context);

    FindPathsDialog dialog = createDialog();

    // A request is built on every call from both registries, but only the dialog branch passes it
    // through rememberFor and recallFor.
    FindPathsRequest request = new FindPathsRequest(session.getSettingsRegistry(), session.getObjectSetRegistry());

    if (dialog != null) {
      // actionKey is the only value that differs between subclasses here; it goes to rememberFor
      // before loadRequest and to recallFor after storeRequest.
      request.rememberFor(actionKey);
      dialog.loadRequest(request);
      dialog.showDialog(dialogTitle);

      // Any nonzero exit code ends the action without opening a tab.
      int code = dialog.getExitCode();
      if (code != 0)
        return;
      dialog.storeRequest(request);
      request.recallFor(actionKey);

      // A confirmed dialog must have set both endpoints; a null endpoint is treated as an internal
      // error.
      if (request.target == null)
        Assertions.fail();

      if (request.source == null)
        Assertions.fail();
      }
    else {

      Filter target;
      // A zero index is taken as meaning no single object, which is also the value the index
      // dialog rejects.
      int objectIndex = DataAccessors.getIndex(context);
      if (objectIndex != 0)
        target = new ObjectIndexSource(objectIndex, heap);
      else {
        IncomingRef displayer = context.requireValue(DataKeys.SelectionKey);

        // This temporary marker is closed by try-with-resources and is used only to check the
        // selection; SetPathSource collects the selection again when it is evaluated.
        try (ObjectNode set = heap.acquireMarker()) {
          displayer.collect(set);

          // A selection of exactly one object skips canFindPaths; any other count, including zero,
          // is checked.
          if (set.getCount() != 1 && !canFindPaths(heap, set))
            return;
        }
        target = new SetPathSource(displayer);
      }

      request.source = new GcRootsSource();
      request.target = target;
    }

    JComponent pathPanel = new PathsToObjectPanel(session, heap, request.source, request.target, null, null).getComponent();

    // getClass() yields the concrete subclass, so the panel is registered under the specific path
    // action that opened it.
    UsageStatistics.registerComponentClass(pathPanel, getClass());

    FocusStateStack.saveStateOf(context);
    tabbedPane.addTab(request.source.getName() + " -> " + request.target.getName(), pathPanel);
  }

  /**
   * Returns true for an empty set, or as soon as one object has node flags of 0; for example flags
   * 4 and 0 give true, while 4 and 2 show the GC-roots message and give false.
   */
  private static boolean canFindPaths(HeapSnapshot heap, ObjectNode objects) {
    if (objects.isEmpty())
      return true;

    final BitMarkerIterator iter = objects.iterator();
    while (iter.advance())
      if (heap.getNodeFlags(iter.getMyValue(), true) == 0)
        return true;

    MessageDialogs.showInfo("Paths from GC roots to selected objects cannot be found\n" +
      "because all selected objects themselves are GC roots");
    return false;
    }


  /**
   * Target filter for one object: the display name is captured once at construction, and each
   * evaluate returns a new marker holding only that index.
   */
  public static final class ObjectIndexSource extends Filter
    {
    private final int objectIndex;
    private final String myName;

    public ObjectIndexSource(int objectIndex, @NotNull HeapSnapshot heap)
      {
      this.objectIndex = objectIndex;
      this.myName = heap.getDisplayName(objectIndex);
      }

    public ObjectNode evaluate(HeapSnapshot heap)
      {
      ObjectNode set = heap.acquireMarker();
      set.mark(objectIndex);
      return set;
      }

    @NotNull public String getName()
      {
      return myName;
    }
  }

  /**
   * Target filter over the context selection: each evaluate collects from the IncomingRef again
   * into a new marker, and the name is the provider's description.
   */
  private static final class SetPathSource extends Filter
    {
    private final IncomingRef provider;

    public SetPathSource(IncomingRef provider)
      {
      this.provider = provider;
      }

    public ObjectNode evaluate(HeapSnapshot heap)
      {
      ObjectNode set = heap.acquireMarker();
      provider.collect(set);
      return set;
      }

    @NotNull public String getName()
      {
      return provider.getDescription();
    }
  }

  /**
   * Source filter built over RootType.ALL_GC_ROOTS, with a fixed display name.
   */
  public static final class GcRootsSource extends KindFilter
    {
    public GcRootsSource()
      {
      super(RootType.ALL_GC_ROOTS);
      }

    @NotNull public String getName()
      {
      return "GC Roots";
      }
    }
  }
