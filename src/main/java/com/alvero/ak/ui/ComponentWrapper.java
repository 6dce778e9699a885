/*
 * Holds one component indented past a 16 px icon column and hides it while collapsed. Collapsing
 * sets the wrapped component invisible and shrinks the preferred width to the column plus padding;
 * expanding shows it again, 16 px right of the column. The wrapper has no layout manager, so
 * doLayout places the component itself.
 */
package com.alvero.ak.ui;

import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;

import java.awt.Dimension;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public final class ComponentWrapper extends JPanel implements Collapsible {
    private @Nullable JComponent wrapped;
    private boolean collapsed;

    public ComponentWrapper() {
        super(null);
        setOpaque(false);
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        // Don't do anything if unchanged
        if (this.collapsed == collapsed)
            return;
        this.collapsed = collapsed;

        // doLayout depends on this: while collapsed it expects the wrapped component to be already
        // hidden.
        if (wrapped != null) {
            wrapped.setVisible(!collapsed);
        }

        revalidate();
        repaint();
    }

    public final @Nullable JComponent getWrapped() {
        return wrapped;
    }

    public final void setWrapped(@Nullable JComponent wrapped) {
        if (Objects.equals(this.wrapped, wrapped))
            return;

        if (this.wrapped != null) {
            remove(this.wrapped);
        }

        this.wrapped = wrapped;

        // A newly wrapped component takes the current collapsed state at once.
        if (this.wrapped != null) {
            this.wrapped.setVisible(!collapsed);
            add(wrapped);
        }
    }

    @Override
    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public final Dimension getPreferredSize() {
        // An empty wrapper takes no space.
        if (wrapped == null) {
            return new Dimension();
        }

        final var size = wrapped.getPreferredSize();
        final var palette = Theme.palette;

        // 16 px icon column, then a 16 px gap before the wrapped component
        int width = palette.padding.left + 16;
        // Height always comes from the wrapped component. With padding 8 and 8 and a 100x24
        // component, collapsed gives 32x24 and expanded gives 8+16+100+16+8 = 148x24.
        if (collapsed) {
            size.width = width + palette.padding.right;
        } else {
            size.width += width + 16 + palette.padding.right;
        }

        return size;
    }

    @Override
    public final void doLayout() {
        if (wrapped == null)
            return;

        if (collapsed) {
            if (wrapped.isVisible())
                Assertions.fail(); // should be handled by setCollapsed()

        } else {
            final var size = wrapped.getPreferredSize();
            final var palette = Theme.palette;

            // Placed at its preferred size, not stretched, at x = left padding + 32, matching the
            // width reserved in getPreferredSize.
            wrapped.setBounds(
                    palette.padding.left + 16 + 16, 0,
                    size.width, size.height
            );
        }
    }
}
