/*
 * Exports a tree table to CSV: a header of visible column names, then one row per node in
 * depth-first order, each field quoted with its quotes escaped. A Level column is appended only
 * when some root has children. writeTo starts writeRow at null, which writes no row itself and
 * only descends into the model's children of null.
 */
package com.alvero.export;

import com.alvero.AppConfig;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeTable;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TableCsvExport<T> {
    private final @NotNull TreeTable<T> table;

    public TableCsvExport(final @NotNull TreeTable<T> table) {
        if (table == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Columns are checked once here, before any writing.
        ExportUtils.validateColumns(table);
        this.table = table;
    }

    public final void writeTo(final @NotNull Writer w) throws IOException {
        if (w == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final TreeModel2<T> model = table.getTreeModel();
        final boolean withLevel = hasValues(model);
        writeHeaderRow(w, withLevel);
        writeRow(w, null, withLevel, 0);
    }

    /**
     * True as soon as any root has at least one child; flat tables therefore get no Level column.
     */
    private boolean hasValues(final @NotNull TreeModel2<T> model) {
        if (model == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        for (Object t : model.getRoots()) {
            if (model.getChildren((T) t).length > 0) {
                return true;
            }
        }
        return false;
    }

    private void writeHeaderRow(final @NotNull Writer w, final boolean withLevel) throws IOException {
        if (w == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final List<ColumnDefinition<T>> columns = table.getVisibleColumns();
        for (int i = 0, size = columns.size(); i < size; i++) {
            ColumnDefinition column = columns.get(i);
            w.append("\"");
            w.append(ExportUtils.escapeQuotes(column.myName));
            w.append("\"");
            // Commas go only between columns; the Level column writes its own leading comma.
            if (i != size - 1) {
                w.append(",");
            }
        }
        if (withLevel) {
            w.append(",\"Level\"");
        }
        w.append(AppConfig.LINE_SEPARATOR);
    }

    private void writeRow(final @NotNull Writer w, final @Nullable T t, final boolean withLevel, final int level) throws IOException {
        if (w == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final TreeModel2<T> model = table.getTreeModel();
        if (t != null) {
            // Cells are taken by view index, so they follow the on-screen column order.
            int columnsCount = table.getColumnModel().getColumnCount();
            for (int i = 0; i < columnsCount; i++) {
                ColumnDefinition column = table.getColumnByView(i);
                w.append("\"");
                w.append(ExportUtils.escapeQuotes(ExportUtils.formatCell(t, column, ExportFormat.CSV)));
                w.append("\"");
                if (i != columnsCount - 1) {
                    w.append(",");
                }
            }

            // Levels start at 1 for the first rows written, since the null start is level 0; their
            // children get 2.
            if (withLevel) {
                w.append(",\"");
                w.append(Integer.toString(level));
                w.append("\"");
            }
            w.append(AppConfig.LINE_SEPARATOR);
        }

        // Children are visited when the menu provider's included flag is set or the node is
        // expanded; otherwise a collapsed node's row is written but its descendants are not.
        if (table.getMenuProvider().included || table.isObjectExpanded(t)) {
            for (Object t1 : model.getChildren(t)) {
                writeRow(w, (T) t1, withLevel, level + 1);
            }
        }
    }
}
