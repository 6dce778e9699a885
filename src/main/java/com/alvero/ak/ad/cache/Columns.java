/*
 * Builds the fixed sequence of columns shown for a thread summary: CPU time, chart, started,
 * finished and events. Each column's component comes from the ThreadSummaryPanel passed to
 * createComponent. Only the CPU time column and the chart get settings that differ from the
 * defaults.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.table.CellEditorFactory;
import com.alvero.util.ArrayUtils;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

final class Columns {
    @NotNull
    private final Column[] columns;

    public Columns() {
        // This column shows the panel's CPU time label and is the only right-aligned one.
        Column spacing = new Column() {
            @Override
            public JComponent createComponent(@NotNull ThreadSummaryPanel panel) {
                return panel.getCpuTimeLabel();
            }
        };
        spacing.setAlignment(CellEditorFactory.Alignment.RIGHT);
        // The chart column has no margin and starts hidden; other code must make it visible.
        Column chart = new Column() {
            @Override
            public JComponent createComponent(@NotNull ThreadSummaryPanel panel) {
                return panel.getChartComponent();
            }
        };
        chart.setMargin(0);
        chart.setVisible(false);
        Column columns[] = ArrayUtils.removeNulls(new Column[] {
            null, spacing, chart, new Column() {
                @Override
                public JComponent createComponent(@NotNull ThreadSummaryPanel panel) {
                    return panel.getStartedLabel();
                }
            },  new Column() {
                @Override
                public JComponent createComponent(@NotNull ThreadSummaryPanel panel) {
                    return panel.getFinishedLabel();
                }
            },  new Column(){
                @Override
                public JComponent createComponent(@NotNull ThreadSummaryPanel panel) {
                    return panel.getEventsLabel();
                }
            }
        });
        // n is the index of the final column, so only that column's spacing drops to 0. Every
        // other column keeps DEFAULT_SIZE.
        int n = columns.length - 1;
        columns[n].setSpacing(0);
        this.columns = columns;
    }

    /**
     * Returns the field array itself rather than a copy, so changes made through it are seen by
     * every later caller.
     */
    @NotNull
    final Column[] getColumns() {
        return this.columns;
    }
}
