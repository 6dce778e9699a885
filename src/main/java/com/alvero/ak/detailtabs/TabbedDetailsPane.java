/*
 * Builds a split pane with the source's table on top and a tab container of detail views below,
 * and keeps the tabs in step with the table selection. refreshSelectedTab builds the selected
 * tab's content lazily and caches it in components by tab index. A selection change clears that
 * cache; switching tabs and adding the pane to a hierarchy only refresh the selected tab. Views
 * that do not apply to the current context show their empty message, and content gets a
 * collapsible description header whose dismissal is stored in settings.
 */
package com.alvero.ak.detailtabs;

import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.CollapseHeader;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabContainer;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.TextLabel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.EventThreadGuard;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TabbedDetailsPane {
  @NotNull private final TabbedPane2 tabbedPane;
  @NotNull private final ComponentSource<?> source;
  @NotNull private final SettingsRegistry settings;
  /**
   * Non-null views in their given order, so index i matches tab i and components[i].
   */
  @NotNull private final ArrayList<? extends Tab> views;
  /**
   * Built tab contents by tab index; null means the tab is rebuilt on its next refresh.
   */
  @NotNull private final JComponent[] components;
  @NotNull private final TabContainer tabs;

  public TabbedDetailsPane(@NotNull ComponentSource<?> source, @NotNull List<? extends Tab> views, @NotNull SettingsRegistry settings) {
    EventThreadGuard.checkOffEventThread();

    this.source = source;
    this.settings = settings;

    ArrayList<Tab> v = new ArrayList<Tab>(views.size());
    // Null views are dropped so that tab and view indices stay aligned; if none remain,
    // Assertions.fail is called.
    for(Tab view : views) {
      if (view != null) {
        v.add(view);
      }
    }
    if (v.size() <= 0) {
      Assertions.fail();
    }
    this.views = v;

    components = new JComponent[this.views.size()];

    // addNotify refreshes the selected tab once the pane is added to a container hierarchy, so the
    // first visible tab gets content.
    tabbedPane = new TabbedPane2(TabbedPane2.TabPlacement.TOP_AND_BOTTOM) {
      @Override
      public void addNotify() {
        super.addNotify();
        refreshSelectedTab();
      }
    };
    tabbedPane.setFirstComponent(source.getWrappedComponent());
    tabs = new TabContainer() {
      @Override
      public boolean isTabClosable(int index) {
        return false;
      }
    };
    tabbedPane.setSecondComponent(tabs);
    tabbedPane.setRatio(0.5);
    TreeTable.setComponentName(tabs, TreeTable.getComponentName(this.source.getTreeTable()));

    for(Tab view : this.views) {
      // Each tab starts as an empty BorderLayout panel whose single child refreshSelectedTab later
      // swaps.
      tabs.addTab(view.getName(), view.getIcon(), new JPanel(new BorderLayout()));
      tabs.setToolTipTextAt(tabs.getTabCount() - 1, view.getSummary());
    }
    tabs.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        refreshSelectedTab();
      }
    });
    tabs.setSelectedIndex(0);

    TreeTable selection = this.source.getTreeTable();
    // rebuild the tab contents whenever the selection in the upper table changes
    new TableSelectionListener<Object>(selection) {
      @Override
      @NotNull
      protected Object getKey(@NotNull Object value) {
        return value;
      }

      @Override
      protected void selectionChanged(@Nullable Object value) {
        // Every cached tab is dropped, not just the visible one, because all were built from the
        // old selection; the other tabs rebuild when they are next selected.
        clearComponents();
        refreshSelectedTab();
      }
    };
  }

  public void setDividerProportion(double proportion) {
    tabbedPane.setRatio(proportion);
  }

  private void clearComponents() {
    Arrays.fill(components, null);
  }

  private void refreshSelectedTab() {
    // -1 means no tab is selected, and views.get(-1) would throw.
    final int selectedIndex = tabs.getSelectedIndex();
    if (selectedIndex == -1) {
      Assertions.fail();
    }
    final Tab view = views.get(selectedIndex);
    // A fresh context is built from the tree table on each refresh, so it reflects the current
    // selection.
    DataContext ctx = new DataContext(source.getTreeTable());
    if (view.isApplicable(ctx)) {
      // A cached component is reused, so switching back to a tab keeps its content until the
      // selection changes.
      if (components[selectedIndex] == null) {
        TabContentPanel panel = new TabContentPanel(view, ctx);
        components[selectedIndex] = wrapComponent(view, panel);
      } else {
        MathUtil.noop();
      }
    } else {
      // An inapplicable tab gets a new centered label on every refresh, which replaces whatever
      // was cached at this index.
      TextLabel label = new TextLabel();
      label.setText(view.getEmptyMessage());
      components[selectedIndex] = wrapComponent(view, SwingUtils.wrapCentered(label));
    }

    // Each tab panel holds one child: the old content is removed before the current one is added,
    // then layout and painting are redone.
    JPanel component = (JPanel)tabs.getComponentAt(selectedIndex);
    component.removeAll();
    component.add(components[selectedIndex], BorderLayout.CENTER);
    component.revalidate();
    component.repaint();
  }

  @NotNull
  private JPanel wrapComponent(@NotNull Tab view, @NotNull JComponent component) {
    JPanel panel = new JPanel(new GridBagLayout());
    String summary = view.getDescription();
    // A null description means no header; only the content is added.
    if (summary != null) {
      // Setting is keyed by view class, e.g. com.alvero.ak.detailtabs.ClassListView gives
      // "collapsable-panel.com-alvero-ak-detailtabs-ClassListView"; '$' in nested class names is
      // replaced too.
      String settingName = "collapsable-panel." + view.getClass().getName().replace('.', '-').replace('$', '-');
      // Defaults to true, so the header shows until it is closed.
      BooleanSetting setting = new BooleanSetting(settings, settingName, true);
      if (setting.getValue()) {
        JLabel summaryLabel = SwingUtils.createPlainLabel(summary);
        CollapseHeader header = new CollapseHeader();
        header.setContent(summaryLabel);
        // Closing hides this header and stores false, so later wraps for any view of this class
        // leave the header out.
        header.setCloseAction(() -> {
          header.setVisible(false);
          setting.setValue(false);
        });
        panel.add(header, new GridConstraints(0, 0, 1, 1, 1, 0, Anchor.CENTER, Fill.BOTH));
        header.setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0));
      } else {
        MathUtil.noop();
      }
    }
    panel.add(component, new GridConstraints(0, 1, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
    return panel;
  }

  @NotNull
  public JComponent getComponent() {
    return tabbedPane;
  }

  /**
   * Holds one tab's content. The view's component comes from createWrappedComponent, using the
   * context captured when the panel was created.
   */
  private static final class TabContentPanel extends JPanel {
    @NotNull private final Tab view;

    public TabContentPanel(@NotNull Tab view, @NotNull DataContext context) {
      super(new GridBagLayout());
      this.view = view;
      Tab.ActionSource actionSource = view.createActionSource();
      if (actionSource != null) {
        // the tab content is built only after the button is pressed
        ActionButton button = new ActionButton(actionSource.getActionName(), e -> {
          // The context captured here matches the selection, because a selection change discards
          // the cached panel and a new one is built.
          setBorder(null);
          removeAll();
          add(this.view.createWrappedComponent(context), new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
          revalidate();
          repaint();
        });
        ContextUtil.attachBinding(button, actionSource.getAction());
        button.setIcon(actionSource.getActionIcon());
        JPanel buttonPanel = SwingUtils.wrapCentered(button);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(0.25), Spacing.scale(0.25), Spacing.scale(0.25), Spacing.scale(0.25)));
        add(buttonPanel, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.NONE));
      } else {
        add(this.view.createWrappedComponent(context), new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
      }
    }
  }
}
