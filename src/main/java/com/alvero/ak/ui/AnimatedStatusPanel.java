/*
 * Shows a collapsible status header: an arrow toggle in a 16-pixel left column, a title and a list
 * of monospaced item lines beside it, and a one-pixel separator along the bottom. Placement is
 * absolute, so getPreferredSize and doLayout must use the same offsets and gaps from the theme
 * palette. The items list holds the plain lines. setItems rebuilds the line views from it. While
 * started, the DotsTimer rebuilds them every half second with dots added to the last line, until
 * stopAnimation or removal from the hierarchy restores the plain lines.
 */
package com.alvero.ak.ui;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fonts;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.RuleLine;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.Theme.Palette;
import com.alvero.util.StringUtils;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

public final class AnimatedStatusPanel extends JPanel implements Collapsible {

    @NotNull
    private final ArrowToggle toggle = new ArrowToggle();
    @NotNull
    private final JLabel title = SwingUtils.createPlainLabel("");
    @NotNull
    private final DotsTimer dotsTimer = new DotsTimer();
    @NotNull
    private final ArrayList<String> items = new ArrayList<String>(2);
    @NotNull
    private final PanelBuilder itemList = new PanelBuilder();
    @NotNull
    private final RuleLine separator = new RuleLine();
    private boolean collapsed;

    public AnimatedStatusPanel() {
        // A null layout manager leaves all placement to doLayout below.
        super(null);

        setOpaque(false);

        add(toggle);

        Palette theme = Theme.palette;

        title.setForeground(theme.titleStyle.getColor());
        add(title);

        itemList.setGap(Spacing.scale(0.25));
        add(itemList);

        add(itemList);

        separator.setColor(theme.separatorColor);
        add(separator);
    }

    @Override
    public void removeNotify() {
        // Stops the timer once the panel leaves its hierarchy, so it no longer rebuilds views of a
        // detached panel; stop also puts the plain lines back.
        stopAnimation();

        super.removeNotify();
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        // Repeated calls with the same state return early, so the toggle is not asked to change
        // state again.
        if (this.collapsed == collapsed)
            return;

        this.collapsed = collapsed;

        toggle.setCollapsed(collapsed);

        title.setVisible(!collapsed);
        itemList.setVisible(!collapsed);
    }

    @NotNull
    final JLabel getTitleLabel() {
        return title;
    }

    public final void setTitle(@NotNull String text) {
        title.setText(text);
    }

    public final void setItems(@NotNull List<? extends String> items) {
        // An equal list is ignored, which avoids rebuilding the line views when the same lines are
        // reported again.
        if (this.items.equals(items))
            return;

        this.items.clear();
        this.items.addAll(items);
        updateItemViews(items);
    }

    public final void setItem(@NotNull String item) {
        setItems(Collections.singletonList(item));
    }

    private void updateItemViews(@NotNull List<? extends String> items) {
        // Clears the old lines first so the views show exactly the list passed in, which may be
        // the dotted copy from the timer rather than the stored items.
        itemList.reset();

        TextStyles textStyles = Theme.palette.getTextStyles();

        int n = items.size();
        for (int i = 0; i < n; ++i) {
            TextBuilder it = new TextBuilder(TextBuilder.LabelKind.RENDERER);
            it.append(items.get(i), textStyles);
            it.setFont(Fonts.getDefaultMonoFont());

            itemList.addLine(it);
        }

        // The set of child lines changed, so revalidate and repaint make the builder lay out and
        // show them.
        itemList.revalidate();
        itemList.repaint();
    }

    public final void startAnimation() {
        dotsTimer.start();
    }

    public final void stopAnimation() {
        dotsTimer.stop();
    }

    @NotNull
    public final ArrowToggle getToggle() {
        return toggle;
    }

    @Override
    public final Dimension getMinimumSize() {
        // Minimum equals preferred so a parent layout never squeezes the header below what
        // doLayout places.
        return getPreferredSize();
    }

    // 16 is the width of the column holding the toggle
    @Override
    public Dimension getPreferredSize() {
        Palette theme = Theme.palette;

        Dimension titleSize = title.getPreferredSize();
        Dimension itemsSize = itemList.getPreferredSize();

        int w = Math.max(titleSize.width, itemsSize.width);

        boolean hasTitle = titleSize.height > 0;
        boolean hasItems = itemsSize.height > 0;
        boolean hasBoth = hasTitle && hasItems;
        int h = 0;
        if (hasTitle)
            h += titleSize.height;
        if (hasBoth)
            h += theme.titleItemsGap;
        if (hasItems)
            h += itemsSize.height;
        // For example a 14-pixel title, a 4-pixel gap and 30 pixels of items give 48; with neither
        // title nor items the content height is still 16, the toggle column. The extra 1 is the
        // separator line placed by doLayout.
        h = theme.headerTopInset + Math.max(16, h) + theme.headerBottomInset + 1 + theme.separatorBottomInset;

        if (collapsed) {
            // Collapsed width covers only the toggle column, while the height stays as computed
            // above.
            int width = theme.contentInsets.left + 16 + theme.contentInsets.right;
            return new Dimension(width, h);
        }

        // The second 16 is the gap between toggle column and text, dropped when there is no text;
        // with insets of 8 and w of 100 this gives 8 + 16 + 16 + 100 + 8 = 148.
        int width = theme.contentInsets.left + 16 + (w > 0 ? 16 : 0) + w + theme.contentInsets.right;
        return new Dimension(width, h);
    }

    @Override
    public void doLayout() {
        Palette theme = Theme.palette;

        Dimension titleSize = title.getPreferredSize();
        Dimension itemsSize = itemList.getPreferredSize();

        boolean hasTitle = titleSize.height > 0;
        boolean hasItems = itemsSize.height > 0;

        {
            // Text starts after the toggle column and a 16-pixel gap, matching the width sum in
            // getPreferredSize.
            int x = theme.contentInsets.left + 16 + 16;
            int y = theme.headerTopInset;
            int h = 0;
            if (hasTitle) {
                title.setBounds(x, y, titleSize.width, titleSize.height);
                // The gap is added only after a title, so items without a title sit directly at
                // headerTopInset.
                h += titleSize.height + theme.titleItemsGap;
            }
            if (hasItems) {
                itemList.setBounds(x, y + h, itemsSize.width, itemsSize.height);
            }
        }

        {
            Dimension toggleSize = toggle.getPreferredSize();
            // Centres the toggle in the 16-pixel column; a 17-pixel toggle gives (16 - 17) / 2 =
            // 0, since integer division truncates.
            int x = theme.contentInsets.left + (16 - toggleSize.width) / 2;
            if (hasTitle) {
                // Centred on the title's vertical middle, read from the bounds just set above, so
                // the title must be placed before the toggle.
                int y = title.getY() + title.getHeight() / 2 - toggleSize.height / 2;
                toggle.setBounds(x, y, toggleSize.width, toggleSize.height);
            }
            else {
                // Without a title the toggle is centred in a 16-pixel band at the top.
                int y = theme.headerTopInset + (16 - toggleSize.height) / 2;
                toggle.setBounds(x, y, toggleSize.width, toggleSize.height);
            }
        }

        // One pixel high and full width, separatorBottomInset above the bottom edge, matching the
        // 1 + separatorBottomInset in the preferred height.
        separator.setBounds(0, getHeight() - 1 - theme.separatorBottomInset, getWidth(), 1);
    }

    /**
     * Swing timer firing every 500 ms; its listener rewrites only the views, never the stored
     * items.
     */
    private final class DotsTimer extends Timer {
        private int dotIndex;

        public DotsTimer() {
            super(500, null);

            addActionListener(event -> {
                List<String> animatedItem = new ArrayList<String>(items.size());

                int n = items.size();
                for (int i = 0; i < n; ++i) {
                    String item = items.get(i);

                    // All lines but the last are copied unchanged; an empty list leaves an empty
                    // view.
                    if (i < n - 1) {
                        animatedItem.add(item);
                    }
                    else {
                        // the last item gets a cycling run of 0 to 3 dots
                        int dotCount = dotIndex % 4;

                        StringBuilder sb = new StringBuilder(item)
                            .append(' ');

                        StringUtils.appendRepeated(sb, '.', dotCount);
                        animatedItem.add(sb.toString());
                    }
                }

                updateItemViews(animatedItem);

                ++dotIndex;
            });
        }

        @Override
        public void start() {
            // Each start restarts the cycle at one dot.
            dotIndex = 1;
            super.start();
        }

        @Override
        public void stop() {
            super.stop();

            // Puts back the plain lines, removing any dots left by the last tick.
            updateItemViews(items);
        }
    }
}
