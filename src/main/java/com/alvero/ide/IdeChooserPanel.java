/*
 * Shows a wizard step with one clickable tile per IDE installer, so the user can pick which IDE to
 * integrate with. The constructor asks the registry for its installers, sorts their IdeType infos
 * by name and builds a square tile for each. Mouse handlers on each tile show hover styling and
 * call select on click. select stores the choice in the shared selected field and restyles every
 * tile. validate then writes the matching installer into the wizard's InstallerHolder, or returns
 * an error message while nothing is selected.
 */
package com.alvero.ide;

import com.alvero.component.SessionComponent;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.MouseAdapterBase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.icons.IconFactory;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class IdeChooserPanel implements WizardStep {
    private static final int ICON_GAP = Spacing.scale(0.35);
    private static final int PADDING_A = 15;
    private static final int PADDING_B = 15;
    private static final int PADDING_C = 15;
    private static final int LABEL_GAP = Spacing.scale(1.0);
    private static final int ZERO_GAP = Spacing.scale(0.0);

    private static final Font TITLE_FONT = Fonts.getDefaultMonoFont();
    private static final Font SUBTITLE_FONT = Fonts.getSmallFont();

    private static final String EMPTY_TEXT = "";
    private static final boolean OPAQUE = false;

    @NotNull private final SessionComponent context;
    @NotNull private final InstallerRegistry chooserModel;
    @NotNull private final JPanel panel;
    @NotNull private final ChooserItem[] items;
    /**
     * Null until the user clicks a tile or applySelection restores an earlier choice; the hover
     * handler and validate both read it.
     */
    @Nullable private IdeType selected;

    public IdeChooserPanel(@NotNull SessionComponent context,
                           @NotNull InstallerRegistry chooserModel) {
        this.context = context;
        this.chooserModel = chooserModel;
        panel = new JPanel(new GridBagLayout());
        // Each installer is reduced to its IdeType, the types are ordered by myName and each is
        // wrapped in a tile, so tiles appear alphabetically whatever order the registry returns.
        items = Arrays.stream(chooserModel.getInstallers()).map(IdeInstaller2::getInfo).sorted(Comparator.comparing(ide -> ide.myName)).map(ChooserItem::new).toArray(ChooserItem[]::new);

        int maxSize = 0;
        JPanel p = new JPanel(new GridBagLayout());
        for(int i = 0; i < items.length; ++i) {
            ChooserItem item = items[i];
            // Only the first tile gets no left inset, so tiles are separated by ICON_GAP without a
            // leading gap before the first one.
            int gapB = i == 0 ? 0 : ICON_GAP;
            Insets insets = new Insets(0, gapB, 0, 0);
            p.add(item.panel, new GridConstraints(i, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.NONE, insets));
            Dimension size = item.panel.getPreferredSize();
            // Both width and height feed one maximum, so the side of the square becomes the
            // largest dimension of any tile; tiles preferring 120x90 and 100x140 give 140.
            maxSize = Math.max(size.width, maxSize);
            maxSize = Math.max(size.height, maxSize);
        }

        this.panel.add(p, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.NORTH, Fill.NONE));
        Dimension maxDim = new Dimension(maxSize, maxSize);

        // Applied after all tiles are measured so that every tile gets the same square preferred
        // size and the grid stays uniform.
        for(ChooserItem item : items) {
            item.panel.setPreferredSize(maxDim);
        }
    }

    /**
     * Compares by reference, so exactly the tiles whose descriptor is this same IdeType object get
     * selected styling; every other tile is reset to normal, which also clears any leftover hover
     * look.
     */
    void select(@NotNull IdeType ide) {
        for(ChooserItem item : items) {
            item.panel.setBackground(item.descriptor == ide ? Theme.palette.itemSelectedBackground : Theme.palette.itemBackground);
            item.panel.setBorder(item.descriptor == ide ? Theme.palette.itemSelectedBorder : Theme.palette.itemBorder);
        }

        this.selected = ide;
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Restores the tile highlight from an installer already stored in the holder, for example when
     * the user comes back to this step; it always reports false.
     */
    public boolean applySelection(@NotNull InstallerHolder data) {
        if(data.installer != null) {
            select(data.installer.getInfo());
        }

        return false;
    }

    @Nullable
    public String validate(@NotNull InstallerHolder data, @NotNull WizardPage.Direction page) {
        // A non-null string blocks the wizard and is shown to the user.
        if(selected == null) {
            return "Please choose the IDE to integrate with";
        } else {
            // Validation is the point where the choice reaches the shared holder; until it passes,
            // data.installer keeps its earlier value.
            data.installer = chooserModel.getInstaller(selected);
            return null;
        }
    }

    @Override
    @Nullable
    public String validate(@NotNull Object data, @NotNull WizardPage.Direction page) {
        // The wizard passes untyped data; anything other than an InstallerHolder fails here with a
        // ClassCastException.
        return validate((InstallerHolder) data, page);
    }

    @Override
    public boolean handleRequest(@NotNull Object data) {
        return applySelection((InstallerHolder) data);
    }

    /**
     * One tile: the IDE icon on top, loaded from a resource path built from shortName, and below
     * it a column with the name in the title font and the version range in a smaller secondary
     * style.
     */
    private class ChooserItem {
        @NotNull final JPanel panel;
        @NotNull private final IdeType descriptor;

        public ChooserItem(@NotNull IdeType descriptor) {
            this.descriptor = descriptor;
            GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
            IconFactory icon = context.getIconLoader().getIcon("/icons/ide-integration/" + this.descriptor.shortName + ".png");
            builder.add(new JLabel(icon)).setInsetTop(PADDING_A).setInsetLeft(PADDING_B).setInsetRight(PADDING_C).setAnchor(Anchor.CENTER);
            GridBagPanelBuilder col = new GridBagPanelBuilder(1);
            JLabel label = SwingUtils.createPlainLabel(this.descriptor.myName);
            label.setFont(TITLE_FONT);
            col.add(label).setAnchor(Anchor.CENTER);
            TextBuilder text = new TextBuilder(TextBuilder.LabelKind.RENDERER);
            text.setFont(SUBTITLE_FONT);
            text.append(EMPTY_TEXT + this.descriptor.versionRange, TextStyles.SECONDARY);
            col.add(text).setInsetTop(ZERO_GAP).setAnchor(Anchor.CENTER);
            JPanel colPanel = col.createPanel();
            colPanel.setOpaque(OPAQUE);
            builder.add(colPanel).setInsetTop(LABEL_GAP).setInsetLeft(PADDING_A).setInsetBottom(PADDING_B).setInsetRight(PADDING_C).setAnchor(Anchor.CENTER);
            this.panel = builder.createPanel();
            this.panel.setBackground(Theme.palette.itemBackground);
            this.panel.setBorder(Theme.palette.itemBorder);
            // The same handler is registered for both button and motion events so it receives
            // enter, exit and click.
            ItemMouseHandler handler = new ItemMouseHandler(this);
            this.panel.addMouseListener(handler);
            this.panel.addMouseMotionListener(handler);
        }
    }

    private class ItemMouseHandler extends MouseAdapterBase {
        @NotNull private final ChooserItem owner;

        public ItemMouseHandler(@NotNull ChooserItem owner) {
            this.owner = owner;
        }

        @Override
        public void mouseEntered(@NotNull MouseEvent e) {
            // The selected tile keeps its selected look while hovered; only unselected tiles
            // switch to hover styling.
            if(this.owner.descriptor != selected) {
                this.owner.panel.setBackground(Theme.palette.itemHoverBackground);
                this.owner.panel.setBorder(Theme.palette.itemHoverBorder);
            }

        }

        @Override
        public void mouseExited(@NotNull MouseEvent e) {
            // Leaving an unselected tile restores the normal look; leaving the selected one
            // changes nothing.
            if(this.owner.descriptor != selected) {
                this.owner.panel.setBackground(Theme.palette.itemBackground);
                this.owner.panel.setBorder(Theme.palette.itemBorder);
            }

        }

        @Override
        public void onClick(@NotNull MouseEvent e) {
            select(this.owner.descriptor);
        }
    }
}
