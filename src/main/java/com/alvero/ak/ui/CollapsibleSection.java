/*
 * Stacks collapsible items vertically in a scroll pane, with an optional header above them, and
 * keeps one collapsed state shared by the header and every item. The header's toggle button flips
 * that state through setCollapsed, which pushes it down to the header and all items. Items that
 * are SelectableItem also join one SelectionGroup exposed by getSelection. The section's width
 * comes from its widest visible item, and a minimum width applies only while it is expanded.
 */
package com.alvero.ak.ui;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ui.laf.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CollapsibleSection extends JPanel implements Collapsible {
    /**
     * Starts expanded; setHeader and addItem copy this value into each newcomer so all parts stay
     * in step.
     */
    private boolean collapsed = false;
    private @Nullable AnimatedStatusPanel header;
    private @NotNull final ContentPanel content = new ContentPanel();
    /**
     * Insertion order is display order: ContentPanel sizes and lays out from this list rather than
     * from its child components.
     */
    private @NotNull final ArrayList<JComponent> items = new ArrayList<>();
    private @NotNull final SelectionGroup selection = new SelectionGroup();
    /**
     * Any negative value means no minimum, because getPreferredSize only applies it when it is
     * zero or more.
     */
    private int minWidth = -1;

    public CollapsibleSection() {
        super(new BorderLayout());

        final var scrollPane = new LabeledScrollPane(content) {
            @Override
            public Dimension getPreferredSize() {
                // With no items the scroll pane asks for zero size, so a section holding only a
                // header reserves no room below it.
                return items.isEmpty()
                        ? new Dimension()
                        : super.getPreferredSize();
            }
        };
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);
    }

    public final boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public final void setCollapsed(boolean collapsed) {
        // Returning on an unchanged value avoids re-pushing the same state to the header and every
        // item.
        if (this.collapsed == collapsed)
            return;
        this.collapsed = collapsed;

        if (header != null)
            header.setCollapsed(collapsed);

        // The cast holds because addItem's bound only lets in components that also implement
        // Collapsible.
        items.forEach(item -> ((Collapsible) item).setCollapsed(collapsed));
    }

    public final @Nullable AnimatedStatusPanel getHeader() {
        return header;
    }

    public final void setHeader(@Nullable AnimatedStatusPanel header) {
        if (Objects.equals(this.header, header))
            return;

        if (this.header != null) {
            remove(this.header);
        }

        this.header = header;

        if (header != null) {
            header.setCollapsed(collapsed);
            add(header, BorderLayout.NORTH);

            // The action reads isCollapsed when clicked, so it toggles from the current state
            // rather than the state at the time the header was set.
            header.getToggle().setAction(new ToolbarAction() {
                @Override
                public void perform(@NotNull DataContext context) {
                    setCollapsed(!isCollapsed());
                }
            });
        }
    }

    public final int getItemCount() {
        return items.size();
    }

    public final <ElementType extends JComponent & Collapsible> void addItem(@NotNull ElementType item) {
        // A header goes to the NORTH slot through setHeader; adding one here would put it in the
        // content list instead.
        if (item instanceof AnimatedStatusPanel)
            throw new RuntimeException("Use setHeader()");
        // Sync before adding so the item never shows in the wrong state.
        item.setCollapsed(collapsed);

        items.add(item);
        content.add(item);
        // Only selectable items join the group, which then listens to them for clicks.
        if (item instanceof SelectableItem) {
            selection.addItem((SelectableItem) item);
        }
        // The content panel has no layout manager, so revalidate is what runs its own doLayout for
        // the new item.
        content.revalidate();
        content.repaint();
    }

    public final @NotNull SelectionGroup getSelection() {
        return selection;
    }

    public final int getMinWidth() {
        return minWidth;
    }

    public final void setMinWidth(int minWidth) {
        if (this.minWidth == minWidth)
            return;
        this.minWidth = minWidth;
        revalidate();
        repaint();
    }

    /**
     * Returning the preferred size keeps layouts from squeezing the section below minWidth or
     * below its widest item.
     */
    @Override
    public Dimension getMinimumSize() {
        // Don't ignore minWidth here
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        final var size = super.getPreferredSize();
        // Example: minWidth 200 and content 48 wide gives 200 while expanded but 48 while
        // collapsed, so a collapsed section can shrink to its icon column.
        if (!collapsed && minWidth >= 0) {
            size.width = Math.max(minWidth, size.width);
        }
        return size;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        setBackground(Theme.palette.background);
    }

    /**
     * Null layout: items are placed by hand, top to bottom, in the order of the items list.
     */
    private final class ContentPanel extends JPanel {
        public ContentPanel() {
            super(null);
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredSize() {
            int width = 0;
            int height = 0;

            for (int i = 0, count = items.size(); i < count; i++) {
                final var item = items.get(i);
                // Hidden items take neither height here nor a slot in doLayout.
                if (!item.isVisible()) continue;

                final var itemPreferredSize = item.getPreferredSize();
                // Width is the widest item and height the sum; items of 120x30 and 80x20 with zero
                // insets give 120x50.
                width = Math.max(width, itemPreferredSize.width);
                height += itemPreferredSize.height;
            }

            final var insets = getInsets();
            width += insets.left + insets.right;
            height += insets.top + insets.bottom;

            return new Dimension(width, height);
        }

        @Override
        public void doLayout() {
            final var insets = getInsets();

            int x = insets.left;
            int y = insets.top;

            // Each visible item is stretched to the full inner width whatever its own preferred
            // width, and keeps its preferred height.
            final int width = getWidth() - x - insets.right;

            for (int i = 0, count = items.size(); i < count; i++) {
                final var item = items.get(i);
                if (!item.isVisible()) continue;

                final var itemPreferredSize = item.getPreferredSize();

                item.setBounds(x, y, width, itemPreferredSize.height);

                y += itemPreferredSize.height;
            }
        }
    }
}
