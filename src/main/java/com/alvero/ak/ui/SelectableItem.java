/*
 * A clickable row with a 16 px icon column and a text label that paints its own background for the
 * hover and selected states. A left-button press selects it, and each change of the selected flag
 * notifies its listeners, which is how SelectionGroup learns of clicks. Collapsing hides the label
 * and shows its text as a tooltip instead, and the preferred width shrinks to the icon column. A
 * click never deselects; that comes through setSelected(false) from outside, as SelectionGroup
 * does.
 */
package com.alvero.ak.ui;

import com.alvero.tooltip.TooltipManager;
import com.alvero.ui.MouseAdapterBase;
import com.alvero.ui.laf.paint.ColorFill;
import com.alvero.ui.laf.paint.HoverEffect;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.Theme.Palette;
import com.alvero.util.Assertions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectableItem extends JPanel implements Collapsible {
    private @Nullable Icon icon;
    private @Nullable Icon selectedIcon;
    /**
     * Reapplies the normal or selected text colour whenever the look and feel refreshes the label,
     * so a theme change does not leave the default foreground.
     */
    private @NotNull final JLabel label = new JLabel() {
        @Override
        public void updateUI() {
            super.updateUI();
            applyLabelColor(this);
        }
    };
    private @NotNull final ArrayList<SelectionListener> listeners = new ArrayList<>(2);
    private boolean selected;
    private @NotNull final HoverEffect hoverEffect;
    private @NotNull final ColorFill background;

    public SelectableItem() {
        super(null);

        add(label);

        // Repainting on hover changes lets paintBackground pick up the fill's current colour.
        hoverEffect = new HoverEffect(this) {
            @Override
            public void onHoverChanged() {
                repaint();
            }
        };
        // Fill built from a fully transparent colour and the theme hover colour; paintBackground
        // reads its current colour when the item is not selected.
        background = new ColorFill(new Color(0, 0, 0, 0), Theme.palette.hoverColor);
        hoverEffect.addFill(background);

        setOpaque(false);
        setSelected(false);

        //
        // Handlers
        //

        addMouseListener(new ClickHandler());
    }

    public final void setText(@NotNull String text) {
        label.setText(text);
    }

    /**
     * Passing null clears both icons.
     */
    public final void setIcons(@Nullable ItemIcons icons) {
        setIcon(icons != null ? icons.getNormalIcon() : null);
        setSelectedIcon(icons != null ? icons.getSelectedIcon() : null);
    }

    public final void setIcon(@Nullable Icon icon) {
        if (Objects.equals(this.icon, icon))
            return;
        this.icon = icon;
        repaint();
    }

    public final void setSelectedIcon(@Nullable Icon selectedIcon) {
        if (Objects.equals(this.selectedIcon, selectedIcon))
            return;
        this.selectedIcon = selectedIcon;
        repaint();
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        if (this.selected == selected)
            return;
        // The flag is stored before listeners run, so a listener calling isSelected sees the new
        // value; SelectionGroup's tracker relies on this.
        this.selected = selected;
        setOpaque(selected);
        applyLabelColor(label);
        notifyListeners();
        repaint();
    }

    private void applyLabelColor(@NotNull JLabel label) {
        final Palette palette = Theme.palette;
        label.setForeground(isSelected() ? palette.selectedTextColor : palette.textColor);
    }


    public final boolean isLabelHidden() {
        return !label.isVisible();
    }

    @Override
    public final void setCollapsed(boolean collapsed) {
        // No unchanged-value check here: every call sets label visibility and the tooltip again.
        label.setVisible(!collapsed);

        // The tooltip copies the label text at the moment of collapsing; while expanded the
        // tooltip is cleared with null.
        final String tooltipText = collapsed ? label.getText() : null;

        TooltipManager.getInstance().setTooltipText(this, tooltipText);
    }

    //
    // Listeners
    //

    private void notifyListeners() {
        listeners.forEach(l -> l.onItemSelected(this));
    }

    public final void addListener(@NotNull SelectionListener listener) {
        // Registering the same listener twice is treated as an assertion failure.
        if (listeners.contains(listener))
            Assertions.fail();
        listeners.add(listener);
    }

    public final void removeListener(@NotNull SelectionListener listener) {
        listeners.remove(listener);
    }

    //
    // Overridden methods
    //

    @Override
    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public final Dimension getPreferredSize() {
        final Palette palette = Theme.palette;

        final var labelPreferredSize = label.getPreferredSize();

        final int preferredWidth;

        // 16 px icon column, then a 16 px gap before the label
        if (isLabelHidden()) {
            preferredWidth = palette.padding.left
                    + 16
                    + palette.padding.right;

        } else {
            final int labelMinVisibleSize = labelPreferredSize.width > 0 ? 16 : 0;
            preferredWidth = palette.padding.left
                    + 16 + labelMinVisibleSize + labelPreferredSize.width
                    + palette.padding.right;
        }

        // Height uses the label's preferred height even when the label is hidden, so collapsing
        // changes only the width.
        final int preferredHeight = palette.marginTop + labelPreferredSize.height + palette.marginBottom;

        return new Dimension(preferredWidth, preferredHeight);
    }

    @Override
    public final void doLayout() {
        final Palette palette = Theme.palette;

        final var labelPreferredSize = label.getPreferredSize();
        // Label sits at left padding + 32, vertically centred at its preferred size, matching the
        // width counted in getPreferredSize.
        label.setBounds(
                palette.padding.left + 16 + 16,
                (getHeight() - labelPreferredSize.height) / 2,
                labelPreferredSize.width,
                labelPreferredSize.height
        );
    }

    private void paintBackground(@NotNull Graphics2D g) {
        final Palette palette = Theme.palette;

        final Color color;
        // The selected colour takes precedence over any hover fill.
        if (isSelected()) {
            color = palette.selectedBackground;
        } else {
            color = background.getColor();
        }

        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    private void paintIcon(@NotNull Graphics2D g) {
        // Falls back to the normal icon when selected but no selected icon is set.
        final Icon icon = isSelected() && selectedIcon != null
                ? selectedIcon
                : this.icon;

        if (icon == null)
            return;

        final Palette palette = Theme.palette;

        final int y = (getHeight() - icon.getIconHeight()) / 2;
        // Centres the icon in the 16 px column; a 12 px icon with left padding 8 is drawn at x = 8
        // + 2 = 10.
        final int x = palette.padding.left + (16 - icon.getIconWidth()) / 2;
        icon.paintIcon(this, g, x, y);
    }

    @Override
    protected void paintComponent(@NotNull Graphics graphics) {
        final var g = (Graphics2D) graphics;

        paintBackground(g);
        paintIcon(g);
    }

    //
    // Listeners
    //

    private final class ClickHandler extends MouseAdapterBase {
        @Override
        public void mousePressed(MouseEvent event) {
            // Only the primary button selects; pressing an already selected item changes nothing
            // because setSelected returns on an unchanged value.
            if (event.getButton() != MouseEvent.BUTTON1)
                return;
            setSelected(true);
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            hoverEffect.setHovered(true);
        }

        @Override
        public void mouseExited(MouseEvent event) {
            hoverEffect.setHovered(false);
        }
    }
}
