/*
 * Represents one failure as a childless tree row under a process group: it draws an error icon,
 * the throwable's message in the error style and, when an action is attached, that action's label
 * as a link. Selecting the row runs the action, so an error can offer a follow-up step. Each row's
 * id joins the owner's id and the message, and error rows order among themselves by message,
 * ignoring case.
 */
package com.alvero.monitor;

import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ErrorNode extends Node {
    /**
     * A shared zero-length array, used both as the child list of every error row and as a process
     * group's starting error list.
     */
    static final ErrorNode[] EMPTY = new ErrorNode[0];

    private final @NotNull Icons palette;
    private final @NotNull Throwable error;
    private final @Nullable LabeledAction action;
    public final @NotNull ProcessGroup owner;

    public ErrorNode(@NotNull ProcessGroup owner, @NotNull Throwable error, @Nullable LabeledAction action) {
        this.error = error;
        this.owner = owner;
        this.action = action;
        // The icon palette is taken once, from the owner's session, when the row is built.
        this.palette = owner.getSession().getIcons();
    }

    @Override
    @NotNull String getId() {
        // Two errors with equal messages under the same owner get equal ids.
        final String id = owner.getId() + "/" + error.getMessage();
        assert id != null;
        return id;
    }

    @Override
    void onSelected(@Nullable String id) {
        // With no action attached, selecting the row does nothing.
        if (action != null) {
            action.action.run();
        }
    }

    @Override
    @NotNull Node[] getChildNodes(@NotNull ListContext context) {
        final ErrorNode[] nodes = EMPTY;
        assert nodes != null;
        return nodes;
    }

    @Override
    void render(@NotNull CellContext<? extends Node> context, @NotNull TextBuilder builder) {
        builder.appendIcon(palette.errorIcon);
        builder.appendGap(Spacing.GAP_SMALL);
        builder.append(error.getMessage(), TextStyles.ERROR);
        if (action != null) {
            builder.appendGap(Spacing.GAP_SMALL);
            // The link label follows the message after a small gap, so the message stays first.
            builder.append(action.label, TextStyles.LINK);
        }
    }

    @Override
    int getSortOrder() {
        return -1;
    }

    @Override
    public int compareByName(@NotNull Node node) {
        // Comparing with any other kind of node is treated as a programming error through
        // Assertions.fail.
        if (!(node instanceof ErrorNode)) Assertions.fail();
        return error.getMessage().compareToIgnoreCase(((ErrorNode) node).error.getMessage());
    }

    @Override
    public void onPress(@NotNull TreeTable treeTable) {
        super.onPress(treeTable);
    }

    @Override
    public void onDrag(@NotNull TreeTable treeTable) {
        super.onDrag(treeTable);
    }

    @Override
    public void onRelease(@NotNull TreeTable treeTable) {
        super.onRelease(treeTable);
    }

    @Override
    public int compareTo(@NotNull Object o) {
        return compareByName((Node) o);
    }
}
