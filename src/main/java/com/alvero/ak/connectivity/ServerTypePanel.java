package com.alvero.ak.connectivity;

import com.alvero.component.SessionComponent;
import com.alvero.serverconfig.ServerType;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.MouseAdapterBase;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.ui.laf.icons.IconFactory;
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

abstract class ServerTypePanel implements WizardStep {
  /**  Number of columns in the grid layout.  */
  private static final int COLUMNS = 4;

  private final static int ROW_GAP = Spacing.scale(0.35);
  private final static int ICON_PAD = Spacing.scale(1);
  private final static int CELL_PAD = Spacing.scale(1);
  private final static int TEXT_PAD = Spacing.scale(1);
  private final static int LABEL_GAP = Spacing.scale(1);

  /**  Font used for rendering the primary title of a tile.  */
  private static final Font TITLE_FONT = Fonts.getDefaultMonoFont();
  /**  Font used for rendering the supplemental title of a tile.  */
  private static final Font SUBTITLE_FONT = Fonts.getSmallFont();

  // ------------------------------------------------------------------------
  // instance fields
  // ------------------------------------------------------------------------

  /**  Configuration context.  */
  @NotNull
  private final SessionComponent session;
  /**  Panel with this component.  */
  @NotNull
  private final JPanel panel;
  /**  Server type selected by the user.  */
  @Nullable
  private ServerType selectedType;
  /**  Server tile buttons.  */
  @NotNull
  private final ArrayList<ServerTile> tiles = new ArrayList<ServerTile>();

  /**
   * Initializes this object.
   * @param session Configuration context.
   */
  public ServerTypePanel(@NotNull SessionComponent session) {
    this.session = session;

    panel = new JPanel(new GridBagLayout());

    // Tiles fill the grid left to right in this order, COLUMNS per row; the generic tile comes
    // last and needs no icon name.
    ServerTileGrid grid = new ServerTileGrid();
    grid.addTile(ServerType.GERONIMO, "geronimo");
    grid.addTile(ServerType.GLASSFISH, "glassfish");
    grid.addTile(ServerType.JBOSS, "jboss");
    grid.addTile(ServerType.JETTY, "jetty");
    grid.addTile(ServerType.RESIN, "resin");
    grid.addTile(ServerType.TOMCAT, "tomcat");
    grid.addTile(ServerType.WEBLOGIC, "weblogic");
    grid.addTile(ServerType.WEBSPHERE, "websphere");
    grid.addTile(ServerType.WEBSPHERE_LIBERTY, "websphere_liberty");
    grid.addTile(ServerType.WILDFLY, "wildfly");
    grid.addTile(ServerType.GENERIC, "");

    // The grid sits at row 1 with Fill.NONE, so it keeps its preferred size and is anchored to the
    // top.
    panel.add(
        grid,
        new GridConstraints(
            0,
            1,
            1,
            1,
            1,
            1,
            Anchor.NORTH,
            Fill.NONE,
            new Insets(0, 0, 0, 0)));

    // normalize dimensions
    int side = 0;
    // Must run after all addTile calls, since they fill tiles. The largest width or height of any
    // tile becomes the side of a square for all of them, e.g. preferred sizes 120x90 and 100x140
    // give 140x140 for every tile.
    for (ServerTile tile : tiles) {
      Dimension size = tile.panel.getPreferredSize();
      side = Math.max(size.width, side);
      side = Math.max(size.height, side);
    }

    Dimension size = new Dimension(side, side);
    for (ServerTile tile : tiles)
      tile.panel.setPreferredSize(size);
  }

  /**
   * Sets the selected server type.
   * @param serverType Server type.
   */
  void select(@NotNull ServerType serverType) {
    // make selected tile highlighted
    for (ServerTile tile : tiles) {
      // Every tile is restyled, not only the new one, so the previous selection and any hover look
      // go back to the plain tile look.
      tile.panel.setBackground(
          tile.serverType == serverType ? Theme.palette.selectedBackground : Theme.palette.tileBackground);
      tile.panel.setBorder(
          tile.serverType == serverType ? Theme.palette.selectedBorder : Theme.palette.tileBorder);
    }

    // Stored after restyling; the mouse handler compares against this value to leave the selected
    // tile alone on hover.
    selectedType = serverType;
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    JPanel result = panel;
    if (result == null)
      throw new IllegalStateException("Method must not return null");
    return result;
  }

  /**
   * Updates the displayed tile by using the specified data.
   * @param data   Settings context.
   * @return       Always {@code false}, so the wizard waits for the user.
   */
  public boolean selectTile(@NotNull SettingsContext data) {
    // With no type in the data, the previous highlight and selection stay as they are.
    ServerType serverType = data.serverType;
    if (serverType != null)
      select(serverType);

    return false;
  }

  /**
   * Checks the value provided by the user and stores it into specified data
   * context if the value is correct.
   *
   * @param data Data context.
   * @param role Role of the step being validated.
   * @return <code>null</code> if there are no errors, or a description of the
   *     problem for the user to see if there is an error.
   */
  @Nullable
  public String validate(@NotNull SettingsContext data,
      @NotNull WizardPage.Direction role) {
    // Data is written only when a tile has been chosen, so a failed check leaves data.serverType
    // unchanged.
    ServerType serverType = selectedType;

    if (serverType == null)
      return "Choose the server to profile";

    data.serverType = serverType;
    return null;
  }

  @Override
  @Nullable
  public String validate(
      @NotNull Object data,
      @NotNull WizardPage.Direction role) {
    SettingsContext dt = (SettingsContext) data;
    return validate(dt, role);
  }

  @Override
  public boolean handleRequest(@NotNull Object data) {
    SettingsContext dt = (SettingsContext) data;
    return selectTile(dt);
  }

  /**
   * Grid panel holding the server tile buttons.
   */
  private class ServerTileGrid extends JPanel {
    /**  Number of tiles currently on the panel.  */
    int tileCount;

    public ServerTileGrid() {
      super(new GridBagLayout());
    }

    /**
     * Adds a server tile to this grid.
     * @param serverType Server type.
     * @param iconName   Resource name of an icon for this server.  Empty
     *                   string specifies there is no icon.
     */
    public void addTile(@NotNull ServerType serverType,
        @NotNull String iconName) {
      // Position comes from tileCount in row-major order: with COLUMNS = 4 the eleventh tile
      // (tileCount 10) lands at row 2, column 2.
      GridConstraints cs;

      // compute tile position
      int row = tileCount / COLUMNS;
      int col = tileCount % COLUMNS;

      // add gap to non-first tiles
      int nl = row == 0 ? 0 : ROW_GAP;
      // ROW_GAP serves both directions: the top inset separates rows and the left inset separates
      // columns. The first row and column get none, so the grid has no outer gap.
      int pd = col == 0 ? 0 : ROW_GAP;

      // create and add tile
      ServerTile tile = new ServerTile(serverType, iconName);
      tiles.add(tile);

      cs = new GridConstraints(col, row, 1, 1,
          1, 1,
          Anchor.CENTER, Fill.NONE,
          new Insets(nl, pd, 0, 0));
      add(tile.panel, cs);

      // Incremented last, so the position above uses the zero-based index of this tile.
      ++tileCount;
    }
  } // class ServerTileGrid

  /**
   * Server tile button.
   */
  private class ServerTile {
    /**  Server type represented by this object.  */
    @NotNull
    private final ServerType serverType;
    /**  The UI component to be used as a button.  */
    @NotNull
    final JPanel panel;

    /**
     * Initializes this object.
     * @param serverType Server type.
     * @param iconName   Resource name of an icon for this server.  Empty
     *                   string specifies there is no icon.
     */
    public ServerTile(@NotNull ServerType serverType,
        @NotNull String iconName) {
      this.serverType = serverType;

      GridBagPanelBuilder builder = new GridBagPanelBuilder(1);

      // top row of icon label or generic application description
      if (serverType == ServerType.GENERIC) {
        // The generic tile shows only a text title in place of the icon and name labels.
        JLabel label = SwingUtils.createPlainLabel(
            "Other Java\napplication");
        label.setFont(TITLE_FONT);
        builder.add(label)
            .setInsetTop(ICON_PAD)
            .setInsetLeft(CELL_PAD)
            .setInsetBottom(TEXT_PAD)
            .setInsetRight(CELL_PAD)
            .setAnchor(Anchor.CENTER);
      }
      else {
        // icon
        IconFactory icon = session.getIconLoader()
            .getIcon("/icons/jee-wizard/" + iconName + ".png");

        // The icon above is loaded by name, e.g. "tomcat" gives /icons/jee-wizard/tomcat.png.
        builder.add(new JLabel(icon))
            .setInsetTop(ICON_PAD)
            .setInsetLeft(CELL_PAD)
            .setInsetRight(CELL_PAD)
            .setAnchor(Anchor.CENTER);

        // label with the name of the server
        GridBagPanelBuilder labelBuilder = new GridBagPanelBuilder(1);

        JLabel label = SwingUtils.createPlainLabel(serverType.myName);
        label.setFont(TITLE_FONT);
        labelBuilder.add(label).setAnchor(Anchor.CENTER);

        // label with subtitle showing server description
        TextBuilder subtitle = new TextBuilder(TextBuilder.LabelKind.RENDERER);
        subtitle.setFont(SUBTITLE_FONT);
        // Prefixing "" turns the describeVersions result into a String for the subtitle.
        subtitle.append("" + serverType.describeVersions(true), TextStyles.SECONDARY);
        labelBuilder.add(subtitle).setInsetTop(0).setAnchor(Anchor.CENTER);

        JPanel labelContainer = labelBuilder.createPanel();
        // Transparent so the tile background, which changes on hover and selection, shows behind
        // the labels.
        labelContainer.setOpaque(false);
        builder.add(labelContainer)
            .setInsetTop(LABEL_GAP)
            .setInsetLeft(CELL_PAD)
            .setInsetBottom(TEXT_PAD)
            .setInsetRight(CELL_PAD)
            .setAnchor(Anchor.CENTER);
      }

      // finalize the tile panel
      panel = builder.createPanel();
      // Tiles start in the plain look; select and the mouse handler switch it later.
      panel.setBackground(Theme.palette.tileBackground);
      panel.setBorder(Theme.palette.tileBorder);

      // One handler serves both listener kinds. It reads selectedType when an event arrives, not
      // at construction.
      ServerTileMouseHandler mouseHandler = new ServerTileMouseHandler(this);
      panel.addMouseListener(mouseHandler);
      panel.addMouseMotionListener(mouseHandler);
    }
  } // class ServerTile

  /**
   * Handles mouse events for tile components.
   */
  private class ServerTileMouseHandler extends MouseAdapterBase {
    /**  Tile to handle mouse for.  */
    @NotNull
    private final ServerTile tile;

    /**
     * Initializes this object.
     * @param tile Tile to handle mouse for.
     */
    public ServerTileMouseHandler(@NotNull ServerTile tile) {
      this.tile = tile;
    }

    @Override
    public void mouseEntered(@NotNull MouseEvent e) {
      // The selected tile keeps its selected look while the pointer passes over it.
      if (tile.serverType != selectedType) {
        tile.panel.setBackground(Theme.palette.hoverBackground);
        tile.panel.setBorder(Theme.palette.hoverBorder);
      }
    }

    @Override
    public void mouseExited(@NotNull MouseEvent e) {
      // Only unselected tiles are restored, so leaving the selected tile does not undo its
      // highlight.
      if (tile.serverType != selectedType) {
        tile.panel.setBackground(Theme.palette.tileBackground);
        tile.panel.setBorder(Theme.palette.tileBorder);
      }
    }

    @Override
    public void onClick(@NotNull MouseEvent e) {
      // Selecting goes through the outer panel, which restyles every tile, including this hovered
      // one.
      select(tile.serverType);
    }
  } // class ServerTileMouseHandler
} // class ServerTypePanel
