/*
 * Opens a new Events tab whose model comes from a subclass and whose row map comes from an
 * existing view, then shows the intersecting events in it. Subclasses supply the filter model,
 * scoped by respectThreads, and the intersecting event table. prepare enables the action only when
 * that table is non-null. perform needs a tabbed pane in the context and refreshes the source
 * timeline before building the tab.
 */
package com.alvero.ak.alarms;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.Row;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.util.Checks;
import com.alvero.util.ProfilerException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EventsInRangeAction extends ToolbarAction {
  @NotNull
  private final SessionComponent session;
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final EventsView timelineView;
  /**
   * Fixed per instance. It chooses the action text and is passed to createEventsModel.
   */
  private final boolean respectThreads;

  protected EventsInRangeAction(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull EventsView view, boolean respectThreads) {
    this.session = session;
    myDb = db;
    timelineView = view;

    this.respectThreads = respectThreads;
    if (respectThreads) {
      setText2("View in New Tab (Respecting Threads)");
    } else {
      setText2("View in New Tab (In All Threads)");
    }
    setDescription("Open new 'Events' tab with intersecting and dependent events");
  }

  @NotNull
  protected abstract AbstractObjectFilter createEventsModel(boolean respectThreads);
  @Nullable
  protected abstract EventTable getIntersectingEvents();

  @Override
  public final void perform(@NotNull DataContext dataContext) {
    // Without a tabbed pane the action cannot add a tab, so it throws with a user-facing message.
    TabbedPane tabbedPane = dataContext.getValue(DataKeys.TabbedKey);
    if (tabbedPane == null) {
      throw new ProfilerException("This action is available in captured snapshots only");
    }
    timelineView.timeline.refresh();

    EventsView eventsView = new EventsView(session, myDb,
        createEventsModel(respectThreads),
        timelineView.buildRowMap(), ViewMode.ALL, null);
    tabbedPane.addTab("Events in Range", session.getIcons().eventsIcon, eventsView);

    // This is queried after the tab is added. It relies on prepare's non-null condition still
    // holding, and fails the check otherwise.
    EventTable events = getIntersectingEvents();
    if (events == null) {
      Checks.fail();
    }
    // Focus state is saved before showEvent moves the new view to the events' row.
    FocusStateStack.saveStateOf(dataContext);
    eventsView.showEvent(Row.of(events), false);
  }

  @Override
  public final void prepare(@NotNull DataContext dataContext) {
    setEnabled(getIntersectingEvents() != null);
  }
}
