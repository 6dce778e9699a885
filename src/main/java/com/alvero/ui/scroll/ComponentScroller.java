/*
 * Saves a component's position inside a viewport and later scrolls the viewport so the component
 * shows at that position again. setComponent records how far the component's top is from the
 * viewport's top and how much of it was visible; scrollToComponent lays the component out anew and
 * sets the view position from those numbers, clamped to the scrollable range.
 */
package com.alvero.ui.scroll;

import com.alvero.ui.SwingUtils;
import com.alvero.util.Checks;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers where a component is shown in a viewport and scrolls the viewport to show it there again.
 */
public final class ComponentScroller {
    @NotNull private final javax.swing.JViewport viewport;
    @Nullable private JComponent component;
    /**
     * Component top relative to the viewport; negative when the component started above the
     * visible area.
     */
    private int componentY;
    private int componentHeight;

    public ComponentScroller(@NotNull JScrollPane sp, @Nullable JComponent component) {
        this(sp.getViewport(), component);
    }

    public ComponentScroller(@NotNull JViewport viewport, @Nullable JComponent component) {
        this.viewport = viewport;
        setComponent(component);
    }

    public ComponentScroller(@NotNull JViewport viewport) {
        this.viewport = viewport;
        setComponent(findDefaultComponent());
    }

    public final void setComponent(@Nullable JComponent component) {
        this.component = component;
        if (component == null) return;

        Rectangle visibleRect = component.getVisibleRect();
        // A component with nothing visible is swapped for the deepest component at the viewport's
        // top-left corner.
        if (visibleRect.height == 0) {
            setComponent(findDefaultComponent());
        } else {
            componentY = SwingUtilities.convertPoint(this.component, 0, 0, viewport).y;
            componentHeight = visibleRect.height;
        }
    }

    public final void scrollToComponent() {
        if (component == null || !SwingUtilities.isDescendingFrom(component, viewport)) return;

        SwingUtils.validateNow(component);

        int viewHeight = viewport.getHeight();
        int maxY = viewport.getView().getHeight() - viewHeight;
        int y;
        if (componentY < 0) {
            int componentHeight = component.getHeight();
            // the component started above the viewport: keep its previously visible part in view
            int extra = componentHeight - Math.min(this.componentHeight, componentHeight);
            // Example: recorded visible height 50, current height 200, offset 1000 give 1150, so
            // the part seen before lands at the viewport top.
            y = Math.min(getComponentOffset() + extra, maxY);
        } else {
            // Restores the gap between viewport top and component, capped by the viewport height:
            // gap 40 with offset 600 scrolls to 560, then the result is clamped to 0 and maxY.
            y = Math.min(componentY, viewHeight);
            y = Math.max(0, getComponentOffset() - y);
            y = Math.min(y, maxY);
        }
        Point position = viewport.getViewPosition();
        position.y = y;
        viewport.setViewPosition(position);
    }

    private int getComponentOffset() {
        if (component == null) Checks.fail();
        return SwingUtilities.convertPoint(component, 0, 0, viewport.getView()).y;
    }

    @Nullable
    private JComponent findDefaultComponent() {
        return (JComponent) SwingUtilities.getDeepestComponentAt(viewport, 0, 0);
    }
}
