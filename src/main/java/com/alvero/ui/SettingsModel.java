package com.alvero.ui;

import com.alvero.actions.MenuBuilder;
import com.alvero.ak.actions.MenuFactory;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.frame.ConfigEditor;
import com.alvero.ui.frame.ConfigEditorPanel;
import com.alvero.ui.layout.LayoutHost;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.JLayeredPane;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The main window: the tabs of sessions and snapshots, with the help bar below them.
 */
public final class SettingsModel extends ConfigEditor {
  private final @NotNull SessionComponent session;
  private final @NotNull TabPanel tabPanel;
  private final @NotNull HelpBar helpBar;
  /**
   * "Profile remote Java EE server or application...": selecting its control opens the New
   * Connection editor of the Welcome tab's Monitor Applications.
   */
  public final @NotNull ProfilingToggle profilingToggle;

  SettingsModel(@NotNull SessionComponent session) {
    super(new ConfigEditorPanel() {
      @Override
      public @Nullable JComponent getActiveComponent() {
        SettingsModel frame = (SettingsModel)SwingUtilities.getWindowAncestor(this);
        return frame != null ? frame.tabPanel.getSelectedComponent() : null;
      }
    });
    this.session = session;
    session.getComponentRegistry().register(this);
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    tabPanel = new TabPanel(session, this);
    helpBar = new HelpBar(session.getUiState(), session.getIcons(), session.getNotificationManager());
    getPanel().add(tabPanel, BorderLayout.CENTER);
    getPanel().add(helpBar.getPanel(), BorderLayout.SOUTH);
    // Settings | Show Help Bar takes effect at once, as a tab switch applies it.
    session.getUiState().addListener(() -> helpBar.getPanel().setVisible(!isHelpBarHidden()));
    setJMenuBar(MenuFactory.createMenuBar(MenuBuilder.mainMenu(session), this));
    WelcomePanel welcome = new WelcomePanel(session);
    profilingToggle = new ProfilingToggle(welcome.getMonitorPanel()::addConnection);
    tabPanel.addTab("Welcome", null, new WelcomePanelHost(welcome));
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    setSize(Math.min(1280, screen.width * 9 / 10), Math.min(900, screen.height * 9 / 10));
    setLocationRelativeTo(null);
  }

  public @NotNull TabPanel getTabPanel() {
    return tabPanel;
  }

  public @NotNull HelpBar getHelpBar() {
    return helpBar;
  }

  public boolean isHelpBarHidden() {
    return !session.getUiState().isHelpBarVisible();
  }

  /**
   * The host of the banner shown above the window's content (the licence alert).
   */
  public @NotNull LayoutHost getBannerHost() {
    return LayoutHost.of(getPanel());
  }

  /**
   * The pane over the window's content where notifications are placed.
   */
  public @NotNull JLayeredPane getOverlayPane() {
    return getLayeredPane();
  }

  public void updateLayout() {
    getContentPane().revalidate();
    getContentPane().repaint();
  }

  /**
   * Brings the tab of the open snapshot forward.
   */
  public void showSnapshot(@NotNull SnapshotDatabase db) {
    for (int i = 0; i < tabPanel.tabCount(); i++) {
      JComponent tab = tabPanel.getTabComponent(i);
      if (tab instanceof TabbedPane && ((TabbedPane)tab).getDatabase().equals(db)) {
        tabPanel.setSelectedComponent(tab);
        return;
      }
    }
  }
}
