/*
 * Owns the application's single main window, built on first getFrame call and cached in frame. Its
 * content is a RepositoryTabs bound to the repository manager, and its menu bar comes from the
 * main action menu. Closing the window goes through exit to the component's exit handler.
 * frameCreated runs only on the call that builds the window, after frame is stored.
 */
package com.alvero.youmonitor.model;

import com.alvero.actions.MenuBuilder2;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.component.ProfilerAction;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.youmonitor.app.AppContext;
import com.alvero.youmonitor.di.MonitorComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window of the repositories area, created on first use, with the area's own menu; closing it
 * ends the application.
 */
public final class EventDispatcher extends ConfigHolder<JFrame> {
  @NotNull
  private final MonitorComponent component;
  @Nullable
  private JFrame frame;

  public EventDispatcher(@NotNull MonitorComponent component) {
    this.component = component;
  }

  @NotNull
  public MonitorComponent getComponent() {
    return component;
  }

  @NotNull
  @Override
  public JFrame getFrame() {
    JFrame result = frame;
    if (result == null) {
      result = new JFrame("AlveRo YouMonitor");
      result.setIconImage(component.getIcons().appIcon.getImage());
      // The close button alone leaves the window open; the listener below passes the decision to
      // exit.
      result.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      result.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          exit(getExitReason());
        }
      });
      RepositoryTabs content = new RepositoryTabs(component.getRepositoryManager());
      result.setContentPane(content);
      result.setJMenuBar(createMenuBar(MenuBuilder2.createMainMenu(new AppContext(component)), content));
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      // Capped at 1024x768 and at 90% of the screen: a 1280x720 screen gives 1024x648.
      result.setSize(Math.min(1024, screen.width * 9 / 10), Math.min(768, screen.height * 9 / 10));
      // Null centers the window on the screen.
      result.setLocationRelativeTo(null);
      // Stored before frameCreated, so a getFrame call made from there returns this window instead
      // of building a second one.
      frame = result;
      frameCreated(result);
    }
    return result;
  }

  /**
   * One menu per group of the main menu, filled afresh each time it opens, so that the actions see
   * the window as it is then.
   */
  @NotNull
  private static JMenuBar createMenuBar(@NotNull ActionGroup mainMenu, @NotNull JComponent content) {
    JMenuBar bar = new JMenuBar();
    for (ToolbarAction action : mainMenu.getActions()) {
      // Only groups become menus; single actions at the top level get no menu.
      if (!(action instanceof ActionGroup)) {
        continue;
      }
      ActionGroup group = (ActionGroup)action;
      JMenu menu = new JMenu(group.getName());
      menu.addMenuListener(new MenuListener() {
        @Override
        public void menuSelected(MenuEvent e) {
          // Items come from a popup menu built against content; adding each item to this menu
          // moves it out of that popup.
          menu.removeAll();
          for (Component item : PopupMenus.createPopupMenu(group, content).getComponents()) {
            menu.add(item);
          }
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }
      });
      bar.add(menu);
    }
    return bar;
  }

  @Override
  public void exit(@NotNull ProfilerAction action) {
    // Delegates entirely; the dispatcher does not close the frame itself.
    component.getExitHandler().exit(action);
  }
}
