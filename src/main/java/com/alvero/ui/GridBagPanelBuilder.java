/*
 * Collects Swing components and their grid constraints into an ordered list, to be turned into a
 * GridBagLayout panel later. A column and row cursor places each cell. Every add method creates a
 * Cell at the cursor and advances the column. addCell then wraps to a new row once columnCount is
 * reached. Spanning and gap methods close the current row first and again afterwards. Nothing
 * reaches a panel until createPanel or addTo copies the cells over in insertion order. Every Cell
 * is returned, so callers can chain setters to adjust it further.
 */
package com.alvero.ui;

import com.alvero.util.Checks;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple way to create straight grid bag panels for here and there.
 */
public final class GridBagPanelBuilder {

    /**
     * Each Cell is the constraints object itself and also carries its component, so addTo can pass
     * it straight to JComponent.add.
     */
    public static final class Cell extends GridBagConstraints {
        public JComponent component;

        Cell(final int gridx, final int gridy, final double weightx, final double weighty,
                         final int anchor, final int fill) {
           // Every cell gets its own zero Insets instance, so the inset setters change only this
           // cell.
           super(gridx, gridy, 1, 1, weightx, weighty, anchor, fill, new Insets(0, 0, 0, 0),
                   0, 0);
        }

        public @NotNull Cell setAnchor(@NotNull final Anchor anchor) {
            return setAnchor(anchor.getValue());
        }

        public Cell setAnchor(final int anchor) {
            this.anchor = anchor;
            return this;
        }

        public @NotNull Cell setFill(final Fill fill) {
            this.fill = fill.getValue();
            return this;
        }

        public @NotNull Cell setGridX(final int gridx) {
            this.gridx = gridx;
            return this;
        }

        public @NotNull Cell setGridY(final int gridy) {
            this.gridy = gridy;
            return this;
        }

        public @NotNull Cell setGridWidth(final int gridwidth) {
            this.gridwidth = gridwidth;
            return this;
        }

        public final @NotNull Cell setGridHeight(final int gridheight) {
            this.gridheight = gridheight;
            return this;
        }

        /**
         * Takes an int, so only whole-number weights can be set through this method.
         */
        public @NotNull Cell setWeightX(final int weightx) {
            this.weightx = weightx;
            return this;
        }

        public @NotNull Cell setWeightY(final int weighty) {
            this.weighty = weighty;
            return this;
        }

        /**
         * Negative insets are rejected through Checks.fail; zero is allowed.
         */
        public final @NotNull Cell setInsetTop(final int top) {
            if (top < 0) {
                Checks.fail();
            }
            insets.top = top;
            return this;
        }

        public final @NotNull Cell setInsetLeft(final int left) {
            if (left < 0) {
                Checks.fail();
            }
            insets.left = left;
            return this;
        }

        public final @NotNull Cell setInsetBottom(final int bottom) {
            if (bottom < 0) {
                Checks.fail();
            }
            insets.bottom = bottom;
            return this;
        }

        public final @NotNull Cell setInsetRight(final int right) {
            if (right < 0) {
                Checks.fail();
            }
            insets.right = right;
            return this;
        }

        /**
         * Sets top and bottom to vertical, and left and right to horizontal. If called after the
         * cell was added, it overwrites the left gap that addCell set.
         */
        public final @NotNull Cell setPadding(final int vertical, final int horizontal) {
            return setInsetTop(vertical).setInsetLeft(horizontal)
                    .setInsetBottom(vertical).setInsetRight(horizontal);
        }
    }

    private final @NotNull ArrayList<Cell> cells = new ArrayList<Cell>();
    private final int columnCount;
    /**
     * This is the left inset given to each cell whose gridx is above 0 when it is added.
     */
    private final int gap; // gap is reserved only on the left side
    /**
     * column is the gridx for the next cell; row is the current gridy.
     */
    private int column;
    private int row;
    private @Nullable Border border;

    public GridBagPanelBuilder() {
        this(1, 0);
    }

    public GridBagPanelBuilder(final int columnCount) {
        this(columnCount, 0);
    }

    public GridBagPanelBuilder(final int columnCount, final int gap) {
        this.columnCount = columnCount;
        this.gap = gap;
    }

    public int getCellCount() {
        return cells.size();
    }

    public void setBorder(@Nullable final Border border) {
        this.border = border;
    }

    /**
     * Does nothing when the cursor is already at column 0, so back-to-back calls never produce
     * empty rows.
     */
    public void newRow() {
        if (column != 0) {
            column = 0;
            ++row;
        }
    }

    /**
     * Skips a grid position without adding anything, wrapping first if the row is already full.
     */
    public void nextCell() {
        if (column >= columnCount) {
            newRow();
        }
        ++column;
    }

    public @NotNull JPanel createPanel() {
        final JPanel result = new JPanel(new GridBagLayout());
        addTo(result);
        return result;
    }

    public @NotNull JPanel createOpaquePanel() {
        final JPanel result = createPanel();
        result.setOpaque(false);
        return result;
    }

    /**
     * The panel must already use a GridBagLayout, since the Cell objects are GridBagConstraints.
     * The border is applied only if one was set.
     */
    public void addTo(@NotNull final JComponent panel) {
        if (!(panel.getLayout() instanceof GridBagLayout)) {
            Checks.fail();
        }

        for (final Cell cell : cells) {
            panel.add(cell.component, cell);
        }

        if (border != null) {
            panel.setBorder(border);
        }
    }

    /**
     * The column has already been post-incremented by the cell factory. With columnCount 2: the
     * first add goes to (0,0) and the column becomes 1. The second goes to (1,0), gets the left
     * gap, and the column reaches 2, so the cursor wraps to row 1.
     */
    private void addCell(@NotNull final JComponent component, @NotNull final Cell cell) {
        cell.component = component;
        cells.add(cell);
        if (cell.gridx > 0) {
            cell.insets.left = gap;
        }
        if (column >= columnCount) {
            newRow();
        }
    }

    /**
     * Weights 1.0 in both directions with BOTH fill, so the cell takes spare space both ways.
     */
    private @NotNull Cell newStretchCell() {
        return new Cell(column++, row, 1.0, 1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH);
    }

    private @NotNull Cell newHorizontalCell() {
        return new Cell(column++, row, 1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL);
    }

    /**
     * Zero weights and no fill: the component keeps its preferred size and sits at the west edge.
     */
    private @NotNull Cell newCell() {
        return new Cell(column++, row, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE);
    }

    /**
     * An empty label with weightx 1.0 and no fill, used to soak up spare horizontal space in its
     * row.
     */
    public Cell addLabel() {
        final Cell cell = new Cell(
                column++, row, 1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        addCell(new JLabel(), cell);
        return cell;
    }

    public @NotNull Cell add(@NotNull final JComponent component) {
        final Cell cell = newCell();
        addCell(component, cell);
        return cell;
    }

    public @NotNull Cell addText(@NotNull final String label) {
        return add(SwingUtils.createPlainLabel(label));
    }

    /**
     * With columnCount 3 and the cursor at (1,0): newRow moves it to (0,1). The cell spans 3
     * columns at (0,1), and the closing newRow moves the cursor to (0,2).
     */
    public @NotNull Cell addSpanning(@NotNull final JComponent component) {
        newRow();
        final Cell cell = newCell().setGridWidth(columnCount);
        addCell(component, cell);
        newRow();
        return cell;
    }

    public @NotNull Cell addSpanningText(@NotNull final String label) {
        return addSpanning(SwingUtils.createPlainLabel(label));
    }

    public @NotNull Cell addHorizontal(@NotNull final JComponent component) {
        final Cell cell = newHorizontalCell();
        addCell(component, cell);
        return cell;
    }

    public @NotNull Cell addHorizontalText(@NotNull final String label) {
        return addHorizontal(SwingUtils.createPlainLabel(label));
    }

    public @NotNull Cell addHorizontalSpanning(@NotNull final JComponent component) {
        newRow();
        final Cell cell = newHorizontalCell().setGridWidth(columnCount);
        addCell(component, cell);
        newRow();
        return cell;
    }

    public @NotNull Cell addFill(@NotNull final JComponent component) {
        final Cell cell = newStretchCell();
        addCell(component, cell);
        return cell;
    }

    public @NotNull Cell addFillSpanning(@NotNull final JComponent component) {
        newRow();
        final Cell cell = newStretchCell().setGridWidth(columnCount);
        addCell(component, cell);
        newRow();
        return cell;
    }

    public Cell addVerticalSpacer() {
        newRow();
        // Uses row++ and leaves column at 0, so the cursor moves straight to the next row. weighty
        // 1.0 makes this row absorb spare vertical space.
        final Cell cell = new Cell(0, row++, 0.0, 1.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        addCell(new JLabel(), cell.setGridWidth(columnCount));
        return cell;
    }

    public Cell addBlankRow() {
        newRow();
        final Cell cell = newCell();
        // The single-space label gives the row the height of one line of text.
        addCell(new JLabel(" "), cell.setGridWidth(columnCount));
        newRow();
        return cell;
    }

    public void addSmallGap() {
        newRow();
        // The size is recomputed in updateUI, which runs on construction and on each look-and-feel
        // change, so the gap tracks the current font.
        addCell(new JLabel(" ") {
            @Override
            public void updateUI() {
                super.updateUI();
                // Clearing the preferred size first makes getPreferredSize return the label's
                // natural size again instead of the halved value set earlier.
                setPreferredSize(null);
                final Dimension size = getPreferredSize();
                setPreferredSize(new Dimension(1, size.height / 2));
            }
        }, newCell().setGridWidth(columnCount));
        newRow();
    }

    /**
     * True if any cell has a positive weighty, for example one added by addFill, addFillSpanning
     * or addVerticalSpacer.
     */
    public boolean hasVerticalStretch() {
        for (final Cell cell : cells) {
            if (cell.weighty > 0) {
                return true;
            }
        }
        return false;
    }
}
