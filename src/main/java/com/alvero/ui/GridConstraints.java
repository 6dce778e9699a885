/*
 * Builds GridBagConstraints from the Anchor and Fill wrappers instead of raw int constants, with
 * internal padding fixed at 0. The first constructor takes the caller's Insets; the second gives
 * each instance its own zero Insets, so later edits to one object's insets do not affect another.
 */
package com.alvero.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import org.jetbrains.annotations.NotNull;

public class GridConstraints extends GridBagConstraints {

    public GridConstraints(final int gridx, final int gridy, final int gridwidth, final int gridheight,
                           final double weightx, final double weighty,
                           @NotNull final Anchor anchor, @NotNull final Fill fill,
                           @NotNull final Insets insets) {
        super(gridx, gridy, gridwidth, gridheight,
                weightx, weighty,
                anchor.getValue(), fill.getValue(), insets,
                0, 0);
    }

    public GridConstraints(final int gridx, final int gridy, final int gridwidth, final int gridheight,
                           final double weightx, final double weighty,
                           @NotNull final Anchor anchor, @NotNull final Fill fill) {
        super(gridx, gridy, gridwidth, gridheight,
                weightx, weighty,
                anchor.getValue(), fill.getValue(), new Insets(0, 0, 0, 0),
                0, 0);
    }
}
