/*
 * Builds a one-label heading whose label style comes from the level: H1 uses the title label and
 * H2 the section label, placed alone in a grid bag layout.
 */
package com.alvero.ak.heading;

import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public final class HeadingPanel extends JComponent {
    public HeadingPanel(@NotNull String title, @NotNull Level level) {
        EventThreadGuard.checkOffEventThread();
        setLayout(new GridBagLayout());
        JLabel label;
        // Any other value ends in UnexpectedTypeException; with only two constants, that can only
        // be a null level.
        if (level == Level.H1) {
            label = SwingUtils.createTitle(title);
        } else if (level == Level.H2) {
            label = SwingUtils.createSectionLabel(title);
        } else {
            throw new UnexpectedTypeException(level);
        }
        GridConstraints constraints = new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.CENTER, Fill.NONE);
        add(label, constraints);
    }

    /**
     * Reporting the preferred size as the minimum stops layouts from squeezing the heading below
     * the size its label needs.
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public enum Level {
        H1, H2
    }
}
