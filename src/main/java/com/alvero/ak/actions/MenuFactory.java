package com.alvero.ak.actions;

import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.actions.Visibility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns ActionGroup trees into Swing menus. Every action is prepared with the data context of the
 * anchor component before its item is built; a group with POPUP visibility becomes a submenu, any
 * other group is laid out in line. An item runs its action as ToolbarAction.actionPerformed does:
 * prepare, the enabled check, then perform.
 */
public final class MenuFactory {
  private MenuFactory() {
  }

  /**
   * One menu per group of the main menu. A menu is filled afresh each time it opens; a key stroke
   * that is an accelerator of the tree refills all menus first, so the accelerator reaches an
   * action prepared for the window as it is then.
   */
  @NotNull
  public static JMenuBar createMenuBar(@NotNull ActionGroup mainMenu, @NotNull Component anchor) {
    JMenuBar bar = new JMenuBar() {
      @Override
      protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        if (hasAccelerator(mainMenu, ks)) {
          for (int i = 0; i < getMenuCount(); i++) {
            JMenu menu = getMenu(i);
            if (menu instanceof GroupMenu) ((GroupMenu)menu).refill();
          }
        }
        return super.processKeyBinding(ks, e, condition, pressed);
      }
    };
    for (ToolbarAction action : mainMenu.getActions()) {
      if (action instanceof ActionGroup) {
        bar.add(new GroupMenu((ActionGroup)action, anchor));
      }
    }
    return bar;
  }

  /**
   * Adds the group's actions to the menu, prepared with the given context.
   */
  public static void fill(@NotNull JPopupMenu menu, @NotNull ActionGroup group, @NotNull Component anchor, @NotNull DataContext context) {
    new Filler(menu, anchor, context).addGroup(group);
  }

  private static boolean hasAccelerator(@NotNull ActionGroup group, @NotNull KeyStroke ks) {
    for (ToolbarAction action : group.getActions()) {
      if (ks.equals(action.getAccelerator())) return true;
      if (action instanceof ActionGroup && hasAccelerator((ActionGroup)action, ks)) return true;
    }
    return false;
  }

  private static final class GroupMenu extends JMenu {
    private final @NotNull ActionGroup group;
    private final @NotNull Component anchor;

    GroupMenu(@NotNull ActionGroup group, @NotNull Component anchor) {
      this.group = group;
      this.anchor = anchor;
      apply(this, group);
      addMenuListener(new MenuListener() {
        @Override
        public void menuSelected(MenuEvent e) {
          refill();
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }
      });
      refill();
    }

    void refill() {
      removeAll();
      DataContext context = ContextUtil.createContext(anchor);
      group.prepare(context);
      fill(getPopupMenu(), group, anchor, context);
    }
  }

  /**
   * Adds items in order, dropping separators at the start and end and separators in a row.
   */
  private static final class Filler {
    private final @NotNull Container menu;
    private final @NotNull Component anchor;
    private final @NotNull DataContext context;
    private @Nullable ToolbarAction pendingSeparator;
    private boolean hasItems;

    Filler(@NotNull Container menu, @NotNull Component anchor, @NotNull DataContext context) {
      this.menu = menu;
      this.anchor = anchor;
      this.context = context;
    }

    void addGroup(@NotNull ActionGroup group) {
      for (ToolbarAction action : group.getActions()) {
        if (action.getType() == ToolbarAction.ActionType.SEPARATOR) {
          // A titled separator replaces a plain one waiting before it.
          if (pendingSeparator == null || action.getName() != null) pendingSeparator = action;
          continue;
        }
        action.prepare(context);
        if (action instanceof ActionGroup && ((ActionGroup)action).getVisibility() != Visibility.POPUP) {
          addGroup((ActionGroup)action);
          continue;
        }
        if (action instanceof ActionGroup) {
          JMenu submenu = new JMenu();
          apply(submenu, action);
          new Filler(submenu.getPopupMenu(), anchor, context).addGroup((ActionGroup)action);
          submenu.setEnabled(action.isEnabled() && submenu.getMenuComponentCount() > 0);
          addItem(submenu);
        } else {
          addItem(createItem(action, anchor));
        }
      }
    }

    private void addItem(@NotNull Component item) {
      ToolbarAction separator = pendingSeparator;
      pendingSeparator = null;
      if (separator != null && separator.getName() != null) {
        if (hasItems) menu.add(new JPopupMenu.Separator());
        menu.add(createTitle(separator.getName()));
      } else if (separator != null && hasItems) {
        menu.add(new JPopupMenu.Separator());
      }
      menu.add(item);
      hasItems = true;
    }
  }

  @NotNull
  private static JLabel createTitle(@NotNull String text) {
    JLabel label = new JLabel(text);
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setForeground(UIManager.getColor("MenuItem.disabledForeground"));
    label.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
    return label;
  }

  @NotNull
  private static JMenuItem createItem(@NotNull ToolbarAction action, @NotNull Component anchor) {
    JMenuItem item;
    switch (action.getType()) {
      case CHECK:
        item = new JCheckBoxMenuItem();
        break;
      case RADIO:
        item = new JRadioButtonMenuItem();
        break;
      default:
        item = new JMenuItem();
    }
    apply(item, action);
    item.setAccelerator(action.getAccelerator());
    item.setToolTipText(action.getDescription());
    item.addActionListener(e -> {
      DataContext context = ContextUtil.createContext(anchor);
      action.prepare(context);
      if (action.isEnabled()) {
        UsageStatistics.getInstance().recordFeature(action);
        action.perform(context);
      }
    });
    action.addPropertyChangeListener(new ItemListener(item));
    return item;
  }

  /**
   * Text, mnemonic, icon, enabled and checked state of the action.
   */
  private static void apply(@NotNull JMenuItem item, @NotNull ToolbarAction action) {
    item.setText(action.getName());
    int mnemonic = action.getMnemonicKey();
    if (mnemonic >= 0) {
      item.setMnemonic(mnemonic);
      item.setDisplayedMnemonicIndex(action.getDisplayedMnemonicIndex());
    }
    Icon icon = action.getSmallIcon();
    if (icon != null && !(item instanceof JMenu)) item.setIcon(icon);
    item.setEnabled(action.isEnabled());
    if (action.getType() == ToolbarAction.ActionType.CHECK || action.getType() == ToolbarAction.ActionType.RADIO) {
      item.setSelected(action.isChecked());
    }
  }

  /**
   * Keeps an item in step with its action. The item is held weakly, so a dropped menu does not
   * stay reachable from the action; ToolbarAction removes listeners whose item is gone.
   */
  static final class ItemListener implements PropertyChangeListener {
    final @NotNull WeakReference<JMenuItem> itemRef;

    ItemListener(@NotNull JMenuItem item) {
      itemRef = new WeakReference<>(item);
    }

    @Override
    public void propertyChange(@NotNull PropertyChangeEvent evt) {
      JMenuItem item = itemRef.get();
      if (item == null) return;
      ToolbarAction action = (ToolbarAction)evt.getSource();
      String name = evt.getPropertyName();
      if (ToolbarAction.ACCELERATOR_KEY.equals(name)) {
        item.setAccelerator(action.getAccelerator());
      } else if (ToolbarAction.SHORT_DESCRIPTION.equals(name)) {
        item.setToolTipText(action.getDescription());
      } else {
        apply(item, action);
      }
    }
  }
}
