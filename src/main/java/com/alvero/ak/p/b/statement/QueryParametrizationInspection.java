/*
 * Finds SQL queries that differ only in literal values and so could share one parametrized
 * statement. collectItems passes the text of every row of the SQL.Statement.Query table, and of
 * each prepared statement chosen by findUnclosed, to one visitor. The visitor calls normalizeQuery
 * to replace literals with "?" and groups rows by the resulting text. Groups whose members all had
 * the same raw text are dropped. Each remaining group becomes a ParametrizedQuery whose children
 * are the individual event rows; normalizeQuery can also emit "@N" placeholders for callers that
 * ask for named parameters.
 */
package com.alvero.ak.p.b.statement;

import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.callstats.SqlNormalizer;
import com.alvero.sql.SqlLexer;
import com.alvero.sql.SqlParser;
import com.alvero.sql.SqlParserBaseListener;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.probe.backtrace.BackTraceInspector;
import com.alvero.ak.probe.backtrace.SqlInspection;
import com.alvero.util.Checks;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiConsumer;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QueryParametrizationInspection extends SqlInspection {

    public QueryParametrizationInspection(@NotNull SessionComponent sessionComponent, @NotNull SnapshotDatabase db,
                                          @NotNull InspectionsPanel panel)
    {
        super(sessionComponent, "Queries can be parametrized",
                "queries-can-be-parametrized", db,
                panel);
    }

    @Override
    protected void configureView(BackTraceInspector view) {
        view.addTraces("Query", "SQL", "SQL.Statement.Query");
        view.addTraces("Query", "SQL", "SQL.Prepared Statement");
        // Only group rows carry SQL text here; for individual event rows this column is empty.
        view.addTextColumn("Query", item -> {
            if (item instanceof ParametrizedQuery) {
                return ((ParametrizedQuery) item).sql;
            } else {
                return null;
            }
        });
        view.addTraces("Connection URL", "Database", "SQL");
        view.addTraces("Statement Class", "Class", "SQL.Prepared Statement",
                "SQL.Statement");
        view.addFrames("Stack Trace", "SQL.Statement", "SQL.Prepared Statement");
        view.addFrame("Stack Trace", "SQL.Statement.Query");
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find similar queries that can potentially be optimized by using a prepared statement with parameters.\n" +
                "\n" +
                "Possible problems: inefficient code.\n";
    }

    @Override
    protected void collectItems(@NotNull ArrayList<InspectionItem> items) {
        SnapshotDatabase db = myDb;
        HashMap<String,QueryGroup> queries = new HashMap<>();
        BiConsumer<String,InstanceItem> queryVisitor = (query,item) -> {
            // Rows whose SQL id was zero or negative arrive as an empty string and are skipped.
            if (query.isEmpty()) {
                return;
            }
            String nameUnrelatedQuery;
            // Any failure in lexing, parsing or rebuilding drops the query. A null result, for
            // statements other than select, insert, delete or update or for queries with no
            // replaceable literal, drops it too.
            try {
                nameUnrelatedQuery = normalizeQuery(query, false);
            } catch (Throwable ignored) {
                nameUnrelatedQuery = null;
            }
            if (nameUnrelatedQuery == null) {
                return;
            }
            // The normalized text is the grouping key, so two queries differing only in a replaced
            // literal land in one group. The first raw text seen becomes the group's reference for
            // the sameText check.
            QueryGroup group = queries.get(nameUnrelatedQuery);
            if (group == null) {
                group = new QueryGroup(query);
                queries.put(nameUnrelatedQuery, group);
            }
            group.add(query, item);
        };

        ProgressMonitor progress = ProgressMonitor.getInstance();
        EventTable statementTable = db.findTable("SQL.Statement.Query");
        Column sqlColumn = statementTable == null ? null : statementTable.getColumn("SQL");
        if (sqlColumn != null) {
            // The loop reads the column's raw value as a string id, so a column that is not
            // countable is flagged as an assertion failure first.
            if (!sqlColumn.isCountable()) {
                Checks.assertionFailed();
            }
            // The plain statement scan fills the first half of the progress range, 0 to 50,
            // stepping once per row; the prepared statement scan below fills 50 to 99.
            ProgressMonitor.Counter monitor = progress.startSteps(0, 50, statementTable.getObjectCount());
            try {
                IndexCursor cursor = db.getRowIterator(statementTable);
                while (cursor.hasNext()) {
                    monitor.step();
                    int currEventId = cursor.next();
                    int query = sqlColumn.getRawValue(currEventId);
                    queryVisitor.accept(query > 0 ? StringUtils.normalizeText(db.getString(query)): "",
                            new InstanceItem(statementTable, currEventId));
                }
            } finally {
                // finish runs even if a step throws, so the progress counter is not left open.
                progress.finish();
            }
        }
        EventTable openTable = db.findTable("SQL.Prepared Statement");
        Column openQueryField = openTable == null ? null : openTable.getColumn("SQL");
        if (openQueryField != null) {
            if (!openQueryField.isCountable()) {
                Checks.assertionFailed();
            }
            // Only prepared statements returned by findUnclosed are scanned: rows with at least
            // one Open child event that has nonzero duration and no exception.
            IntSet openNotClosed = findUnclosed(db, "SQL.Prepared Statement",
                    "Open");
            ProgressMonitor.Counter monitor = progress.startSteps(50, 99, openNotClosed.size());
            try {
                openNotClosed.forEachWhile(openEventId -> {
                    monitor.step();
                    int query = openQueryField.getRawValue(openEventId);
                    queryVisitor.accept(query > 0 ? StringUtils.normalizeText(db.getString(query)) : "",
                            new InstanceItem(openTable, openEventId));
                    return true;
                });
            } finally {
                progress.finish();
            }
        }
        for (Map.Entry<String,QueryGroup> entry: queries.entrySet()) {
            // A group is reported only if at least two different raw texts fell into it; one query
            // text repeated many times produces no item.
            if (!entry.getValue().sameText) {
                items.add(new ParametrizedQuery(entry.getKey(), entry.getValue().items));
            }
        }
    }

    /**
     * Replaces the literal values of a select, insert, delete or update query with
     * parameter placeholders ("?" or unused "@N" names). Returns null if there is nothing to replace.
     */
    @Nullable
    public static String normalizeQuery(@NotNull String query, boolean namedParams) {
        // The first-word check, all literal offsets and the rebuilt output refer to this
        // normalized text, not the raw query.
        String q = SqlNormalizer.normalize(query);
        if (!StringUtils.startsWithWord(q, "select") && !StringUtils.startsWithWord(q, "insert") && !StringUtils.startsWithWord(q, "delete")
                && !StringUtils.startsWithWord(q, "update"))
        {
            return null;
        }
        SqlLexer sqlLexer = new SqlLexer(new ANTLRInputStream(q));
        // Without the default console listeners, syntax errors are not printed; the parser still
        // recovers and fires listener events for whatever it can match.
        sqlLexer.removeErrorListeners();
        TokenStream tokenStream = new CommonTokenStream(sqlLexer);
        SqlParser sqlParser = new SqlParser(tokenStream);
        sqlParser.removeErrorListeners();
        // Holds the inclusive start and stop character indexes of each recorded literal as
        // consecutive pairs, in the order the literal rules finish.
        IntList values = new IntList(2);
        HashSet<String> namedParametersUsed = namedParams? new HashSet<>(1) : null;
        ParseTreeListener listener = new SqlParserBaseListener() {
            // This is a depth counter, so leaving a nested scope keeps the enclosing one active.
            int inScope = 0;

            // remember @-names already present so generated names don't clash with them
            @Override
            public void visitTerminal(TerminalNode node) {
                if (namedParams) {
                    Token token = node.getSymbol();
                    if (token.getType() == SqlLexer.ID) {
                        String name = token.getText();
                        if (name.startsWith("@")) {
                            namedParametersUsed.add(name);
                        }
                    }
                }
            }

            @Override
            public void enterCaseExpression(SqlParser.CaseExpressionContext ctx) {
                inScope++;
            }

            @Override
            public void exitCaseExpression(SqlParser.CaseExpressionContext ctx) {
                inScope--;
            }

            @Override
            public void enterExpressionList(SqlParser.ExpressionListContext ctx) {
                inScope++;
            }

            @Override
            public void exitExpressionList(SqlParser.ExpressionListContext ctx) {
                inScope--;
            }

            @Override
            public void enterPredicate(SqlParser.PredicateContext ctx) {
                inScope++;
            }

            @Override
            public void exitPredicate(SqlParser.PredicateContext ctx) {
                inScope--;
            }

            @Override
            public void exitLiteral(SqlParser.LiteralContext ctx) {
                // Literals outside any case expression, expression list or predicate are left as
                // they are.
                if (inScope > 0) {
                    values.add(ctx.start.getStartIndex());
                    values.add(ctx.stop.getStopIndex());
                }
            }
        };
        // As a parse listener, the callbacks fire while parse() runs, so values and
        // namedParametersUsed are complete when it returns.
        sqlParser.addParseListener(listener);
        sqlParser.parse();
        if (values.isEmpty()) {
            return null;
        }
        // Each recorded literal adds exactly one start and one stop index, so the count must be
        // even.
        if (values.size() % 2 != 0) {
            Checks.assertionFailed();
        }
        StringBuilder builder = new StringBuilder(q.length());
        int lastEnd = 0;
        int nextUnnamedParamIndex = 1;
        // Example: with literals at [20,20] and [30,32], the loop copies q[0,20), a placeholder,
        // q[21,30), a placeholder, and then the tail from 33. Stop indexes are inclusive, hence
        // lastEnd = end + 1.
        for (int i = 0; i < values.size(); i += 2) {
            int start = values.get(i);
            int end = values.get(i + 1);
            builder.append(q, lastEnd, start);
            if (namedParams) {
                String nextParam;
                // Numbering starts at 1 and skips names already in the query: if "@1" is present,
                // the first literal becomes "@2" and the next "@3".
                do {
                    nextParam = "@" + nextUnnamedParamIndex++;
                } while (namedParametersUsed.contains(nextParam));
                builder.append(nextParam);
            } else {
                builder.append("?");
            }
            lastEnd = end + 1;
        }
        builder.append(q, lastEnd, q.length());
        return builder.toString();
    }


    /**
     * A group row for the view: sql is the normalized text shown in the Query column, and the
     * children are the event rows that produced it.
     */
    static class ParametrizedQuery extends ItemGroup {

        final String sql;

        public ParametrizedQuery(String sql, ArrayList<InstanceItem> items) {
            super(items.toArray(new InstanceItem[0]));
            this.sql = sql;
        }
    }


    /**
     * Gathers the event rows that share one normalized query and tracks whether all of their raw
     * texts were identical.
     */
    static class QueryGroup {

        @NotNull
        public final String key;
        boolean sameText;
        public final ArrayList<InstanceItem> items;

        QueryGroup(@NotNull String key) {
            this.sameText = true;
            this.items = new ArrayList<>(1);
            this.key = key;
        }

        void add(@NotNull String query, @NotNull InstanceItem item) {
            // Once a differing text is seen, sameText stays false for good; the item is added
            // either way.
            if (sameText && !query.equals(key)) {
                sameText = false;
            }
            items.add(item);
        }
    }
}
