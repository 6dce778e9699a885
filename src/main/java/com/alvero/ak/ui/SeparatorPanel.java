/*
 * Draws a full-width one-pixel rule in the theme's separator colour, held in a GridBagLayout with
 * top and bottom insets from the theme. setTopInset changes only the top gap.
 */
package com.alvero.ak.ui;

import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.RuleLine;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.Theme.Palette;
import com.alvero.util.Assertions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class SeparatorPanel extends JPanel implements Collapsible {

    @NotNull
    private final RuleLine separator = new RuleLine();

    public SeparatorPanel() {
        super(new GridBagLayout());

        setOpaque(false);

        Palette theme = Theme.palette;

        separator.setColor(theme.separatorColor);

        GridBagPanelBuilder result = new GridBagPanelBuilder();

        result.addHorizontal(separator)
            .setInsetTop(theme.separatorTopInset)
            .setInsetBottom(theme.separatorBottomInset);

        result.addTo(this);
    }

    /**
     * The rule looks the same collapsed or expanded, so nothing changes here.
     */
    @Override
    public void setCollapsed(boolean collapsed) {
    }

    public final void setTopInset(int inset) {
        // A negative inset triggers Assertions.fail.
        if (inset < 0)
            Assertions.fail();

        GridBagLayout layout = (GridBagLayout) getLayout();

        // GridBagLayout hands out a copy of the constraints, so the edited copy must be set back
        // for the new inset to apply.
        GridBagConstraints constraints = layout.getConstraints(separator);
        constraints.insets.top = inset;

        layout.setConstraints(separator, constraints);

        // Revalidate makes the new inset take effect in layout.
        revalidate();
        repaint();
    }
}
