/*
 * Shows a group row with the number of applications hidden by the current filter, rendered as
 * "Filtered Applications (n)". The row has one child, a "Show" link. Selecting the link marks the
 * shared filter as cleared and then clears the tree model. The count is fixed when the group is
 * built, so a changed count needs a new group object. Both rows take their ids from their class
 * names, so the ids stay the same for every instance.
 */
package com.alvero.monitor;

import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.render.icons.TitledIcon;
import com.alvero.ak.table.CellContext;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FilteredApplicationsGroup extends Node {
    private static final String NAME = "Filtered Applications";

    private final @NotNull MonitorContext host;
    private final int filteredCount;
    private final @NotNull Icon icon;

    public FilteredApplicationsGroup(@NotNull MonitorContext host, int filteredCount) {
        this.host = host;
        this.filteredCount = filteredCount;
        Icons palette = this.host.session.getIcons();
        // The titled icon pairs the palette's filtered image with a title text.
        icon = new TitledIcon(palette.FILTERED, "Filtered Applications");
    }

    @Override
    @NotNull Node[] getChildNodes(@NotNull ListContext context) {
        // A fresh one-element array is built on each call, always holding exactly one Show row.
        Node[] nodes = { new ShowAction() };
        assert nodes != null;
        return nodes;
    }

    /**
     * It is an inner class so the Show row can reach the owning group's host when it is selected.
     */
    private class ShowAction extends Node {
        @Override
        @NotNull Node[] getChildNodes(@NotNull ListContext context) {
            final Node[] nodes = NO_NODES;
            assert nodes != null;
            return nodes;
        }

        @Override
        void render(@NotNull CellContext<? extends Node> context, @NotNull TextBuilder builder) {
            builder.appendGap(Spacing.GAP_SMALL);
            builder.append("Show", TextStyles.LINK);
        }

        @Override
        void onSelected(@Nullable String options) {
            // The filter flag is set first, and only then is the tree model cleared.
            host.getListContext().getFilter().setCleared(true);
            host.getTree().clearModel();
        }

        @Override
        @NotNull String getId() {
            final String name = this.getClass().getName();
            assert name != null;
            return name;
        }
    }

    @Override
    int getSortOrder() {
        return 1;
    }

    @Override
    @NotNull String getId() {
        final String name = getClass().getName();
        assert name != null;
        return name;
    }

    @Override
    void render(@NotNull CellContext<? extends Node> context, @NotNull TextBuilder builder) {
        builder.appendIcon(icon);
        builder.appendGap(Spacing.GAP_SMALL);
        builder.appendText(NAME);
        builder.appendGap(Spacing.GAP_SMALL);
        // The count appears after the name in the secondary style, wrapped in parentheses.
        builder.append("(" + filteredCount + ")", TextStyles.SECONDARY);
    }
}
