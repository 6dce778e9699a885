/*
 * Tree model of log events whose shape comes from an EventTreeStructure chosen once from the view
 * mode, timeline or plain list, both built with MetricKind.DEFAULT. Roots and children come
 * straight from that structure, and child-key collection is handed to EventTreeUtil.
 */
package com.alvero.youmonitor.events;

import com.alvero.ak.table.TreeModel2;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.repository.Session2;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class EventTreeModel extends TreeModel2<LogEvent> {
  /**
   * toString returns the display name, so any list that shows the enum shows that text.
   */
  public enum ViewMode {
    TIMELINE("Timeline"),
    PLAIN_LIST("List of all events (with back traces)");
    
    @NotNull
    private final String myName;

    ViewMode(@NotNull String name) {
      myName = name;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  /**
   * Fixed at construction, so switching view mode requires a new model.
   */
  @NotNull
  final EventTreeStructure<LogEvent> model;
  
  public EventTreeModel(@NotNull ViewMode mode, @NotNull Session2 dataSource) {
    super(LogEvent.TYPE);
    switch (mode) {
      case TIMELINE:
        this.model = new TimelineTreeStructure(dataSource, MetricKind.DEFAULT);
        break;
      case PLAIN_LIST:
        this.model = new PlainListTreeStructure(dataSource, MetricKind.DEFAULT);
        break;
      // Reached only by a ViewMode constant that has no matching case above.
      default:
        throw new UnexpectedTypeException(mode);
    }
  }

  @NotNull
  @Override
  protected LogEvent[] getElements() {
    return model.getRoots();
  }

  @NotNull
  @Override
  protected LogEvent[] childrenOf(@NotNull LogEvent parent) {
    return model.getChildren(parent);
  }

  @Override
  public void collectChildKeys(@NotNull HashSet<Object> knownItems, @NotNull LogEvent value) {
    EventTreeUtil.collectKnownItems(knownItems, value);
  }
}
