/*
 * Popup action group that, for the row selected in the data context, offers one sub-action per
 * chart-bearing entry found in the session's tab container. Subclasses supply the selected row;
 * prepare rebuilds the sub-actions on every call. Running a sub-action switches to its tab,
 * resolves the chart and adds a thread bar at the sample nearest the row's start time.
 */
package com.alvero.ak.alarms;

import com.alvero.ui.ButtonPanel;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabContainer;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ui.actions.Visibility;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions2.SessionPanel;
import com.alvero.charts.PerformanceChartsPanel;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ui.SelectableItem;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.SnapshotDatabase;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ViewInGraphAction extends ActionGroup {
  @NotNull private final SnapshotDatabase myDb;

  public ViewInGraphAction(@NotNull SnapshotDatabase db) {
    myDb = db;
    setText2("View in Graph");
    setVisibility(Visibility.POPUP);
  }
  
  @Override public final void prepare(@NotNull DataContext dc) {
    // Earlier sub-actions are removed so repeated prepare calls do not pile up entries.
    clear();

    final Row row = findSelectedItem(dc);
    // Without a selected row the group stays empty and disabled.
    if (row == null) {
      setEnabled(false);
      return;
    }
    setEnabled(true);

    ArrayList<TabEntry> tabs = collectTabs(dc);

    for (final TabEntry t : tabs) {
      ToolbarAction a = new ToolbarAction() {
        {
          setText2(t.myName);
          setIcon(t.tabbedPane.getIconAt(t.tabIndex));
        }

        @Override 
        public void perform(@NotNull DataContext dc) {          
          t.tabbedPane.setSelectedIndex(t.tabIndex);

          Chart<?> panel = t.getGraphPanel();
          if (panel != null) {
            // add bar at time
            long startMs = row.getStart() / 1000000;
            int i = TimelineUtil.findNearestIndex(myDb, startMs);

            TimelineUtil.addThreadBar(myDb, panel, i);
          }
        }   
        
        @Override 
        public void prepare(@NotNull final DataContext dc) {
          // This checks the database of the row's table, not myDb, which is used for the bar.
          final boolean isActive = row.table.myDb.getLastIndex() >= 0;
          setEnabled(isActive);
        }
      };
      add(a);
    }
  }   

  @Nullable protected abstract Row findSelectedItem(@NotNull DataContext dc);

  /**
   * Holds a tab's index, title and container; getGraphPanel resolves the chart only when the
   * sub-action runs.
   */
  private static abstract class TabEntry {
    final int tabIndex;
    final String myName;
    final TabContainer tabbedPane;

    public TabEntry(int tabIndex, String name, TabContainer tabbedPane) {
      this.tabIndex = tabIndex;
      this.myName = name;
      this.tabbedPane = tabbedPane; 
    }

    @Nullable public abstract Chart<?> getGraphPanel();
  }

  /**
   * The container comes from the SessionPanel under the view key when present, otherwise from
   * requireValue on the tabbed key.
   */
  private static ArrayList<TabEntry> collectTabs(DataContext dc) {
    final ArrayList<TabEntry> l = new ArrayList<TabEntry>();

    final TabContainer tabbedPane;
    SessionPanel p = dc.getValue(DataKeys.ViewKey);
    if (p != null) {
      tabbedPane = p.getTabs();
    } else {
      tabbedPane = dc.requireValue(DataKeys.TabbedKey);      
    }

    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      final int tabIndex = i;
      SwingUtils.forEachComponentWhile(tabbedPane.getComponentAt(i), JComponent.class, tabComponent -> {
        String name = tabbedPane.getTitleAt(tabIndex);
        if (tabComponent instanceof Chart) {
          l.add(new TabEntry(tabIndex, name, tabbedPane) {
            @Override
            @NotNull public Chart<?> getGraphPanel() {
              Chart<?> cr = (Chart<?>) tabComponent;
              if (cr == null) throw new IllegalStateException();
              return cr;
            }
          });
          // The chart's own children are not searched.
          return false;
        }

        if (tabComponent instanceof ButtonPanel) {
          final ButtonPanel buttonPanel = (ButtonPanel) tabComponent;
          final SelectableItem item = buttonPanel.getSelected();
          // A button panel with no selected item adds nothing and falls through, so its children
          // are still searched.
          if (item != null) {
            l.add(new TabEntry(tabIndex, name, tabbedPane) {
              @Override
              @Nullable public Chart<?> getGraphPanel() {
                // Selecting the item first makes its card the shown one, so the lookup searches
                // that card; with no chart there it returns null and perform only switches tabs.
                buttonPanel.select(item);

                // get public panel of the item
                Component cc = buttonPanel.getComponentCache().getShownCard();                      
                return SwingUtils.findComponent(Chart.class, cc);                                                                                    
              }        
            });
            return false; // don't recurse into ButtonPanel
          }
        }

        if (tabComponent instanceof PerformanceChartsPanel) {
          l.add(new TabEntry(tabIndex, name, tabbedPane) {
            @Override
            @Nullable public Chart<?> getGraphPanel() {
              return ((PerformanceChartsPanel)tabComponent).getFirstChart();
            }        
          });
          return false; // don't recurse into PerformanceChartsPanel
        }
        return true;
      });
    }
    return l;
  }     
}
