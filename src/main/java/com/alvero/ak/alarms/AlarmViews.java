/*
 * Static helpers that find an events view in which to show an event. getView saves the focus state
 * and then searches for a view. With a controller it searches the tabs of the view in the context;
 * without one it first performs the events-tab action and then searches the tabbed container.
 * showEvent shows a given row, and showEventAt shows the event nearest to a time.
 */
package com.alvero.ak.alarms;

import com.alvero.actions.EventsTab;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.TabContainer;
import com.alvero.util.Assertions;
import com.alvero.util.ProfilerException;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

public final class AlarmViews {

  /**
   * Picks the first EventsView tab whose snapshot is not available and selects that tab as a side
   * effect; throws RuntimeException when no tab qualifies.
   */
  @NotNull
  private static EventsView findFreeView(@NotNull TabContainer container) {
    for (int i = 0; i < container.getTabCount(); i++) {
      Component component = container.getComponentAt(i);
      if (component instanceof EventsView) {
        EventsView view = (EventsView) component;
        if (!view.isSnapshotAvailable()) {
          container.setSelectedIndex(i);
          if (view == null) {
            throw new IllegalStateException("Method must not return null");
          }
          return view;
        }
      }
    }
    throw new RuntimeException();
  }

  @NotNull
  public static EventsView getView(@NotNull SessionComponent session, @NotNull DataContext context,
                                   @NotNull SnapshotDatabase myDb) {
    FocusStateStack.saveStateOf(context);

    EventsView view;
    if (myDb.getController() != null) {
      TabContainer tabs = context.requireValue(DataKeys.ViewKey).getTabs();
      view = findFreeView(tabs);
    } else {
      new EventsTab(session).perform(context);
      view = findFreeView(context.requireValue(DataKeys.TabbedKey));
    }

    return view;
  }

  public static void showEvent(@NotNull SessionComponent session, @NotNull DataContext context, @NotNull Row row) {
    EventsView view = getView(session, context, row.table.myDb);
    view.showEvent(row, true);
  }

  /**
   * time must be zero or more, and a negative value triggers Assertions.fail; a ProfilerException
   * is thrown when the timeline finds no event near the time.
   */
  public static void showEventAt(@NotNull SessionComponent session, @NotNull DataContext context, @NotNull SnapshotDatabase myDb,
                                 long time) {
    if (time < 0) {
      Assertions.fail();
    }

    EventsView view = getView(session, context, myDb);
    Row row = view.timeline.findNearestEvent(time);
    if (row == null) {
      throw new ProfilerException("No event to show");
    }

    view.showInTimeline(row);
  }
}
