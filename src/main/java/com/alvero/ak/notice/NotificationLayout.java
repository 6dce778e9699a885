/*
 * Turns a NotificationModel into a balloon panel. buildNotificationBalloon sets the side, the
 * padding and the severity background, then fills a grid bag content panel through one of two
 * layouts chosen by whether the title is empty. With a title, the title and an optional close
 * button share the first row and the model's component spans the row below. Without one,
 * everything sits on one row: the left close button, an optional info icon with a separator, the
 * component, then the right close button. The fill given to setFill applies to the model's
 * component in both layouts.
 */
package com.alvero.ak.notice;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.ToolbarButton;
import com.alvero.ak.anchor.BalloonBuilder;
import com.alvero.ak.anchor.BalloonPanel;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.Anchor;
import com.alvero.ui.ColorPair;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.CrossIcon;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.SeparatorLine;
import com.alvero.ui.Spacing;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NotificationLayout extends BalloonBuilder<JComponent> {
    @NotNull
    private final NotificationModel model;

    /**
     * Null means both layouts give the model's component Fill.BOTH.
     */
    @Nullable
    protected Fill fill = null;
    /**
     * Horizontal weight handed to the model's component in the titled layout.
     */
    private final double weight = 1.0;

    public NotificationLayout(@NotNull NotificationModel model) {
        this.model = model;
    }

    @NotNull
    public final NotificationLayout setFill(@Nullable Fill fill) {
        this.fill = fill;
        return this;
    }

    @NotNull
    public final BalloonPanel<JComponent> buildNotificationBalloon() {
        withSide(BalloonPanel.Side.NONE);
        Insets defaultPadding = new Insets(
                Spacing.scale(1.0), Spacing.scale(1.0),
                Spacing.scale(1.0), Spacing.scale(1.0)
        );
        // padding is inherited from BalloonBuilder; a value set there before this call wins over
        // the default of Spacing.scale(1.0) on every side.
        withPadding(padding != null ? padding : defaultPadding);
        withBackground(model.getSeverity().getBackground());
        JPanel contentPanel = SwingUtils.createPanel(new GridBagLayout());
        // An empty title, which is the model's default, selects the one-row layout.
        if (model.getTitle().isEmpty()) {
            layoutWithoutTitle(model, contentPanel);
        } else {
            layoutWithTitle(model, contentPanel);
        }
        withContent(contentPanel);
        return build();
    }

    /**
     * Returns null only for Placement.NONE, which is why the layouts can treat LEFT and RIGHT as
     * always having a button. Clicking runs all of the model's close actions, including the
     * dismiss that NotificationManager.show registers.
     */
    @Nullable
    private JComponent createCloseButton(@NotNull NotificationModel model) {
        if (model.getPlacement() == Placement.NONE) {
            return null;
        }
        ToolbarAction closeAction = new ToolbarAction() {
            @Override
            public void perform(@NotNull DataContext dataContext) {
                model.runCloseActions();
            }
        };
        closeAction.setIcon(new CrossIcon(8, Theme.icons.getColor()));
        closeAction.setIconSize(new Dimension(16, 16));
        closeAction.setText2("Close");
        return new ToolbarButton(closeAction);
    }

    /**
     * Top inset that lowers the button until its bottom sits at leading plus ascent of its own
     * font, about where the first text line's baseline falls. Example: leading 2, ascent 20 and
     * button height 16 give 6. A button taller than leading plus ascent gets 0, never a negative
     * inset. Callers set the button font first so the metrics match the neighbouring text.
     */
    private int computeIconOffset(@NotNull JComponent button) {
        FontMetrics metrics = button.getFontMetrics(button.getFont());
        int leading = metrics.getLeading();
        int ascent = metrics.getAscent();
        int buttonHeight = button.getPreferredSize().height;
        return Math.max(0, leading + ascent - buttonHeight);
    }

    private void layoutWithTitle(@NotNull NotificationModel model, @NotNull JPanel contentPanel) {
        JComponent closeButton = createCloseButton(model);
        Placement placement = model.getPlacement();

        JComponent titleComponent = SwingUtils.createTitle(model.getTitle());
        ColorPair titleForeground = model.getSeverity().getForeground();
        titleComponent.setForeground(titleForeground);
        // The close button takes the title font before its offset is computed, so it lines up with
        // the title text.
        if (closeButton != null) {
            closeButton.setFont(titleComponent.getFont());
        }

        // Assertions.fail guards a null button, which createCloseButton returns only for NONE.
        if (placement == Placement.LEFT) {
            if (closeButton == null) {
                Assertions.fail();
            }
            contentPanel.add(
                    closeButton,
                    new GridConstraints(
                            0, 0, 1, 1, 0.0, 0.0,
                            Anchor.NORTH, Fill.NONE,
                            new Insets(computeIconOffset(closeButton), 0, 0, Spacing.scale(1.0))
                    )
            );
        }
        // The title takes the middle column with weight 1.0, so spare width goes to its column
        // while the button columns keep their preferred size.
        contentPanel.add(
                titleComponent,
                new GridConstraints(1, 0, 1, 1, 1.0, 0.0, Anchor.CENTER, Fill.NONE)
        );
        if (placement == Placement.RIGHT) {
            if (closeButton == null) {
                Assertions.fail();
            }
            contentPanel.add(
                    closeButton,
                    new GridConstraints(
                            2, 0, 1, 1, 0.0, 0.0,
                            Anchor.NORTH, Fill.NONE,
                            new Insets(computeIconOffset(closeButton), Spacing.scale(1.0), 0, 0)
                    )
            );
        }

        // The component spans all three columns of the second row with a Spacing.scale(1.0) gap
        // under the title, and its vertical weight of 1.0 gives it any spare height.
        Fill fillEffective = (fill != null) ? fill : Fill.BOTH;
        contentPanel.add(
                model.getComponent(),
                new GridConstraints(
                        0, 1, 3, 1, weight, 1.0,
                        Anchor.WEST, fillEffective,
                        new Insets(Spacing.scale(1.0), 0, 0, 0)
                )
        );
    }

    /**
     * Builds the single row through GridBagPanelBuilder in left-to-right add order and attaches it
     * to contentPanel only at the end with addTo.
     */
    private void layoutWithoutTitle(@NotNull NotificationModel model, @NotNull JPanel contentPanel) {
        JComponent closeButton = createCloseButton(model);
        Placement placement = model.getPlacement();
        // Without a title there is no title font to match, so the button uses the default font for
        // its offset.
        if (closeButton != null) {
            closeButton.setFont(Fonts.getDefaultFont());
        }

        GridBagPanelBuilder panelBuilder = new GridBagPanelBuilder(Integer.MAX_VALUE);
        if (placement == Placement.LEFT) {
            if (closeButton == null) {
                Assertions.fail();
            }
            panelBuilder.add(closeButton)
                    .setAnchor(Anchor.NORTH)
                    .setInsetTop(computeIconOffset(closeButton))
                    .setInsetRight(Spacing.scale(1.0));
        }
        // isClosable adds the large "i" and a vertical separator, both in the model's foreground
        // colour, ahead of the component. It does not affect the close button, which depends only
        // on placement.
        if (model.isClosable()) {
            GridBagPanelBuilder iconBuilder = new GridBagPanelBuilder(Integer.MAX_VALUE);
            JLabel icon = new JLabel("i") {
                @Override
                protected void paintComponent(Graphics g) {
                    // Draws the glyph by hand so it is centred on its visible bounds rather than
                    // on the font's full ascent. With a label height of 40 and a glyph height of
                    // 30, the baseline is 30 plus 10 / 2, leaving 5 pixels above and below.
                    g.setFont(getFont());
                    g.setColor(getForeground());
                    TextLayout layout = new TextLayout(getText(), getFont(), new FontRenderContext() {
                    });
                    int ascent = MathUtil.toInt(layout.getBounds().getHeight());
                    int descent = getHeight() - ascent;
                    g.drawString(getText(), 0, ascent + descent / 2);
                }

                @Override
                public Dimension getPreferredSize() {
                    TextLayout layout = new TextLayout(getText(), getFont(), new FontRenderContext() {
                    });
                    Dimension pref = super.getPreferredSize();
                    // Height is the glyph's measured height plus 2 pixels on each side; the width
                    // stays as JLabel computes it.
                    pref.height = MathUtil.toInt(layout.getBounds().getHeight()) + 2 + 2;
                    return pref;
                }
            };
            Font font = icon.getFont();
            // Triples the label font size, so a 12 point font becomes 36, and makes it italic
            // bold.
            icon.setFont(font.deriveFont(Font.ITALIC | Font.BOLD, MathUtil.toInt(font.getSize() * 3)));
            icon.setForeground(model.getForeground());
            iconBuilder.add(icon)
                    .setInsetTop(Spacing.scale(0.1))
                    .setInsetRight(Spacing.scale(1.4));
            SeparatorLine separator = new SeparatorLine();
            separator.setColor(model.getForeground());
            iconBuilder.add(separator).setPadding(0, 1).setFill(Fill.VERTICAL);
            JComponent iconPanel = iconBuilder.createOpaquePanel();
            panelBuilder.add(iconPanel).setFill(Fill.VERTICAL).setInsetRight(Spacing.scale(1.0));
        }

        Fill fillEffective = (fill != null) ? fill : Fill.BOTH;
        // The component is the only item added with addHorizontal; its fill defaults to BOTH, as
        // in the titled layout.
        panelBuilder.addHorizontal(model.getComponent())
                .setAnchor(Anchor.WEST)
                .setFill(fillEffective);

        if (placement == Placement.RIGHT) {
            if (closeButton == null) {
                Assertions.fail();
            }
            panelBuilder.add(closeButton)
                    .setAnchor(Anchor.NORTH)
                    .setInsetTop(computeIconOffset(closeButton))
                    .setInsetLeft(Spacing.scale(1.0));
        }
        panelBuilder.addTo(contentPanel);
    }
}
