/*
 * Exports the rows of a tree table as comma-separated text. It walks the tree depth-first,
 * starting from a null item, so top-level rows sit at depth 1. Each row's cells are written in
 * view order, and nested rows are indented by two spaces per level beyond the first. One flag,
 * shared across the recursion, adds an empty line before every top-level row except the first.
 */
package com.alvero.export;

import com.alvero.AppConfig;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.BoolFlag;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CsvWriter<T> {
    @NotNull
    private final TreeTable<T> model;

    public CsvWriter(@NotNull final TreeTable<T> model) {
        if (model == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        ExportUtils.validateColumns(model);
        this.model = model;
    }

    public final void write(@NotNull final Writer writer) throws IOException {
        if (writer == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The null item writes no row of its own; only its children are visited, at depth 1. The
        // fresh flag starts false, so no blank line comes before the first top-level row.
        this.writeRecursive(writer, null, 0, new BoolFlag());
    }

    private void writeRecursive(@NotNull final Writer writer, @Nullable final T t,
                                final int depth, @NotNull final BoolFlag boolFlag) throws IOException {
        if (writer == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (boolFlag == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        final TreeModel2 treeModel = this.model.getTreeModel();
        if (t != null) {
            final int columnCount = this.model.getColumnModel().getColumnCount();
            // Top-level items after the first are separated by an empty line
            if (depth == 1) {
                if (boolFlag.get()) {
                    writer.append(AppConfig.LINE_SEPARATOR);
                } else {
                    boolFlag.set(true);
                }
            }
            // Indentation is 2 × (depth − 1) spaces: depth 1 gets none and depth 3 gets four.
            for (int i = 1; i < depth; ++i) {
                writer.append("  ");
            }
            for (int j = 0; j < columnCount; ++j) {
                writer.append(ExportUtils.formatCell(t, this.model.getColumnByView(j), ExportFormat.CSV));
                // Commas go only between cells, so three columns give a,b,c with no trailing
                // comma.
                if (j != columnCount - 1) {
                    writer.append(",");
                }
            }
            writer.append(AppConfig.LINE_SEPARATOR);
        }
        // When the included flag is set, every descendant is written whatever its expansion state;
        // otherwise only the children of expanded items are written.
        if (this.model.getMenuProvider().included || this.model.isObjectExpanded(t)) {
            for (final Object itemObj : treeModel.getChildren(t)) {
                this.writeRecursive(writer, (T) itemObj, depth + 1, boolFlag);
            }
        }
    }
}
