/*
 * A captioned dropdown: a plain label beside a dashed-underlined arrow label that opens a popup
 * with one item per option. A pluggable labeler turns each option into an icon and text; the
 * dropdown label shows only the text, popup items show both. Picking an item calls setSelected,
 * which checks membership, stores the choice, updates the label and then runs the onSelect
 * callback. setOptions must come before setSelected, since the chosen option has to be in the
 * list.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ContextPopupMenu;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.MouseAdapterBase;
import com.alvero.ui.Spacing;
import com.alvero.ui.style.theme.ArrowIcon;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.Pair;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionSelector<OptionType> extends JPanel {
    /**
     * Null until the first setSelected; getSelected treats null as a broken precondition.
     */
    private @Nullable OptionType selected;
    private @NotNull List<? extends OptionType> options = List.of();

    public final @NotNull JLabel label = SwingUtils.createPlainLabel("");
    public final @NotNull JLabel dropdownLabel = SwingUtils.createPlainLabel("");
    /**
     * Default labeler: no icon, text from toString.
     */
    private @NotNull Function<OptionType, Pair<Icon, String>> optionLabeler = option -> new Pair<>(null, option.toString());
    private @NotNull Consumer<OptionType> onSelect = option -> {};

    public OptionSelector() {
        super(new GridBagLayout());
        final GridBagPanelBuilder panels = new GridBagPanelBuilder(3);
        panels.add(label);
        dropdownLabel.setIcon(new ArrowIcon(
                Theme.palette.iconColor,
                ArrowIcon.Direction.BOTTOM,
                7,
                5
        ));
        Font font = dropdownLabel.getFont();
        // Clears only the bold bit and keeps other style bits; BOLD|ITALIC becomes ITALIC.
        Font smallFont = font.deriveFont(font.getStyle() & ~Font.BOLD);
        dropdownLabel.setFont(smallFont);
        dropdownLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        dropdownLabel.setBorder(new DashedBorder());
        dropdownLabel.addMouseListener(
                new MouseAdapterBase() {
                    @Override public void onClick(@NotNull MouseEvent event) {
                        showPopup();
                    }
                }
        );
        panels.add(dropdownLabel).setInsetLeft(Spacing.scale(1)).setWeightX(1);
        panels.addTo(this);
    }

    /**
     * The icon from the labeler is ignored here; only the text is shown.
     */
    public void updateLabel() {
        final OptionType selectedOption = selected;
        Pair<Icon, String> labelPair = optionLabeler.apply(selectedOption);
        dropdownLabel.setText(labelPair.getSecond());
    }

    public void setText(@NotNull String text) {
        label.setText(text);
    }

    public @Nullable OptionType getSelectedOrNull() {
        return selected;
    }

    public @NotNull OptionType getSelected() {
        @Nullable OptionType option = getSelectedOrNull();
        if (option == null) Assertions.check();
        return option;
    }

    /**
     * onSelect runs even when the option equals the current one, so callers get a rebuild on every
     * call.
     */
    public void setSelected(@NotNull OptionType option) {
        if (!options.contains(option)) Assertions.check();
        selected = option;
        updateLabel();
        onSelect.accept(option);
    }

    /**
     * Only stores the list; the current selection and label stay as they are, and the popup reads
     * the list when opened.
     */
    public void setOptions(@NotNull List<? extends OptionType> options) {
        this.options = options;
    }

    public void setOptionLabeler(@NotNull Function<OptionType, Pair<Icon, String>> optionLabeler) {
        this.optionLabeler = optionLabeler;
    }

    public void setOnSelect(@NotNull Consumer<OptionType> onSelect) {
        this.onSelect = onSelect;
    }

    /**
     * Items are built each time the popup opens, so they reflect the current options and labeler;
     * the menu appears just below the dropdown label, at y equal to its height.
     */
    private void showPopup() {
        final List actions = options.stream().map(OptionItem::new).collect(Collectors.toList());
        ActionGroup group = new ActionGroup(actions);
        final ContextPopupMenu menu = new ContextPopupMenu(group, this);
        menu.show(dropdownLabel, 0, dropdownLabel.getHeight());
    }

    private final class OptionItem extends ToolbarAction {
        private final @NotNull OptionType option;

        public OptionItem(@NotNull OptionType option) {
            super();
            this.option = option;
            Pair<Icon, String> labelData = optionLabeler.apply(option);
            setIcon(labelData.getFirst());
            setText2(labelData.getSecond());
        }

        @Override
        public void perform(@NotNull DataContext context) {
            setSelected(option);
        }
    }

    private static class DashedBorder implements Border {
        /**
         * One-pixel line dashed 3 on, 3 off, with round caps and joins.
         */
        private static final @NotNull BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{3, 3}, 0);

        /**
         * Draws along the bottom pixel row using the component's own size rather than the given
         * bounds.
         */
        @Override public void paintBorder(Component component, Graphics graphics, int i, int i1, int i2, int i3) {
            Graphics2D g2 = (Graphics2D) graphics;
            g2.setColor(Theme.lineColor);
            g2.setStroke(dashedStroke);
            final int y = component.getHeight() - 1;
            g2.drawLine(0, y, component.getWidth() - 1, y);
        }

        @Override public Insets getBorderInsets(Component component) {
            // The bottom inset of 1 reserves the row the dashed line is drawn on.
            return new Insets(0, 3, 1, 6);
        }

        @Override public boolean isBorderOpaque() {
            return false;
        }
    }

    /**
     * Reports the caption label's baseline at its preferred size so this panel lines up with
     * neighbors anchored to BASELINE, as in StatsPanelBuilder.
     */
    @Override public int getBaseline(int width, int height) {
        final Dimension size = label.getPreferredSize();
        return label.getBaseline(size.width, size.height);
    }

    @Override public BaselineResizeBehavior getBaselineResizeBehavior() {
        return BaselineResizeBehavior.CENTER_OFFSET;
    }
}
