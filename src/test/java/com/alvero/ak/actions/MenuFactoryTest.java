/*
 * Builds Swing menus from action groups and checks what comes out: ContextPopupMenu turns one
 * group into popup components, and MenuFactory.createMenuBar turns each child group of a root
 * group into a menu of the bar. Each action is asked to prepare when its item is built and again
 * before it performs. After that the item keeps following the action. Before each test, usage
 * statistics backed by a temporary directory are installed as the global instance.
 */
package com.alvero.ak.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.ak.context.DataContext;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.component.ConfigStore;
import com.alvero.settings.SettingsRegistry;
import com.alvero.statistics.HeadlessUsageStatistics;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.actions.Visibility;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Menus built from action groups, as the main menu and the context menus are built.
 */
class MenuFactoryTest {
  /**
   * JUnit supplies a new temporary directory for each test, used as the storage of both the
   * statistics and the config store.
   */
  @TempDir
  Path dir;

  // As AppModule publishes it: a performed item records the feature.
  @BeforeEach
  void statistics() {
    // The statistics and the settings registry share this one save scheduler.
    SaveScheduler saves = new SaveScheduler();
    UsageStatistics.current = new HeadlessUsageStatistics(dir.toFile(), saves, new DisposableRegistry(),
                                                          new SettingsRegistry(new ConfigStore(dir.toFile()), saves));
  }

  /**
   * Action that logs each prepare and perform call; prepare applies the enable flag, so a test can
   * change the state that the next prepare sets.
   */
  private static final class Counting extends ToolbarAction {
    final List<String> calls = new ArrayList<>();
    boolean enable = true;

    Counting(String text) {
      setText2(text);
    }

    @Override
    public void prepare(@NotNull DataContext context) {
      calls.add("prepare");
      setEnabled(enable);
    }

    @Override
    public void perform(@NotNull DataContext context) {
      calls.add("perform");
    }
  }

  @Test
  void groupsBecomeSubmenusOrInlineItemsAndSeparatorsAreTidied() {
    // The letter in braces names the mnemonic: "Open{O}" shows as "Open" with VK_O, as checked
    // below.
    Counting open = new Counting("Open{O}");
    Counting close = new Counting("Close");
    close.enable = false;
    ActionGroup inline = new ActionGroup(new Counting("Copy"));
    ActionGroup popup = new ActionGroup(new Counting("Recent 1"));
    popup.setVisibility(Visibility.POPUP);
    popup.setText2("Recent{R}");
    // A CHECK-type action that sets itself checked in prepare, so its item comes out as a selected
    // JCheckBoxMenuItem.
    ToolbarAction check = new ToolbarAction(ToolbarAction.ActionType.CHECK) {
      @Override
      public void prepare(@NotNull DataContext context) {
        setChecked(true);
      }

      @Override
      public void perform(@NotNull DataContext context) {
      }
    };
    check.setText2("Toolbar");
    ActionGroup group = new ActionGroup();
    // The separators test tidying: the leading default one leaves nothing, the titled one becomes
    // a label, the doubled pair becomes one separator and the trailing one is dropped.
    group.addDefaultSeparator();
    group.addSeparator("Open");
    group.add(open);
    group.add(close);
    group.addDefaultSeparator();
    group.addDefaultSeparator();
    group.add(inline);
    group.add(popup);
    group.add(check);
    group.addDefaultSeparator();

    JPanel anchor = new JPanel();
    JPopupMenu menu = new ContextPopupMenu(group, anchor);
    Component[] items = menu.getComponents();
    // title, Open, Close, separator, Copy (in line), Recent submenu, Toolbar; no trailing separator
    assertEquals(7, items.length);
    assertEquals("Open", ((JLabel) items[0]).getText());
    JMenuItem openItem = (JMenuItem) items[1];
    assertEquals("Open", openItem.getText());
    assertEquals(KeyEvent.VK_O, openItem.getMnemonic());
    assertTrue(openItem.isEnabled());
    assertFalse(((JMenuItem) items[2]).isEnabled());
    assertTrue(items[3] instanceof JPopupMenu.Separator);
    assertEquals("Copy", ((JMenuItem) items[4]).getText());
    JMenu recent = (JMenu) items[5];
    assertEquals("Recent", recent.getText());
    assertEquals(1, recent.getMenuComponentCount());
    assertTrue(((JCheckBoxMenuItem) items[6]).isSelected());
    // Building the menu prepared each action once, before any click.
    assertEquals(List.of("prepare"), open.calls);

    // A click prepares again and performs only an enabled action.
    openItem.doClick();
    assertEquals(List.of("prepare", "prepare", "perform"), open.calls);
    ((JMenuItem) items[2]).getActionListeners()[0].actionPerformed(null);
    // Calling the listener directly gets past Swing, which ignores clicks on a disabled item, so
    // this shows that the item's own listener does not perform the disabled action.
    assertFalse(close.calls.contains("perform"));

    // The item follows later changes of the action.
    open.setText2("Open Again");
    assertEquals("Open Again", openItem.getText());
  }

  @Test
  void menuBarHasOneMenuPerGroupRefilledWhenOpened() {
    Counting exit = new Counting("Exit{x}");
    ActionGroup file = new ActionGroup(exit);
    file.setVisibility(Visibility.POPUP);
    file.setText2("File{F}");
    ActionGroup main = new ActionGroup();
    main.add(file);
    JMenuBar bar = MenuFactory.createMenuBar(main, new JPanel());
    assertEquals(1, bar.getMenuCount());
    JMenu menu = bar.getMenu(0);
    assertEquals("File", menu.getText());
    assertEquals(KeyEvent.VK_F, menu.getMnemonic());
    assertEquals(1, menu.getMenuComponentCount());
    // The action is disabled after the bar is built and the menu is then selected, as opening it
    // does, to check that its items are prepared again on opening.
    exit.enable = false;
    menu.setSelected(true);
    assertFalse(((JMenuItem) menu.getMenuComponent(0)).isEnabled());
  }
}
