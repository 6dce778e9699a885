/*
 * Lets the user pick one of four repository kinds from a grid of square tiles, each with an icon
 * and a multi-line caption, and shows a description card for the chosen kind below. Clicking a
 * tile calls select, which restyles every tile, records the choice and shows the matching card.
 * Across wizard steps the choice lives in RepositoryConnector.sharedState: loadType restores it,
 * with Jenkins as the default, validateType writes it back, and isNextStep uses it to accept only
 * the settings page for that kind. Hover styling skips the selected tile, so its selected look
 * stays in place.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.actions.HelpAction;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.MouseAdapterBase;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.ui.laf.icons.IconFactory;
import com.alvero.ui.icons.IconLoader;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepositoryTypePage implements WizardStep {

  /**
   * Gap between neighbouring tiles, applied only as a top or left inset on tiles outside the first
   * row or column.
   */
  private static final int GAP = Spacing.scale(0.35);

  /**
   * Tile padding in unscaled pixels; top, left and bottom are all 15.
   */
  private static final int PADDING_TOP = 15;
  private static final int PADDING_LEFT = PADDING_TOP;
  private static final int PADDING_BOTTOM = PADDING_LEFT;
  
  private static final int LABEL_GAP = Spacing.scale(1.0);

  /**
   * Tiles per row; with four kinds the grid is a single row.
   */
  private static final int COLUMN_COUNT = 4;
  
  private final static boolean OPAQUE_DEFAULT = false;
  
  private final static Font LABEL_FONT = Fonts.getDefaultMonoFont();

  @NotNull
  private final IconLoader iconProvider;

  @NotNull
  private final JPanel panel;

  /**
   * Null until the first call to select; validateType will not continue while it is null.
   */
  @Nullable
  private RepositoryType selected;

  /**
   * Filled as TypeButtonsPanel creates tiles; the constructor reads it to make all tiles the same
   * size, and select reads it to restyle them.
   */
  private final ArrayList<TypeButton> buttons = new ArrayList<>();

  private class TypeButtonsPanel extends JPanel {

    /**
     * Count of tiles added so far, which decides the next tile's cell.
     */
    int count;

    public TypeButtonsPanel() {
      super(new GridBagLayout());

      addButton(RepositoryType.BAMBOO);
      addButton(RepositoryType.JENKINS);
      addButton(RepositoryType.TEAMCITY);

      addButton(RepositoryType.LOCAL_REPOSITORY);

    }

    public void addButton(@NotNull RepositoryType type) {

      if (type == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      // Cells are filled row by row. For example, count 2 gives row 0, column 2, so top inset 0
      // and left inset GAP; a fifth tile would start row 1 at column 0 with top inset GAP.
      int row = count / COLUMN_COUNT;
      int column = count % COLUMN_COUNT;

      int top = row == 0 ? 0 : GAP;
      int left = column == 0 ? 0 : GAP;

      TypeButton button = new TypeButton(type);
      buttons.add(button);

      // Weight 1.0 both ways spreads the tiles evenly, while Fill.NONE keeps each one at its
      // preferred size.
      add(button.panel, new GridConstraints(column, row, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.NONE, new Insets(top, left, 0, 0)));

      count++;

    }

  }

  private class TypeButton {

    @NotNull
    private final RepositoryType type;

    @NotNull
    final JPanel panel;

    public TypeButton(@NotNull RepositoryType type) {

      if (type == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      this.type = type;

      GridBagPanelBuilder b = new GridBagPanelBuilder(1);

      {

        // Icon row above the caption, padded on top and on both sides.
        IconFactory icon = iconProvider.getIcon(type.iconPath);
        b.add(new JLabel(icon)).setInsetTop(PADDING_TOP).setInsetLeft(PADDING_LEFT).setInsetRight(PADDING_BOTTOM).setAnchor(Anchor.CENTER);

      }

      {

        GridBagPanelBuilder labelBuilder = new GridBagPanelBuilder(1);

        // Each newline-separated part of the name gets its own centred label, so "Jenkins\nserver"
        // gives two lines.
        String[] parts = type.myName.split("\n");

        for (String part : parts) {

          JLabel label = SwingUtils.createPlainLabel(part);
          label.setFont(LABEL_FONT);

          labelBuilder.add(label).setAnchor(Anchor.CENTER);

        }

        {

          JPanel labelPanel = labelBuilder.createPanel();
          // Transparent, so the tile's background colour shows behind the caption.
          labelPanel.setOpaque(OPAQUE_DEFAULT);
          
          b.add(labelPanel).setInsetTop(LABEL_GAP).setInsetLeft(PADDING_LEFT).setInsetBottom(PADDING_BOTTOM).setInsetRight(PADDING_LEFT).setAnchor(Anchor.CENTER);
        }

      }

      panel = b.createPanel();

      panel.setBackground(Theme.TILE.background);
      panel.setBorder(Theme.TILE.border);

      // One handler serves as both mouse listener and motion listener for this tile.
      TypeMouseHandler mouseHandler = new TypeMouseHandler(this);

      panel.addMouseListener(mouseHandler);
      panel.addMouseMotionListener(mouseHandler);

    }

  }

  private class TypeMouseHandler extends MouseAdapterBase {

    @NotNull
    private final TypeButton button;

    public TypeMouseHandler(@NotNull TypeButton button) {

      if (button == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      this.button = button;

    }

    @Override
    public void mouseEntered(@NotNull MouseEvent e) {

      if (e == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      // The selected tile keeps its selected colours while hovered; only the other tiles switch to
      // hover styling.
      if (button.type != selected) {

        button.panel.setBackground(Theme.TILE.hoverBackground);
        button.panel.setBorder(Theme.TILE.hoverBorder);

      }

    }

    @Override
    public void mouseExited(@NotNull MouseEvent e) {

      if (e == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      // Leaving a tile restores its normal look, except on the selected tile, whose style only
      // select changes.
      if (button.type != selected) {

        button.panel.setBackground(Theme.TILE.background);
        button.panel.setBorder(Theme.TILE.border);

      }

    }

    @Override
    public void onClick(@NotNull MouseEvent e) {

      if (e == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      
      select(button.type);
      
    }

  }

  public RepositoryTypePage(@NotNull IconLoader iconProvider) {

    if (iconProvider == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    this.iconProvider = iconProvider;

    GridBagPanelBuilder b = new GridBagPanelBuilder(1);

    {

      TypeButtonsPanel panel = new TypeButtonsPanel();
      
      b.add(panel).setAnchor(Anchor.NORTH);

      // make all type buttons square and of the same size
      int side = 0;

      // The side is the largest width or height over all tiles. This works only after
      // TypeButtonsPanel has filled buttons. Preferred sizes 90x110 and 100x105 give 110, so every
      // tile becomes 110x110.
      for (TypeButton button : buttons) {

        Dimension size = button.panel.getPreferredSize();

        side = Math.max(size.width, side);
        side = Math.max(size.height, side);

      }

      Dimension bounds = new Dimension(side, side);

      for (TypeButton button : buttons) {
        button.panel.setPreferredSize(bounds);
      }

    }

    {

      // One description card per enum constant, keyed by name(), the same key select later passes
      // to showCard.
      for (RepositoryType type : RepositoryType.values()) {

        PanelBuilder pb = new PanelBuilder();

        if (type == RepositoryType.LOCAL_REPOSITORY) {
          
          pb.addText("Repository on this machine.");
          
        }else if (type == RepositoryType.BAMBOO) {

          // Each server kind adds an action button that opens the help topic for its plugin.
          pb.addLine("Repository on a Bamboo build server. To work with such repositories").addText("you need to have ")
              .addComponent(new ActionButton("YouMonitor plugin for Bamboo", null, e -> HelpAction.showHelp(HelpTopics.CiTopics.BAMBOO)))
              .addText(" installed and configured.");

        }else if (type == RepositoryType.JENKINS) {

          pb.addLine("Repository on a Jenkins build server. To work with such repositories").addText("you need to have ")
              .addComponent(new ActionButton("Jenkins plugin", null, e -> HelpAction.showHelp(HelpTopics.CiTopics.JENKINS)))
              .addText(" installed and configured.");

        }else if (type == RepositoryType.TEAMCITY) {

          pb.addLine("Repository on a TeamCity build server. To work with such repositories").addText("you need to have ")
              .addComponent(new ActionButton("TeamCity plugin", null, e -> HelpAction.showHelp(HelpTopics.CiTopics.TEAMCITY)))
              .addText(" installed and configured.");

        }

        tabPane.addCard(type.name(), pb);

      }

      b.addHorizontal(tabPane).setAnchor(Anchor.NORTHWEST).setInsetTop(Spacing.scale(2.0));

    }

    b.addVerticalSpacer();

    panel = b.createPanel();

  }

  /**
   * Declared after the constructor but set as a field initialiser, which Java runs before the
   * constructor body, so the constructor can already add cards to it.
   */
  @NotNull
  private final AbstractTabPane tabPane = new AbstractTabPane();

  /**
   * Restyles every tile: the matching one gets the selected background and border, and all others
   * get the normal ones, which also clears any hover look left on them.
   */
  void select(@NotNull RepositoryType type) {

    if (type == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    for (TypeButton button : buttons) {

      button.panel.setBackground(button.type == type ? Theme.TILE.selectedBackground : Theme.TILE.background);
      button.panel.setBorder(button.type == type ? Theme.TILE.selectedBorder : Theme.TILE.border);

    }

    selected = type;
    // The card key must match the name used when the cards were added.
    tabPane.showCard(selected.name());

  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return panel;
  }
  
  /**
   * @see RepositoryTypePage#loadType(RepositoryConnector)
   */
  @Override
  public boolean handleRequest(@NotNull Object settings) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    return loadType((RepositoryConnector) settings);    
    
  }
  
  
  /**
   * Restores the earlier choice from sharedState, or Jenkins when there is none, so coming back to
   * this page keeps the user's pick and a tile is selected on each visit. Always returns false.
   */
  public boolean loadType(@NotNull RepositoryConnector settings) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    select(Objects.requireNonNullElse(settings.sharedState, RepositoryType.JENKINS));
    
    return false;
    
  }
    
  /**
   * @see RepositoryTypePage#validateType(RepositoryConnector, WizardPage.Direction)
   */
  @Override
  @Nullable
  public String validate(@NotNull Object settings, @NotNull WizardPage.Direction direction) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (direction == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    return validateType((RepositoryConnector) settings, direction);      
    
  }
  
  @Nullable
  public String validateType(@NotNull RepositoryConnector settings, @NotNull WizardPage.Direction direction) {
    
    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (direction == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    
    // Checked in both directions; sharedState is left unchanged when nothing is chosen.
    if (selected == null) {
      return "Please choose repository type";
    }

    // This value is what isNextStep and the next loadType read.
    settings.sharedState = selected;

    return null;
    
  }
  
  
  
  /**
   * Accepts the given page only if it is the settings page for the chosen kind. Any other
   * sharedState value, including null, reaches the branch that throws UnexpectedTypeException.
   */
  public boolean isNextStep(@NotNull RepositoryConnector settings, @NotNull WizardStep<RepositoryConnector> page) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (page == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    if (settings.sharedState == RepositoryType.LOCAL_REPOSITORY) {

      return page instanceof LocalRepositoryPage;

    } else if (settings.sharedState == RepositoryType.JENKINS) {

      return page instanceof JenkinsSettingsPage;

    } else if (settings.sharedState == RepositoryType.TEAMCITY) {

      return page instanceof TeamCitySettingsPage;

    } else if (settings.sharedState == RepositoryType.BAMBOO) {

      return page instanceof BambooSettingsPage;

    } else {
      throw new UnexpectedTypeException(settings.sharedState);
    }

  }

  
  /**
   * @see RepositoryTypePage#isNextStep(RepositoryConnector, WizardStep)
   */
  @Override
  public boolean isNextStep(@NotNull Object settings, @NotNull WizardStep page) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (page == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    
    // The cast makes this call pick the RepositoryConnector overload instead of calling this
    // method again.
    return isNextStep((RepositoryConnector) settings, page);
    
  }
    
  
}
