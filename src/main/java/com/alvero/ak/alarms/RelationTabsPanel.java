/*
 * Shows one tab per root event table, each tab an EventsPanel inside a TabbedComponentPane. To
 * navigate to a row or a table, it walks up the parent chain to the root and opens that root's
 * tab. Tabs are created lazily by getOrCreatePanel, which appends them at the end, and
 * indexOfTable finds them again by scanning the tabs' nodes. A RecordUpdater on the database
 * rebuilds an existing root tab in place, at the same index, when some child table is not among
 * the tabs' nodes and the filter still has references in that root. Every EventsPanel built here
 * shares the same session, settings, database, filter and expansion map.
 */
package com.alvero.ak.alarms;

import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.component.SessionComponent;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.ForeignKeyField;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.statistics.UsageStatistics;
import com.alvero.util.Assertions;

import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RelationTabsPanel extends JPanel {
  @NotNull
  private final SessionComponent session;

  @NotNull
  private final SnapshotDatabase database;

  /**
   * May be null. It is handed to each EventsPanel and to hasAnyReferenceIn, which decides whether
   * a root gets a rebuilt tab.
   */
  @Nullable
  private final AbstractObjectFilter filter;

  /**
   * May be null. It is passed unchanged to every EventsPanel created here, including the ones the
   * updater rebuilds.
   */
  @Nullable
  private final HashMap<EventTable, ColumnSelection> expandState;

  @NotNull
  private final EventsView settings;

  @NotNull
  private final TabbedComponentPane<EventsPanel> tabs;

  public RelationTabsPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase database, @Nullable AbstractObjectFilter filter, @Nullable HashMap<EventTable, ColumnSelection> expandState, @NotNull EventsView settings) {
    super(new GridBagLayout());

    if (session == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (database == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (settings == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }
    UsageStatistics.registerComponent(this);

    this.session = session;

    this.database = database;

    this.filter = filter;

    this.expandState = expandState;

    this.settings = settings;

    this.tabs = new TabbedComponentPane();

    // Weights of 1.0 and Fill.BOTH let the tab pane take all the space the panel gets.
    add(this.tabs, new GridConstraints(0, 1, 1, 1, 1.0D, 1.0D, Anchor.CENTER, Fill.BOTH));

    // The updater is not stored in a field. performUpdate does not look at which reasons arrived
    // and rescans every table each time.
    new RecordUpdater<ThreadSnapshot>(database, this) {
      @Override
      protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
        if (reasons == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        HashSet builtTabs = new HashSet();

        // Collects the node of each EventsPanel found under the tab pane; a child table counts as
        // shown once it is one of these nodes.
        SwingUtils.forEachComponent(RelationTabsPanel.this.tabs, EventsPanel.class, panel -> {
          builtTabs.add(panel.node);
        });
        // root tables whose child tables are not shown in any tab yet
        HashSet parents = new HashSet();

        for (EventTable table : database.getTables()) {
          if ((table.hasParent()) && (!builtTabs.contains(table))) {
            parents.add(table.getRootTable());
          }
        }
        // Only a root that already has a tab (index not -1) is rebuilt. Roots without a tab wait
        // for getOrCreatePanel to create one on demand.
        for (EventTable table : database.getTables()) {
          if (!table.hasParent()) {
            int index = RelationTabsPanel.this.indexOfTable(table);

            if ((index != -1) && (parents.contains(table)))
              if (AbstractObjectFilter.hasAnyReferenceIn(table, RelationTabsPanel.this.filter)) {
                EventsPanel panel = new EventsPanel(session, RelationTabsPanel.this.settings, null, database, table, null, RelationTabsPanel.this.filter, RelationTabsPanel.this.expandState);

                // insertComponent replaces the tab at index instead of adding one, so the tab
                // count and order stay the same. Example: if the root at tab 2 has an unshown
                // child table, tab 2 gets a fresh EventsPanel under the same card key.
                RelationTabsPanel.this.tabs.insertComponent(panel.getTitle(), panel, index);
              }
          }
        }
      }
    };
  }

  /**
   * Returns the position of the first tab whose EventsPanel node equals the table, or -1 when none
   * does. Every tab component must be an EventsPanel for the cast to succeed.
   */
  private int indexOfTable(@NotNull EventTable table) {
    if (table == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int tabs = this.tabs.tabCount();
    for (int i = 0; i < tabs; i++) {
      EventsPanel builtTab = (EventsPanel) this.tabs.getComponentAt(i);
      if (builtTab.node.equals(table)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reuses the table's tab when indexOfTable finds one. Otherwise it builds an EventsPanel with no
   * extra node or row and appends it as the last tab. Callers here pass the root reached by
   * walking up the parent chain.
   */
  @NotNull
  private EventsPanel getOrCreatePanel(@NotNull EventTable node) {
    if (node == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int tabIndex = indexOfTable(node);

    EventsPanel result;

    if (tabIndex != -1) {
      result = ((EventsPanel) this.tabs.getComponentAt(tabIndex));
    } else {
      result = new EventsPanel(this.session, this.settings, null, this.database, node, null, this.filter, this.expandState);

      this.tabs.addComponent(result.getTitle(), result);
    }
    EventsPanel panel = result;
    if (panel == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return panel;
  }

  /**
   * Maps the row into each ancestor table, then selects the root's tab and hands the whole
   * table-to-row map to that panel. Example: row 7 of child table C, whose parent key resolves to
   * row 3 of root R, gives the map C to 7 and R to 3, and R's tab is opened.
   */
  void showEvent(@NotNull Row row, boolean focus) {
    if (row == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    IdentityMap path = new IdentityMap();
    EventTable table = row.table;
    int rowIndex = row.myRow;
    // walk up to the root table, mapping the row into each parent table
    while (true) {
      path.put(table, rowIndex);

      ForeignKeyField parentField = table.getParent();
      if (parentField == null) {
        break;
      }
      // Translates the row index through the foreign key into the parent table's row before moving
      // up, so each map entry pairs a table with its own row.
      rowIndex = parentField.resolveRow(rowIndex);
      table = table.getParentTable();
      if (table == null) Assertions.fail();

    }
    EventsPanel panel = getOrCreatePanel(table);

    this.tabs.selectComponent(panel);

    panel.selectNode(path, focus);
  }

  /**
   * Collects the table and all its ancestors, opens or creates the root's tab and asks that panel
   * to select all of them. Unlike showEvent, no row indexes are involved.
   */
  void showTable(@NotNull EventTable table) {
    if (table == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    HashSet path = new HashSet();
    EventTable cursor = table;
    while (true) {
      path.add(cursor);

      if (cursor.getParent() == null) {
        break;
      }
      cursor = cursor.getParentTable();
      if (cursor == null) Assertions.fail();

    }
    EventsPanel panel = getOrCreatePanel(cursor);

    panel.selectNodes(path);

    this.tabs.selectComponent(panel);
  }
}
