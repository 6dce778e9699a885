/*
 * Renders a tree table as an HTML page built from a template resource. write first registers icon
 * and sort-indicator classes with a CssGenerator. It then renders the whole table into a writer
 * that throws the output away, so that everything the generator gathers, including its titles map,
 * is in place before the template placeholders are filled with that CSS and a tooltip map. The
 * table is then rendered a second time into the real writer, between the template text before and
 * after __CONTENT__. Rows are walked depth-first, and an IntSet of depth levels shared through the
 * recursion tells each tree cell where to draw vertical connector lines.
 */
package com.alvero.export;

import com.alvero.AppConfig;
import com.alvero.ThreadLocalBuffers;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.alarms.TimelinePanel;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.SortOrder;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.app.Notifier;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.ChunkStats;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.collections.primitive.IntSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class HtmlTreeTableWriter<T> {
    /**
     * Opens the template resource and is also handed to the CssGenerator built in the constructor.
     */
    @NotNull
    private final Notifier loader;
    @NotNull
    private final TreeTable<T> model;
    @NotNull
    private final CssGenerator resources;
    /**
     * The table's menu provider. Its included flag makes every row be written, and its
     * myDescription fills both the page title and the description.
     */
    @NotNull
    private final ReportName options;
    private static final String TEMPLATE_PATH = "/html/tree-table-template.html";
    /**
     * These hold values returned by the CssGenerator for tree glyphs and sort indicators. They are
     * null until write assigns them, so the row methods depend on running from inside write.
     */
    private String collapsedWithSiblingIcon;
    private String collapsedIcon;
    private String expandedIcon;
    private String expandedWithSiblingIcon;
    private String verticalIcon;
    private String leafIcon;
    private String leafWithSiblingIcon;
    private String sortAscClass;
    private String sortDescClass;
    private String spacerIcon;

    public HtmlTreeTableWriter(@NotNull final TreeTable<T> model, @NotNull final Notifier loader) {
        if (model == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (loader == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        ExportUtils.validateColumns(model);
        this.loader = loader;
        this.resources = new CssGenerator(loader);
        this.model = model;
        this.options = model.getMenuProvider();
    }

    public final void write(@NotNull final Writer writer) throws IOException {
        if (writer == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        EventThreadGuard.checkOffEventThread();
        this.collapsedIcon = this.resources.addSvg("/icons/html/collapsed.svg");
        this.collapsedWithSiblingIcon = this.resources
                .addSvgImage("/icons/html/collapsed-with-sibling.svg", false);
        this.expandedIcon = this.resources.addSvg("/icons/html/expanded.svg");
        this.expandedWithSiblingIcon = this.resources.addSvg("/icons/html/expanded-with-sibling.svg");
        this.leafIcon = this.resources.addSvgImage("/icons/html/leaf.svg", false);
        this.leafWithSiblingIcon = this.resources.addSvgImage("/icons/html/leaf-with-sibling.svg", false);
        this.verticalIcon = this.resources.addSvg("/icons/html/vertical.svg");
        this.spacerIcon = this.resources.addSpacerClass();
        this.sortAscClass = this.resources.iconClass(Theme.icons.sortAscending);
        this.sortDescClass = this.resources.iconClass(Theme.icons.sortDescending);
        // A first pass into a discarding writer registers the CSS classes the rows need
        this.writeTable(new NullWriter());
        // Width rules are written after the discarding pass and before css is read into the
        // template, so they end up in the page's CSS.
        this.resources.writeWidthRules();
        // The placeholders are replaced with the description (used for both title and
        // description), the current time formatted as a long date, the theme's odd-row color as a
        // # hex string, the tooltip map and the generated CSS.
        final String text = StringUtils.replacePairs(this.readTemplate("/html/tree-table-template.html"),
                "__TITLE__", this.options.myDescription, "__DESCRIPTION__", this.options.myDescription,
                "__PRODUCT_NAME__", "Examplesoft Watchtower 2021.6-b257", "__TIMESTAMP__",
                ValueFormatter.formatLongDateTime(System.currentTimeMillis()), "__ODD_ROW_COLOR__",
                "#" + SwingUtils.toHex(Theme.rowColors.oddRowBackground),
                "/*__CLASS_TOOLTIP_MAP__*/", this.buildTooltipMap(), "/*__EXTRA_CSS__*/",
                this.resources.css.toString());
        // The template must contain __CONTENT__; if it is missing, indexOf yields -1 and substring
        // throws. The text before the marker is written first, then the table, then the text after
        // it.
        writer.write(text.substring(0, text.indexOf("__CONTENT__")));
        this.writeTable(writer);
        writer.write(text.substring(text.indexOf("__CONTENT__") + "__CONTENT__".length()));
    }

    @NotNull
    private String readTemplate(@NotNull final String path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Lines are collected in the thread's builder from ThreadLocalBuffers rather than in a new
        // StringBuilder.
        final StringBuilder threadStringBuilder = ThreadLocalBuffers.getThreadStringBuilder();
        try (final InputStream stream = this.loader.openResource(path)) {
            if (stream == null) {
                // A missing resource gives a null stream, which is reported as
                // UnexpectedTypeException carrying the path.
                throw new UnexpectedTypeException(path);
            }
            try (final BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(stream))) {
                // Every line is followed by AppConfig.LINE_SEPARATOR, so the template's own line
                // endings are replaced, and the last line also ends with a separator.
                while (bufferedReader.ready()) {
                    threadStringBuilder.append(bufferedReader.readLine());
                    threadStringBuilder.append(AppConfig.LINE_SEPARATOR);
                }
            }
        }
        final String string = threadStringBuilder.toString();
        if (string == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return string;
    }

    @NotNull
    private String buildTooltipMap() {
        final StringBuilder sb = new StringBuilder();
        // Each titles entry becomes "key":"value", on its own line, and the last entry keeps its
        // trailing comma too. The map is built only after the discarding pass has run.
        for (final Map.Entry entry : this.resources.titles.entrySet()) {
            sb.append(quoteJs((String) entry.getKey()));
            sb.append(":");
            sb.append(quoteJs((String) entry.getValue()));
            sb.append(",\n");
        }
        final String string = sb.toString();
        if (string == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return string;
    }

    private static String quoteJs(final String s) {
        // Backslash, newline, carriage return and double quote are mapped to escaped forms through
        // replacePairs, and the result is wrapped in double quotes.
        return "\"" + StringUtils.replacePairs(s, "\\", "\\\\", "\n", "\\n", "\r", "\\r", "\"",
                "\\\"") + "\"";
    }

    private void writeTable(@NotNull final Writer writer) throws IOException {
        if (writer == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        writer.append("<table width=\"100%\">\n");
        this.writeHeader(writer);
        final TreeModel2 treeModel = this.model.getTreeModel();
        final IntSet set = new IntSet();
        final ChunkStats chunkStats = new ChunkStats();
        // Each root is written at depth 1. Level 0 goes into the set only when isLastChild reports
        // that siblings follow, and it is removed after the root's subtree so the next root starts
        // without it.
        for (final Object item : treeModel.getRoots()) {
            if (this.isLastChild((T) item)) {
                set.add(0);
            }
            this.writeRow((T) item, 1, set, writer, chunkStats);
            // chunkStats counts every row written: a root is counted after its subtree, and a
            // child just before its own.
            chunkStats.increment();
            set.remove(0);
        }
        writer.append("</table>\n");
    }

    private void writeHeader(@NotNull final Writer writer) throws IOException {
        if (writer == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        writer.append("<tr>");
        final ColumnDefinition<T> sortColumn = this.model.getSortColumn();
        final int sortPriority = this.model.getSortedColumn();
        for (final ColumnDefinition<T> columnDefinition : this.model.getVisibleColumns()) {
            // The sort column holds the tree cell and takes all spare width. Every other header
            // spans as many cells as its rows emit: two for a ColumnCalculator (value and
            // percent), the TextExportable's own width, or one otherwise.
            if (sortColumn == columnDefinition) {
                writer.append("<td class='header' width='100%'>");
            } else {
                int columnWidth = 1;
                final CellEditorFactory valueGetter = columnDefinition.valueGetter;
                if (valueGetter instanceof ColumnCalculator) {
                    columnWidth = 2;
                } else if (valueGetter instanceof TextExportable) {
                    columnWidth = ((TextExportable) valueGetter).getColumnWidth();
                }
                writer.append("<td class='header' colspan='").append(Integer.toString(columnWidth))
                        .append("'>");
            }
            // The header whose index equals the sorted column gets a div with the ascending or the
            // descending icon class, depending on that column's sort order.
            if (sortPriority == columnDefinition.getIndex()) {
                final String sortClass = (this.model.getColumnSortOrder(sortPriority) == SortOrder.ASC)
                        ? this.sortAscClass : this.sortDescClass;
                writer.append("<div class='").append(sortClass).append("'></div>");
            }
            writer.append(" ").append(columnDefinition.myName).append(" </td>");
        }
        writer.append("</tr>\n");
    }

    private void writeRow(@NotNull final T t, final int depth, @NotNull final IntSet set,
                          @NotNull final Writer writer, @NotNull final ChunkStats chunkStats)
            throws IOException {
        if (t == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (set == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (writer == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        if (chunkStats == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        writer.append("<tr>");
        final ColumnDefinition<T> sortColumn = this.model.getSortColumn();
        for (final ColumnDefinition<T> columnDefinition : this.model.getVisibleColumns()) {
            // The column returned by getSortColumn carries the tree glyphs and the label. Every
            // other visible column gets a value cell, so header and row cells line up in the same
            // column order.
            if (columnDefinition == sortColumn) {
                this.writeTreeCell(t, columnDefinition, depth, set, writer);
            } else {
                this.writeValueCell(t, columnDefinition, writer);
            }
        }
        writer.append("</tr>\n");
        final TreeModel2 treeModel = this.model.getTreeModel();
        // Children follow only when included is set or the item is expanded.
        if (this.options.included || this.model.isObjectExpanded(t)) {
            for (final Object item : treeModel.getChildren(t)) {
                if (this.isLastChild((T) item)) {
                    // Marking level depth before writing a child that has siblings after it makes
                    // every descendant of that child draw a vertical line at that level, and the
                    // mark is removed after the child's subtree. For example, such a child written
                    // at depth 2 adds 1, so its own children at depth 3 draw a line at level 1.
                    set.add(depth);
                }
                chunkStats.increment();
                this.writeRow((T) item, depth + 1, set, writer, chunkStats);
                set.remove(depth);
            }
        }
    }

    private void writeTreeCell(@NotNull final T t, @NotNull final ColumnDefinition<T> columnDefinition,
                               final int depth, @NotNull final IntSet set,
                               @NotNull final Writer writer) throws IOException {
        if (t == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (columnDefinition == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (set == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        if (writer == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        writer.append("<td>");
        final HtmlCellWriter htmlCellWriter = new HtmlCellWriter(this.resources);
        final TreeModel2 treeModel = this.model.getTreeModel();
        // One glyph is written per level, from 0 to depth − 1. The last level shows the item's own
        // glyph, and each earlier level shows a vertical line when the set marks it, or a spacer
        // otherwise. For depth 3 with set {0} this gives line, spacer, glyph.
        for (int i = 0; i < depth; ++i) {
            if (i == depth - 1) {
                final boolean lastChild = this.isLastChild(t);
                // When included is set, every item gets a leaf glyph, even one with children. The
                // with-sibling variants are chosen when isLastChild reports that siblings follow.
                if (treeModel.isLeaf(t) || this.options.included) {
                    htmlCellWriter.writeText(lastChild ? this.leafWithSiblingIcon : this.leafIcon,
                            writer);
                } else if (this.model.isObjectExpanded(t)) {
                    htmlCellWriter.writeText(
                            lastChild ? this.expandedWithSiblingIcon : this.expandedIcon, writer);
                } else {
                    htmlCellWriter.writeText(
                            lastChild ? this.collapsedWithSiblingIcon : this.collapsedIcon, writer);
                }
            } else if (set.contains(i)) {
                htmlCellWriter.writeBoldText(this.verticalIcon, writer);
            } else {
                htmlCellWriter.writeBoldText(this.spacerIcon, writer);
            }
        }
        // Glyph text buffered in the HtmlCellWriter is flushed before the cell content, so the
        // icons come before the label.
        htmlCellWriter.flush(writer);
        // The tree column's getter is cast to CellRendererBase, so any other getter type in that
        // column throws ClassCastException.
        ExportUtils.writeCell(writer, (CellRendererBase) columnDefinition.valueGetter, t,
                this.resources, true);
        writer.append("</td>");
    }

    private void writeValueCell(@NotNull final T t, @NotNull final ColumnDefinition<T> columnDefinition,
                                @NotNull final Writer writer) throws IOException {
        if (t == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (columnDefinition == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (writer == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        final CellEditorFactory valueGetter = columnDefinition.valueGetter;
        // The type tests run in this order, so a getter that is both a TextExportable and a
        // CellRendererBase is written as a TextExportable. A getter that matches none of the first
        // three tests is cast to ColumnCalculator and throws ClassCastException if it is not one.
        if (valueGetter instanceof TextExportable) {
            ExportUtils.collectInto(valueGetter, t);
            final TextExportable textExportable = (TextExportable) valueGetter;
            final StringBuilder sb = new StringBuilder();
            textExportable.appendTo(ExportFormat.HTML, sb);
            writer.append(sb);
        } else if (valueGetter instanceof CellRendererBase) {
            ExportUtils.writeCell(writer, (CellRendererBase) valueGetter, t, this.resources,
                    false);
        } else if (valueGetter instanceof TimelinePanel.TimeRangeRenderer) {
            ExportUtils.writeFormattedCell(writer, (TimelinePanel.TimeRangeRenderer) valueGetter, t);
        } else {
            final ColumnCalculator columnCalculator = (ColumnCalculator) valueGetter;
            columnCalculator.setElement(t);
            // A calculated column spans two cells: the value and its percentage
            if (columnCalculator.hasValue()) {
                // Prefix, value and suffix share one cell. A null prefix or suffix is left out,
                // and every part is HTML-escaped.
                writer.append("<td class='va'>");
                final String prefix = columnCalculator.getPrefix();
                if (prefix != null) {
                    writer.append(escapeHtml(prefix));
                }
                writer.append(escapeHtml(columnCalculator.getValueText()));
                final String suffix = columnCalculator.getSuffix();
                if (suffix != null) {
                    writer.append(escapeHtml(suffix));
                }
                writer.append("</td>");
                writer.append("<td class='pc'>");
                if (columnCalculator.hasPercent()) {
                    writer.append(escapeHtml(columnCalculator.getPercentText()));
                }
                writer.append("</td>");
            } else {
                // Two empty cells keep the row aligned with the colspan of 2 that the header gives
                // a calculated column.
                writer.append("<td></td>");
                writer.append("<td></td>");
            }
        }
    }

    private static String escapeHtml(@NotNull final String s) {
        if (s == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return StringUtils.encodeHtml(s);
    }

    // True when the item is followed by further siblings
    private boolean isLastChild(@NotNull final T t) {
        if (t == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final Object[] siblings = this.model.getTreeModel().getSiblings(t);
        // Siblings are compared by identity with the last entry. For siblings [a, b, c], a and b
        // give true and c gives false. An empty array would make the index −1 and throw.
        return siblings[siblings.length - 1] != t;
    }

    // Discards everything written to it
    static class NullWriter extends Writer {
        @Override
        public void write(final int c) {
        }

        @Override
        public void write(@NotNull final char[] chars) {
            if (chars == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }

        @Override
        public void write(@NotNull final String s) {
            if (s == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }

        @Override
        public void write(@NotNull final String s, final int off, final int len) {
            if (s == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }

        /**
         * The append overloads return this, so the chained append calls in writeHeader keep
         * working. The write overloads still reject null input.
         */
        @Override
        public Writer append(final CharSequence charSequence) {
            return this;
        }

        @Override
        public Writer append(final CharSequence charSequence, final int start, final int end) {
            return this;
        }

        @Override
        public Writer append(final char c) {
            return this;
        }

        @Override
        public void write(@NotNull final char[] chars, final int off, final int len) {
            if (chars == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
