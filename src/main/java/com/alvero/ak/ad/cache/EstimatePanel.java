/*
 * Keeps a CPU estimation view in step with the time range selected on the graph. Changes to the
 * filtered object set, to its selection, to the leaf selection of its static references and to the
 * thread combo all call refresh. refresh turns the selected range and a row filter into a
 * ConditionalFilter and passes it, with any pattern match set, to the estimation view. The combo
 * decides whether the row filter covers just the selected thread or every shown thread.
 */
package com.alvero.ak.ad.cache;

import com.alvero.collections.primitive.IntSet;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.ConditionalFilter;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.RowFilter;
import com.alvero.ui.Spacing;
import com.alvero.ak.actions.ToolbarButton;
import com.alvero.ak.telemetry.ClearSelectionAction;
import com.alvero.ak.telemetry.CpuEstimationPanel;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.SelectionModel;

import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

final class EstimatePanel {
    @NotNull private final FilteredObjectSet context;
    @NotNull private final SelectorPanel selector;
    @NotNull private final CpuEstimationPanel estimateView;

    EstimatePanel(@NotNull SessionComponent session, @NotNull FilteredObjectSet context) {
        this.context = context;
        // Any update kind and any selection change lead to a refresh, so the estimate follows both
        // the filter and the selected row.
        context.addListener(new FilteredObjectSet.ChangeListener2() {
            @Override
            public void onUpdate(@NotNull FilteredObjectSet.UpdateKind kind) {
                refresh();
            }

            @Override
            public void onSelectionChanged(int now, int before) {
                refresh();
            }
        });
        selector = new SelectorPanel();
        estimateView = new CpuEstimationPanel(session,
                                              context.myDb,
                                              "statesAndEvents.estimated.calltree",
                                              "To estimate CPU usage, select time range on the graph above",
                                              "Impossible to estimate CPU usage for selected time range, because\n" +
                                              "it does not contain sufficient number of recorded stack trace samples.\n" +
                                              "Possibly the range is too short, or stack trace telemetry was disabled.\n\n" +
                                              "Hints:\n\n" +
                                              "- Select a wider range\n\n" +
                                              "- Click on the graph to see nearest available stack trace\n");
        // The selector becomes the header of the estimation view, so it has to exist before this
        // call.
        estimateView.setHeader(selector);
        context.staticRefs.addListener(new SelectionModel.SelectionListener() {
            @Override
            public void selectionChanged(@NotNull SelectionModel.SelectionEvent e) {
                // Selection events refresh only when multi-select is off and a leaf is selected;
                // other events leave the shown estimate as it is.
                if (!e.isMultiSelectEnabled() && e.getSelectionModel().hasLeafSelection())
                    refresh();
            }
        });
    }

    @NotNull
    final JComponent getComponent() {
        return estimateView;
    }

    private void refresh() {
        final HoverResult range = context.staticRefs.getSelection();
        selector.showSelectedRange(range);
        if (range != null) {
            PatternFilter f = context.getPatternFilter();
            // Without a pattern filter the collapsed set is null.
            ObjectKey collapsed = f != null ? f.getMatchSet() : null;
            // The range bounds are scaled by 1,000,000 for the filter, so a range of 5..8 becomes
            // 5,000,000..8,000,000.
            estimateView.showRange(new ConditionalFilter(createFilter(),
                                                         range.start * 1000000L,
                                                         range.end * 1000000L),
                                   collapsed);
        } else {
            // With no selected range, both the filter and the collapsed set are passed as null.
            estimateView.showRange(null, null);
        }
    }

    @NotNull
    private RowFilter createFilter() {
        // Combo index 0 is "Selected Thread"; every other index means the shown threads.
        if (selector.threadCombo.getSelectedIndex() == 0) {
            // The index is captured now, so the filter does not follow later selection changes by
            // itself; the selection listener rebuilds it through refresh.
            final int index = context.getSelectedIndex();
            return new RowFilter() {
                @Override
                public boolean isMatched(int i) {
                    return i == index;
                }
            };
        } else {
            ArrayList<ThreadRow> threadStates = context.getFilteredItems();
            final IntSet set = new IntSet(threadStates.size());
            // The slots of all filtered rows go into one set, and duplicates collapse; with slots
            // 3 and 7 the filter matches only ids 3 and 7.
            threadStates.forEach(state -> set.add(state.threadState.slot));
            return new RowFilter() {
                @Override
                public boolean isMatched(int id) {
                    return set.contains(id);
                }
            };
        }
    }

    private final class SelectorPanel extends CpuEstimationPanel.RangeInfoPanel {
        @NotNull private final JComboBox<String> threadCombo;

        public SelectorPanel() {
            super();
            threadCombo = SwingUtils.createComboBox(new String[]{"Selected Thread", "Shown Threads"});
            UsageStatistics.registerComponent(this);
            setContent(buildControls());
        }

        @NotNull
        private JComponent buildControls() {
            GridBagPanelBuilder b = new GridBagPanelBuilder(Integer.MAX_VALUE);
            b.add(new ToolbarButton(new ClearSelectionAction(context.staticRefs))).setInsetTop(Spacing.scale(0.5));
            b.add(new JLabel("CPU usage estimation for"));
            // Chosen before the change listener is attached, so it triggers no refresh while the
            // enclosing panel's selector and estimateView fields are still unassigned.
            threadCombo.setSelectedIndex(1);
            SwingUtils.onSelectionChange(threadCombo, () -> refresh());
            b.add(threadCombo).setInsetBottom(Spacing.scale(0.5)).setInsetTop(Spacing.scale(2));
            return b.createOpaquePanel();
        }
    }
}
