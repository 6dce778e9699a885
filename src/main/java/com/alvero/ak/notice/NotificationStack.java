/*
 * Stacks notification balloons from the bottom right upward inside a layered pane. items keeps
 * arrival order, which sets the layout order. A rising layer number per item decides which balloon
 * paints on top. Preferred size and layout both leave Spacing.scale(GAP) between items.
 */
package com.alvero.ak.notice;

import com.alvero.ui.Spacing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

import org.jetbrains.annotations.NotNull;

final class NotificationStack extends JLayeredPane {
    /**
     * Gap between items, in Spacing units.
     */
    static final double GAP = 0.5;

    @NotNull
    private final ArrayList<JComponent> items = new ArrayList<>();

    private int nextLayer;

    public NotificationStack() {}

    /**
     * Being a validate root stops revalidate calls from items from climbing into the host window.
     */
    @Override
    public boolean isValidateRoot() {
        return true; 
    }

    /**
     * Removing the component first keeps a re-added one from appearing twice and moves it to the
     * end. nextLayer only grows, so each add lands above all earlier ones.
     */
    public final void addItem(@NotNull JComponent component) {
        items.remove(component);
        items.add(component);
        // each item goes to its own layer
        add(component, Integer.valueOf(nextLayer));
        nextLayer++;
    }

    public final void removeItem(@NotNull JComponent component) {
        remove(component);
        items.remove(component);
    }

    /**
     * Only points inside an item count, so clicks in the gaps or in the empty area above the items
     * are not taken by the stack.
     */
    @Override
    public boolean contains(int x, int y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            JComponent item = items.get(i);
            Rectangle bounds = item.getBounds();
            if (bounds.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Widest item by summed heights plus gaps and insets: items of 200x50 and 300x70 give 300 wide
     * by 120 plus one gap high.
     */
    @Override
    public final Dimension getPreferredSize() {
        Dimension dimension = new Dimension();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Component item = items.get(i);
            Dimension preferredSize = item.getPreferredSize();
            dimension.width = Math.max(dimension.width, preferredSize.width);
            dimension.height += preferredSize.height;
        }
        if (count > 0) {
            dimension.height += Spacing.scale(GAP) * (count - 1);
        }
        Insets insets = getInsets();
        dimension.width += insets.left + insets.right;
        dimension.height += insets.top + insets.bottom;
        return dimension;
    }

    /**
     * Item 0 goes at the bottom and each later one above the previous, all right-aligned at their
     * preferred size.
     */
    @Override
    public void doLayout() {
        Insets insets = getInsets();
        int y = getHeight() - insets.bottom;
        int right = getWidth() - insets.right;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Component item = items.get(i);
            Dimension dimension = item.getPreferredSize();
            int itemY = y - dimension.height;
            item.setBounds(
                    right - dimension.width,
                    itemY,
                    dimension.width,
                    dimension.height
            );
            y -= dimension.height + Spacing.scale(GAP);
        }
    }
}
