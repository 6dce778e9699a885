/*
 * Shows one repository as a builds list beside the selected build's event tree table, stacked
 * above that build's telemetry charts. Selecting a build or changing the mode runs showEvents,
 * which rebuilds the event table from scratch and then calls showCharts; selecting an event
 * redraws only the charts. Chart actions call selectEvent, which switches the mode combo box
 * (triggering showEvents) and then selects the event in the rebuilt table held in eventTable.
 * eventTable is the only field that changes after construction.
 */
package com.alvero.youmonitor.events;

import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.TabbedPane2;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.TestTreeUtils;
import com.alvero.youmonitor.events.EventTreeModel.ViewMode;
import com.alvero.youmonitor.repository.RepositoryView;
import com.alvero.youmonitor.repository.Session2;
import com.alvero.youmonitor.telemetry.LogDetails;
import com.alvero.youmonitor.telemetry.TelemetryMetric;
import com.alvero.youmonitor.telemetry.TelemetryRecord;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The builds of an open repository beside the events of the selected build: a tree table in the
 * mode chosen above it, over the build's telemetry charts. The charts mark the event selected in
 * the tree; their "View Nearest Event in" actions select an event in the tree.
 */
public final class BuildsView {
  @NotNull
  private final TabbedPane2 panel = new TabbedPane2(TabbedPane2.TabPlacement.LEFT_AND_RIGHT);
  @NotNull
  private final TreeTable<Session2> builds;
  /**
   * Its action listener rebuilds the event table, so setting the mode from code, as selectEvent
   * does, rebuilds it too.
   */
  @NotNull
  private final JComboBox<ViewMode> mode = new JComboBox<>(ViewMode.values());
  /**
   * Holds at most one scroll pane, because showEvents empties it before adding.
   */
  @NotNull
  private final JPanel events = new JPanel(new BorderLayout());
  /**
   * Zero rows means as many rows as needed in one column, so charts stack vertically, one per
   * metric name.
   */
  @NotNull
  private final JPanel charts = new JPanel(new GridLayout(0, 1));
  /**
   * The table currently shown in events; null until a build is selected and whenever none is.
   */
  @Nullable
  private TreeTable<LogEvent> eventTable;

  public BuildsView(@NotNull RepositoryView view) {
    builds = new TreeTableBuilder<Session2>()
      .withSource(new TreeModel2<Session2>(new Session2[0]) {
        @NotNull
        @Override
        protected Session2[] getElements() {
          // loaded here, so that the list shows the builds' names
          List<? extends Session2> result = view.getBuilds();
          result.forEach(Session2::load);
          return result.toArray(new Session2[0]);
        }
      })
      .addColumn(new ColumnDefinition<>("Build", null, new CellRendererBase<Session2>() {
        @Override
        protected void render(@NotNull CellContext<? extends Session2> context) {
          setText(context.value.getName());
        }
      }))
      .withSortModeName("Builds")
      .setAutoSort(false)
      .build();
    // The listener instance is not stored; its callback ignores the passed build and rereads the
    // selection in showEvents.
    new TableSelectionListener<Session2>(builds) {
      @Override
      protected void selectionChanged(@Nullable Session2 build) {
        showEvents();
      }
    };
    // A new mode needs a new EventTreeModel, so the whole table is rebuilt rather than refreshed.
    mode.addActionListener(e -> showEvents());

    JPanel top = new JPanel(new BorderLayout());
    top.add(mode, BorderLayout.NORTH);
    top.add(events, BorderLayout.CENTER);
    TabbedPane2 build = new TabbedPane2(TabbedPane2.TabPlacement.TOP_AND_BOTTOM);
    build.setFirstComponent(top);
    build.setSecondComponent(charts);
    panel.setRatio(0.2);
    panel.setFirstComponent(new TreeScrollPane(builds));
    panel.setSecondComponent(build);
    // Fills the panels for whatever build is selected at construction, leaving them empty if none
    // is.
    showEvents();
  }

  @NotNull
  public JComponent getComponent() {
    return panel;
  }

  private void showEvents() {
    // Everything is cleared first, so with no selection both panels end up blank rather than
    // showing the previous build.
    events.removeAll();
    charts.removeAll();
    eventTable = null;
    Session2 build = builds.getSelectedObject();
    if (build != null) {
      // The cast holds because the combo box is filled only with ViewMode values.
      EventTreeModel model = new EventTreeModel((ViewMode) mode.getSelectedItem(), build);
      // Only isInclusive is overridden; the metric supplies the comparators and cell layers of the
      // start and duration columns below.
      EventMetric<LogEvent> metric = new EventMetric<LogEvent>() {
        @Override
        public boolean isInclusive() {
          return false;
        }
      };
      TreeTable<LogEvent> table = new TreeTableBuilder<LogEvent>()
        .withSource(model)
        .addColumn(new ColumnDefinition<>("Event", null, new CellRendererBase<LogEvent>() {
          @Override
          protected void render(@NotNull CellContext<? extends LogEvent> context) {
            setText(TestTreeUtils.displayName(context.value));
          }
        }))
        .addColumn(new ColumnDefinition<>(EventMetric.startLabel, metric.byStartTime(model), metric.createIndexedLayer(build, model),
                                          EventMetric.startDescription))
        .addColumn(new ColumnDefinition<>(EventMetric.durationLabel, metric.byDuration(TimeInclusion.INCLUSIVE, model),
                                          metric.createLayer(TimeInclusion.INCLUSIVE, model, build.getDuration()), EventMetric.durationDescription))
        .withSortModeName("Events")
        .build();
      // Event selection touches only the charts; the table itself is left as it is.
      new TableSelectionListener<LogEvent>(table) {
        @Override
        protected void selectionChanged(@Nullable LogEvent event) {
          showCharts(build, event);
        }
      };
      events.add(new TreeScrollPane(table), BorderLayout.CENTER);
      // Set only once the table is built and added, so selectEvent works on the table actually on
      // screen.
      eventTable = table;
      // Draws charts for the table's initial selection, which may be null.
      showCharts(build, table.getSelectedObject());
    }
    // Needed because children were removed and added after the panel was laid out.
    events.revalidate();
    events.repaint();
  }

  private void showCharts(@NotNull Session2 build, @Nullable LogEvent event) {
    charts.removeAll();
    EventGraphs graphs = new EventGraphs(build, event);
    // Both chart actions go through selectEvent: this one in timeline mode, the next in plain list
    // mode.
    graphs.setOnTimelineSelected(e -> selectEvent(ViewMode.TIMELINE, e));
    graphs.setOnEventSelected(e -> selectEvent(ViewMode.PLAIN_LIST, e));
    // Collects metric names over all aggregates, dropping duplicates but keeping first-seen order,
    // so a metric reported by two aggregates still gets one chart.
    LinkedHashSet<String> names = new LinkedHashSet<>();
    for (LogDetails details : build.getAggregates()) {
      for (TelemetryMetric metric : details.getMetrics()) {
        names.add(metric.name);
      }
    }
    for (String name : names) {
      Chart<TelemetryRecord> chart = graphs.createGraph(name);
      // createGraph may give null for a name; such a name gets no chart.
      if (chart != null) {
        charts.add(chart);
      }
    }
    charts.revalidate();
    charts.repaint();
  }

  private void selectEvent(@NotNull ViewMode viewMode, @NotNull LogEvent event) {
    // This notifies the mode listener, which runs showEvents and replaces eventTable, so the table
    // is read only after this call.
    mode.setSelectedItem(viewMode);
    TreeTable<LogEvent> table = eventTable;
    // Null when no build is selected, leaving nothing to select in.
    if (table == null) {
      return;
    }
    // In the timeline tree an event may sit under its ancestors, so they are expanded before
    // selecting; the plain list has every event at the top already.
    if (viewMode == ViewMode.TIMELINE) {
      // the event's place in the tree is known once the tree is loaded
      table.getTreeModel().expandAll();
      table.expandObjects(event);
    }
    table.selectObject(event);
    // Scrolls the selected row into view using its first cell's rectangle.
    table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, true));
  }
}
