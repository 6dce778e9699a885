/*
 * Wizard step that shows the build integrations as a grid of clickable tiles and records which one
 * the user picks. The constructor builds the grid through OptionsPanel, whose addOption wraps each
 * option in an OptionTile and appends it to the shared entries list; the constructor then gives
 * every tile the same size. Clicks reach select through TileListener, which restyles every tile
 * and stores the choice in selected, and hover styling reads that same field. On validation the
 * stored choice is copied into the wizard's IndexedItem for the repository page that follows.
 */
package com.alvero.youmonitor.instructions;

import com.alvero.app.Notifier;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.MouseAdapterBase;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.ui.laf.theme.Theme;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class IntegrationChooser implements WizardStep<IndexedItem> {

    private static final int COLUMNS = 4;
    /**
     * Gap between neighbouring tiles, applied only as a top or left inset, so the first row and
     * the first column sit flush.
     */
    private static final int GAP = Spacing.scale(0.35);

    private static final int LABEL_PAD_TOP = 15;
    private static final int LABEL_PAD_LEFT = 15;
    private static final int LABEL_PAD_BOTTOM = 15;

    private static final int SPACING = Spacing.scale(1);

    private static final Font LABEL_FONT = Fonts.getDefaultMonoFont();

    private static final boolean ALLOW_CUSTOM = false;

    @NotNull
    private final JPanel panel;
    /**
     * Null until the first click; validate refuses to advance while it stays null.
     */
    @Nullable
    private IntegrationOption selected;
    /**
     * Filled by OptionsPanel.addOption during construction, in the order the options are added.
     */
    @NotNull
    private final ArrayList<OptionTile> entries = new ArrayList<OptionTile>();

    public IntegrationChooser(@NotNull Notifier notifier, @NotNull Icons icons) {
        panel = new JPanel(new GridBagLayout());
        OptionsPanel options = new OptionsPanel(notifier, icons);
        panel.add(options, new GridConstraints(0, 1, 1, 1, 1, 1, Anchor.NORTH, Fill.NONE, new Insets(0, 0, 0, 0)));

        // make all tiles square and of the same size
        int max = 0;
        // Runs after OptionsPanel's constructor has filled entries; the largest width or height
        // among all tiles wins, e.g. tiles of 120x90 and 100x110 all become 120x120.
        for (OptionTile entry : entries) {
            Dimension dim = entry.tile.getPreferredSize();
            max = Math.max(max, dim.width);
            max = Math.max(max, dim.height);
        }
        Dimension dim = new Dimension(max, max);
        for (OptionTile entry : entries) {
            entry.tile.setPreferredSize(dim);
        }
    }

    /**
     * Compares by reference, so only the tile holding this exact option instance gets the selected
     * style; every other tile is reset to the plain style.
     */
    void select(@NotNull IntegrationOption choice) {
        for (OptionTile entry : entries) {
            entry.tile.setBackground(entry.choice == choice ? Theme.palette.selectedBackground : Theme.palette.tileBackground);
            entry.tile.setBorder(entry.choice == choice ? Theme.palette.selectedBorder : Theme.palette.tileBorder);
        }
        selected = choice;
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return this.panel;
    }

    @Override
    public boolean isNextStep(@NotNull IndexedItem info, @NotNull WizardStep<IndexedItem> step) {
        // Only the repository page may follow this step.
        return step instanceof RepositoryPage;
    }

    @Override
    public boolean handleRequest(@NotNull IndexedItem info) {
        return false;
    }

    @Override
    @Nullable
    public String validate(@NotNull IndexedItem info, @NotNull WizardPage.Direction mode) {
        // On success the choice goes into info.choice, which RepositoryPage.describe reads and
        // requires to be non-null.
        if(this.selected != null) {
            info.choice = this.selected;
            return null;
        } else {
            return "Choose the way how you are running builds";
        }
    }

    /**
     * Inner grid holding the tiles; count is the number of tiles added so far and decides each new
     * tile's cell.
     */
    private class OptionsPanel extends JPanel {
        int count;

        public OptionsPanel(@NotNull Notifier notifier, @NotNull Icons icons) {
            super(new GridBagLayout());
            // The four options are added in this order, which fixes their places in the grid.
            this.addOption(new IntegrationOption("Eclipse", icons.eclipseIcon, new TemplateInstructions(notifier, "/youmonitor/templates/eclipse.html")));
            this.addOption(new IntegrationOption("IntelliJ IDEA", icons.ideaIcon, new TemplateInstructions(notifier, "/youmonitor/templates/idea.html")));
            this.addOption(new IntegrationOption("NetBeans", icons.netBeansIcon, new TemplateInstructions(notifier, "/youmonitor/templates/netbeans.html")));
            this.addOption(new IntegrationOption("Command line", icons.commandLineIcon, new StandaloneInstructions(notifier)));
        }

        public void addOption(@NotNull IntegrationOption option) {
            // tiles are placed row by row, four per row
            int x = this.count / 4;
            int y = this.count % 4;
            int topInset = x == 0 ? 0 : GAP;
            int leftInset = y == 0 ? 0 : GAP;

            OptionTile entry = new OptionTile(option);
            // Registering in the outer entries list is what lets select, the sizing loop and the
            // hover handlers reach this tile.
            IntegrationChooser.this.entries.add(entry);

            this.add(entry.tile, new GridConstraints(y, x, 1, 1, 1, 1, Anchor.CENTER, Fill.NONE, new Insets(topInset, leftInset, 0, 0)));
            this.count++;
        }
    }

    /**
     * Pairs an option with its tile panel: the icon above a centred name label, both padded, with
     * the tile starting in the unselected style.
     */
    private class OptionTile {
        @NotNull
        private final IntegrationOption choice;
        @NotNull
        final JPanel tile;

        public OptionTile(@NotNull IntegrationOption choice) {
            this.choice = choice;
            GridBagPanelBuilder result = new GridBagPanelBuilder(1);
            result.add(new JLabel(choice.icon)).setInsetTop(IntegrationChooser.LABEL_PAD_TOP).setInsetLeft(IntegrationChooser.LABEL_PAD_LEFT).setInsetBottom(IntegrationChooser.LABEL_PAD_BOTTOM).setAnchor(Anchor.CENTER);
            GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
            JLabel label = SwingUtils.createPlainLabel(choice.name);
            label.setFont(IntegrationChooser.LABEL_FONT);
            builder.add(label).setAnchor(Anchor.CENTER);
            JPanel panel = builder.createPanel();
            // Transparent, so the tile's background colour, which changes on hover and selection,
            // shows behind the name.
            panel.setOpaque(false);
            result.add(panel).setInsetTop(IntegrationChooser.SPACING).setInsetLeft(IntegrationChooser.LABEL_PAD_LEFT).setInsetRight(IntegrationChooser.LABEL_PAD_LEFT).setInsetBottom(IntegrationChooser.LABEL_PAD_BOTTOM).setAnchor(Anchor.CENTER);
            this.tile = result.createPanel();
            this.tile.setBackground(Theme.palette.tileBackground);
            this.tile.setBorder(Theme.palette.tileBorder);
            // One listener handles both the mouse and the motion events for this tile.
            IntegrationChooser.TileListener listener = new IntegrationChooser.TileListener(this);
            this.tile.addMouseListener(listener);
            this.tile.addMouseMotionListener(listener);
        }
    }

    private class TileListener extends MouseAdapterBase {
        @NotNull
        private final OptionTile entry;

        public TileListener(@NotNull OptionTile entry) {
            this.entry = entry;
        }

        @Override
        public void onClick(@NotNull MouseEvent e) {
            IntegrationChooser.this.select(this.entry.choice);
        }

        @Override
        public void mouseEntered(@NotNull MouseEvent e) {
            // Skips the selected tile, so hovering never replaces its selected style.
            if(this.entry.choice != IntegrationChooser.this.selected) {
                this.entry.tile.setBackground(Theme.palette.hoverBackground);
                this.entry.tile.setBorder(Theme.palette.hoverBorder);
            }

        }

        @Override
        public void mouseExited(@NotNull MouseEvent e) {
            // Restores the plain style only on unselected tiles; the selected tile keeps its look.
            if(this.entry.choice != IntegrationChooser.this.selected) {
                this.entry.tile.setBackground(Theme.palette.tileBackground);
                this.entry.tile.setBorder(Theme.palette.tileBorder);
            }

        }
    }
}
