/*
 * Shows a vertical strip of tab buttons on the left and a content area that displays one tab
 * component at a time. Buttons and components are kept in two parallel lists that are indexed
 * together. Tabs come from addTab, and snapshot tabs are also created and removed as the snapshot
 * manager reports databases opened and closed; each tab's close button and context menu depend on
 * the component's type. Selecting a tab hides the previous component, shows the new one and puts
 * focus back on the component last focused inside it, which a keyboard-focus listener tracks while
 * the panel is displayable. TabButton paints each button, and TabLayout stacks the buttons,
 * shrinking them in proportion when the bar is too short.
 */
package com.alvero.ui;

import com.alvero.actions.CloseSessionAction;
import com.alvero.actions.CloseSnapshotAction;
import com.alvero.actions.CompareSnapshotAction;
import com.alvero.actions.CpuTab;
import com.alvero.actions.EventsTab;
import com.alvero.actions.ExceptionsTab;
import com.alvero.actions.GarbageObjectsTab;
import com.alvero.actions.InspectionsTab;
import com.alvero.actions.MemoryTelemetryView;
import com.alvero.actions.MonitorUsageView;
import com.alvero.actions.PerformanceChartsView;
import com.alvero.actions.SummaryTab;
import com.alvero.actions.ThreadsTab;
import com.alvero.ak.actions.ToolbarButton;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions2.SessionPanel;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.laf.icons.IconFactory;
import com.alvero.ui.laf.icons.IconHelper;
import com.alvero.ui.laf.paint.ColorFill;
import com.alvero.ui.laf.paint.ColorPair;
import com.alvero.ui.laf.paint.FillPainter;
import com.alvero.ui.laf.paint.HoverEffect;
import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.tooltip.TooltipAnchor;
import com.alvero.tooltip.TooltipManager;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.statistics.UsageStatistics;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Index i in tabButtons always belongs to index i in tabComponents, so every add and remove must
 * touch both lists at the same index, and every lookup here goes by position in tabComponents.
 */
public final class TabPanel extends JPanel {
    private final @NotNull SessionComponent context;
    private final @NotNull SettingsModel controller;
    private final @NotNull JPanel tabBar;
    private final @NotNull JPanel contentPanel;
    private final @NotNull ArrayList<TabButton> tabButtons;
    private final @NotNull ArrayList<JComponent> tabComponents;
    /**
     * Null until the first tab is added; afterwards removeTab always selects a remaining tab, so
     * it stays non-null.
     */
    private @Nullable JComponent selectedComponent;
    /**
     * Keys are tab components and values weakly hold the last focused descendant, so a closed tab
     * or a removed child is not kept reachable through this map.
     */
    private final @NotNull WeakHashMap<Component, WeakReference<Component>> focusOwners;
    private final @NotNull PropertyChangeListener focusListener;

    TabPanel(final @NotNull SessionComponent context, final @NotNull SettingsModel controller) {
        super(new BorderLayout());
        this.context = context;
        this.controller = controller;
        tabBar = new JPanel(new TabLayout());
        // Half a character height, used as padding on all four sides of the bar; TabLayout.getGap
        // uses the same value between buttons.
        int h = Fonts.getCharSize().height / 2;
        // The 1 px right-hand theme border separates the bar from the content area and sits
        // outside the padding.
        tabBar.setBorder(new CompoundBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 0, 1),
                new EmptyBorder(h, h, h, h)));
        add(tabBar, BorderLayout.WEST);

        // every visible tab fills the whole content area
        contentPanel = new JPanel() {
            public void doLayout() {
                for (int i = 0, n = getComponentCount(); i < n; i++) {
                    final Component c = getComponent(i);
                    // Hidden components are skipped and keep their old bounds; they get resized
                    // when shown, because setSelectedComponent revalidates after changing
                    // visibility.
                    if (c.isVisible()) {
                        c.setBounds(0, 0, getWidth(), getHeight());
                    }
                }
            }
        };
        add(contentPanel, BorderLayout.CENTER);
        tabButtons = new ArrayList<TabButton>();
        tabComponents = new ArrayList<JComponent>();
        // Requires that no snapshot is open yet: the listener registered below only hears about
        // later openings, so an earlier snapshot would never get a tab.
        SnapshotManager db = context.getSnapshotManager();
        SnapshotDatabase[] snaps = db.getOpenSnapshots();
        if (snaps.length != 0) Assertions.fail();

        db.addListener(new DatabaseListener());

        focusOwners = new WeakHashMap<Component, WeakReference<Component>>();
        // remembers the last focused component inside each tab
        focusListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent event) {
                // The new value is the component gaining permanent focus; null means focus left
                // the application and there is nothing to record.
                final Component c = (Component) event.getNewValue();
                if (c == null) return;
                // The first tab that contains the focused component gets it; focus elsewhere, such
                // as on the tab bar, is not recorded.
                for (JComponent component : tabComponents) {
                    if (SwingUtilities.isDescendingFrom(c, component)) {
                        focusOwners.put(component, new WeakReference<Component>(c));
                        return;
                    }
                }
            }
        };
    }

    /**
     * The listener is added here and removed in removeNotify, so the global focus manager refers
     * to this panel only while it is part of a displayable hierarchy.
     */
    public final void addNotify() {
        super.addNotify();
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addPropertyChangeListener("permanentFocusOwner", focusListener);
    }

    public final void removeNotify() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .removePropertyChangeListener("permanentFocusOwner", focusListener);
        super.removeNotify();
    }

    public @NotNull JComponent getTabBar() {
        return tabBar;
    }

    /**
     * The tab of the open snapshot, or null if it has none.
     */
    public @Nullable TabbedPane findPane(@NotNull SnapshotDatabase db) {
        // Matches by equals on the database, not by identity, and returns the first snapshot tab
        // that matches.
        for (JComponent c : tabComponents) {
            if (c instanceof TabbedPane && ((TabbedPane) c).getDatabase().equals(db)) return (TabbedPane) c;
        }
        return null;
    }

    public int tabCount() {
        return tabComponents.size();
    }

    @NotNull
    public JComponent getTabComponent(int i) {
        // An index out of range fails in ArrayList.get before this check is reached.
        JComponent c = tabComponents.get(i);
        //noinspection ConstantConditions
        if (c == null) {
            throw new IllegalStateException(); // @NotNull
        }
        return c;
    }

    public void addTab(final @NotNull String title, final @Nullable Icon icon, final @NotNull JComponent tabComponent) {
        // The close action and the menu are chosen by component type; welcome tabs get neither, so
        // their button has no close control and no context menu.
        final TabButton tabButton = new TabButton(title, icon, createTabAction(tabComponent),
                createTabMenu(tabComponent));
        tabButtons.add(tabButton);
        final GridConstraints gc = new GridConstraints(0, tabButtons.size(), 1, 1, 0, 0, Anchor.CENTER, Fill.NONE,
                new Insets(5, 2, 0, 2));
        tabBar.add(tabButton, gc);
        contentPanel.add(tabComponent);
        // A click on the button selects its tab; a click on the close control inside it runs that
        // control's action.
        tabButton.addMouseListener(new MouseAdapterBase() {

            @Override
            public void onClick(final @NotNull MouseEvent e) {
                setSelectedComponent(tabComponent);
            }

            @Override
            public void onPopup(@NotNull MouseEvent e) {
                // The context menu is shown by the action group installed on the tab button.
            }
        });
        // The component must be in the list before selecting, because updateTabStates loops only
        // up to tabComponents.size() and would otherwise skip the new button.
        tabComponents.add(tabComponent);
        // Each newly added tab is selected at once, hiding the one shown before.
        setSelectedComponent(tabComponent);

        // Counted after the add, so the new tab is included. Example: a welcome tab, one session
        // and two snapshots report total 4, sessions 1, snapshots 2.
        int components = tabCount();
        int sessionPanels = 0;
        int tabbedPanes = 0;
        for (int i = 0;  i < components;  i++) {
            JComponent c = getTabComponent(i);
            if (c instanceof SessionPanel) {
                sessionPanels += 1;
            }
            if (c instanceof TabbedPane) {
                tabbedPanes += 1;
            }
        }
        UsageStatistics stats = UsageStatistics.getInstance();
        stats.recordMaxValue("tabs", "maxTotal", tabCount());
        stats.recordMaxValue("tabs", "maxSessions", sessionPanels);
        stats.recordMaxValue("tabs", "maxSnapshot", tabbedPanes);
    }

    public int getSelectedIndex() {
        // -1 only when nothing is selected; a selected component missing from the list throws
        // instead.
        if (selectedComponent == null) return -1;
        for (int i = 0; i < tabComponents.size(); i++) {
            if (tabComponents.get(i) == selectedComponent) {
                return i;
            }
        }
        throw new UnexpectedTypeException(selectedComponent);
    }

    public @Nullable JComponent getSelectedComponent() {
        return selectedComponent;
    }

    private void updateTabStates() {
        for (int i = 0; i < tabCount(); i++) {
            // Marks exactly the button whose parallel component is the selected one, which also
            // updates its label color.
            tabButtons.get(i).setSelected(tabComponents.get(i) == selectedComponent);
        }
    }

    public final void refreshIcon(final @NotNull SessionPanel panel) {
        for (int i = 0; i < tabCount(); i++) {
            // Matched by identity; a panel that is not a tab is silently ignored.
            if (tabComponents.get(i) == panel) {
                tabButtons.get(i).refreshIconImage();
                return;
            }
        }
    }

    public void setSelectedComponent(final @NotNull JComponent tab) {
        try {
            // The early return still runs the finally block, so reselecting the current tab
            // refreshes the layout, help bar and button states.
            if (selectedComponent == tab) return;
            if (selectedComponent != null) {
                // Only one component is visible at a time, which is what lets the content panel's
                // doLayout size just the shown tab.
                selectedComponent.setVisible(false);
            }
            selectedComponent = tab;
            selectedComponent.setVisible(true);

            // restore focus
            WeakReference<Component> ref = focusOwners.get(tab);
            // The weak reference may already be cleared, in which case the fallbacks below are
            // used.
            Component component = ref != null? ref.get() : null;
            if (component != null) {
                // Focus is restored in this order: the remembered descendant, then
                // SwingUtils.findFocusTarget, then SwingUtils.grabDefaultFocus on the tab itself.
                SwingUtils.requestFocus(component);
            } else {
                JComponent p = SwingUtils.findFocusTarget(tab);
                if (p != null) {
                    SwingUtils.requestFocus(p);
                } else {
                    SwingUtils.grabDefaultFocus(tab);
                }
            }
        } finally {
            // Runs even if focus restoring throws, so the panel never stays with a new component
            // shown but stale layout and button states.
            controller.updateLayout();
            HelpBar helpBar = controller.getHelpBar();
            boolean visible = !controller.isHelpBarHidden();
            // The help bar's visibility is reapplied from the controller's hidden flag on every
            // selection.
            helpBar.getPanel().setVisible(visible);

            updateTabStates();
            revalidate();
            repaint();
        }
    }

    private int indexOfComponent(final @NotNull JComponent component) {
        for (int i = 0; i < tabCount(); i++) {
            // Compared by identity; a component that is not a tab throws.
            if (getTabComponent(i) == component) {
                return i;
            }
        }
        throw new UnexpectedTypeException(component);
    }

    public void removeTab(final @NotNull JComponent component) {
        // Remembered focus is dropped first so the map keeps no entry for a closed tab.
        focusOwners.remove(component);
        // Must be read before removal, since selectedComponent is not cleared by the steps below.
        boolean selected = component == selectedComponent;
        int index = indexOfComponent(component);
        // Button and component are removed at the same index, keeping the two lists parallel.
        TabButton button = tabButtons.remove(index);
        tabBar.remove(button);

        boolean removed = tabComponents.remove(index) == component;
        if (!removed) Assertions.fail();
        // At least one tab must remain; removing the last tab fails here.
        if (tabComponents.size() <= 0) Assertions.fail();
        contentPanel.remove(component);
        if (selected) {
            // Selects the tab before the removed one, or the new first tab when the first was
            // removed. Example: tabs A, B, C with B selected; removing B selects A, removing A
            // selects B. selectedComponent still points at the removed tab, so the identity check
            // in setSelectedComponent does not return early.
            setSelectedComponent(tabComponents.get(Math.max(0, index - 1)));
        }
        validate();
        repaint();
    }

    /**
     * Returns the action for the button's close control, or null for welcome tabs.
     */
    private @Nullable ToolbarAction createTabAction(@NotNull final JComponent tabComponent) {
        @Nullable final ToolbarAction action;
        if (tabComponent instanceof TabbedPane) {
            action = new ToolbarAction() {
                @Override
                public void perform(@NotNull DataContext context) {
                    // Qualified with TabPanel.this because the perform parameter, also named
                    // context, shadows the field. This action does not call removeTab; snapshot
                    // tabs are removed in DatabaseListener.onClosed.
                    CloseSnapshotAction.closeSnapshot(TabPanel.this.context.getSnapshotManager(),
                            ((TabbedPane) tabComponent).getDatabase());
                }
            };
        } else if (tabComponent instanceof SessionPanel) {
            action = new ToolbarAction() {
                @Override
                public void perform(@NotNull DataContext context) {
                    CloseSessionAction.closeSession((SessionPanel) tabComponent);
                }
            };
        } else if (tabComponent instanceof WelcomePanel || tabComponent instanceof WelcomePanelHost) {
            // Returning here skips the icon setup below, which would otherwise dereference a null
            // action.
            return null;
        } else {
            action = new ToolbarAction() {
                @Override
                public void perform(@NotNull DataContext context) {
                    removeTab(tabComponent);
                }
            };
        }
        // An 8 px cross drawn in the theme's icon color, centered in a 16 by 16 area.
        action.setIcon(new CrossIcon(8, Theme.icons.getColor()));
        action.setIconSize(new Dimension(16, 16));
        return action;
    }

    private @Nullable ActionGroup createTabMenu(@NotNull final JComponent tabComponent) {
        ActionGroup menu = new ActionGroup();
        if (tabComponent instanceof TabbedPane) {
            SnapshotDatabase db = ((TabbedPane) tabComponent).getDatabase();
            // A snapshot tab needs a backing file, since the reveal, copy-path and extract entries
            // act on it.
            File file = db.getSnapshotFileOrFail();
            menu.add(new SessionAction(db));
            menu.add(ActionGroup.SEPARATOR);
            menu.add(new WelcomePanel.RevealInFolderAction(file));
            menu.add(new WelcomePanel.CopyFilePathAction(file));
            menu.add(new WelcomePanel.ExtractSnapshotAction(context, file));
            menu.add(ActionGroup.SEPARATOR);
            // The close entry is placed last, after a separator, away from the file entries.
            menu.add(new DatabaseAction(db));
        } else if (tabComponent instanceof SessionPanel) {
            // Session tabs only get a close entry.
            menu.add(new SessionCloseAction((SessionPanel)tabComponent));
        } else if (tabComponent instanceof WelcomePanel || tabComponent instanceof WelcomePanelHost) {
            return null;
        } else {
            // Any other component gets a plain close entry that just removes the tab.
            menu.add(new CloseTabAction(tabComponent));
        }
        return menu;
    }

    private final class DatabaseListener implements SnapshotManager.SnapshotListener {
        @Override public void onOpened(final @NotNull SnapshotDatabase db) {
            // Tab creation is deferred through SwingUtils.invokeLater rather than done inside the
            // manager's callback.
            SwingUtils.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JComponent component = createTab(db);
                    // createTab has already selected the new tab through addTab, so this call
                    // returns early but still runs the refresh in setSelectedComponent's finally
                    // block.
                    setSelectedComponent(component);
                }
            });
        }

        /**
         * Unlike onOpened, removal runs directly in the callback.
         */
        @Override public void onClosed(final @NotNull SnapshotDatabase db) {
            for (int i = 0; i < tabCount();  i++) {
                JComponent c = getTabComponent(i);
                if (c instanceof TabbedPane) {
                    TabbedPane tabs = (TabbedPane) c;
                    if (tabs.getDatabase().equals(db)) {
                        // Returns right after removing, because removeTab shifts the list and the
                        // loop index would no longer line up.
                        removeTab(tabs);
                        return;
                    }
                }
            }
            // A closed database without a tab is treated as an error.
            throw new UnexpectedTypeException(db);
        }
    }

    private JComponent createTab(@NotNull final SnapshotDatabase file) {
        // The tab icon comes from the snapshot header, and the title is the display form of the
        // snapshot file's name.
        Icon icon = file.getHeader().getIcon(context.getIcons());
        JComponent component = createContent(context, file);
        String name = FileUtils.getDisplayName(file.getSnapshotFileOrFail().getName());
        addTab(name, icon, component);
        return component;
    }

    /**
     * The order of openTab calls fixes the order of views in the snapshot tab, and the indexes
     * passed to setSelectedIndex rely on it.
     */
    private static TabbedPane createContent(final @NotNull SessionComponent context, final @NotNull SnapshotDatabase db) {
        TabbedPane tabs = new TabbedPane(context, db);

        // PHD snapshots get only the memory telemetry, inspections and summary views, with the
        // memory telemetry view selected.
        if (db.isPhd()) {
            new MemoryTelemetryView(context).openTab(tabs);
            new InspectionsTab(context).openTab(tabs);
            new SummaryTab(context).openTab(tabs);
            tabs.setSelectedIndex(0);
            return tabs;
        }

        // A vanilla HPROF snapshot gets no CPU, garbage, monitor, exception, chart or event views,
        // and its threads view comes after memory telemetry.
        boolean hprofVanilla = db.isHprofVanilla();

        if (!hprofVanilla) {
            new CpuTab(context).openTab(tabs);
            new ThreadsTab(context).openTab(tabs);
        }

        new MemoryTelemetryView(context).openTab(tabs);
        if (hprofVanilla) {
            new ThreadsTab(context).openTab(tabs);
        }

        if (!hprofVanilla) {
            new GarbageObjectsTab(context).openTab(tabs);
            // Monitor and exception views are opened only when the snapshot holds that data.
            if (db.monitors.hasData()) {
                new MonitorUsageView(context).openTab(tabs);
            }
            if (db.exceptions.hasData()) {
                new ExceptionsTab(context).openTab(tabs);
            }
        }

        if (!hprofVanilla) {
            new PerformanceChartsView(context).openTab(tabs);

            new EventsTab(context).openTab(tabs);
        }

        new InspectionsTab(context).openTab(tabs);
        new SummaryTab(context).openTab(tabs);
        // Example: a non-vanilla snapshot with a memory part opens CpuTab, ThreadsTab, then
        // MemoryTelemetryView, so index 2 selects memory telemetry; a vanilla snapshot opens
        // MemoryTelemetryView first, so index 0 selects it.
        if (hprofVanilla || !db.hasMemoryPart()) {
            tabs.setSelectedIndex(0);
        } else {
            tabs.setSelectedIndex(2);
        }
        return tabs;
    }

    /**
     * A compare action tied to this tab's database instead of whatever the data context would
     * supply; copyFrom takes its settings from a default CompareSnapshotAction.
     */
    private final class SessionAction extends CompareSnapshotAction {
        private final @NotNull SnapshotDatabase myDb;

        public SessionAction(@NotNull SnapshotDatabase db) {
            super(context);
            myDb = db;
            copyFrom(new CompareSnapshotAction(context));
        }

        @Override
        protected SnapshotDatabase selectedSnapshot(@NotNull final DataContext ctx) {
            return myDb;
        }
    }

    /**
     * A close action tied to one database, so it closes this tab's snapshot whatever the data
     * context holds.
     */
    private final class DatabaseAction extends ToolbarAction {
        private final @NotNull SnapshotDatabase myDb;

        public DatabaseAction(@NotNull SnapshotDatabase db) {
            myDb = db;
            copyFrom(new CloseSnapshotAction(context.getSnapshotManager()));
        }

        @Override
        public void perform(@NotNull final DataContext ctx) {
            CloseSnapshotAction.closeSnapshot(context.getSnapshotManager(), myDb);
        }
    }

    private final class CloseTabAction extends ToolbarAction {
        private final @NotNull JComponent component;

        public CloseTabAction(@NotNull final JComponent component) {
            this.component = component;
            setText2("Close{C}");
        }

        @Override
        public void perform(final @NotNull DataContext context) {
            removeTab(component);
        }
    }

    /**
     * Static because it only needs its own session panel and no outer-instance state.
     */
    private static final class SessionCloseAction extends ToolbarAction {
        private final @NotNull SessionPanel sessionPanel;

        public SessionCloseAction(@NotNull final SessionPanel sessionPanel) {
            this.sessionPanel = sessionPanel;
            copyFrom(new CloseSessionAction());
        }

        @Override
        public void perform(@NotNull final DataContext ctx) {
            CloseSessionAction.closeSession(sessionPanel);
        }
    }

    final static class TabButton extends JComponent {
        private @Nullable final ToolbarButton menuButton;
        private @Nullable final IconFactory iconSource;
        private HoverEffect renderer;
        private FillPainter normalBackground;
        private FillPainter selectedBackground;
        private ColorFill borderPainter;
        private boolean selected;
        private final @NotNull RotatedLabel label;

        TabButton(@NotNull final String text, final @Nullable Icon icon,
                  final @Nullable ToolbarAction action, final @Nullable ActionGroup actionGroup)
        {
            super();
            setLayout(new GridBagLayout());
            // The icon is kept as a factory so refreshIconImage can build a fresh image from it
            // later.
            iconSource = icon != null ? IconHelper.wrap(icon).asFactory() : null;
            Icon labelIcon = iconSource != null? iconSource : new FallbackIcon(0, 16);
            // The label's updateUI reapplies the selected or normal color after a look-and-feel
            // change resets the foreground.
            this.label = new RotatedLabel(text, labelIcon) {
                @Override
                public void updateUI() {
                    super.updateUI();
                    updateForeground();
                }
            };
            // The text reads bottom to top, so titles fit the narrow vertical bar.
            this.label.setDirection(RotatedLabel.Direction.BOTTOM_TO_TOP);

            // Top inset of the label. Without a close control it is 7 plus the icon-text gap; with
            // one it drops to 5. Example: with a gap of 4, that is 11 without and 5 with.
            int gap = 7 + label.getIconTextGap();
            int gridy = 0;

            if (action != null) {
                menuButton = new ToolbarButton(action);
                // The close control takes row 0 and pushes the label to row 1 through gridy++.
                add(menuButton, new GridConstraints(0, gridy++, 1, 1, 1, 0, Anchor.CENTER, Fill.NONE,
                        new Insets(5, 3, 2, 3)));
                gap -= 2 + label.getIconTextGap();
            } else {
                menuButton = null;
            }

            add(this.label, new GridConstraints(0, gridy, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH,
                    new Insets(gap, 3, 7, 3)));
            
            if (actionGroup != null) {
                PopupMenus.setActionGroup(this, actionGroup);
            }

            // Tooltips appear to the right of the button, over the content area rather than the
            // bar.
            TooltipManager.getInstance().setAnchor(this, TooltipAnchor.RIGHT);
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(@NotNull MouseEvent e) {
                    // renderer is created in updateUI, which the constructor calls last, so it
                    // exists before any mouse event arrives.
                    renderer.setHovered(true);
                }

                @Override
                public void mouseExited(@NotNull MouseEvent e) {
                    renderer.setHovered(false);
                }
            });
            // JComponent's constructor does not call updateUI, so this call is what creates the
            // renderer and painters.
            updateUI();
        }

        public void updateUI() {
            super.updateUI();
            // Each look-and-feel change makes a new hover effect; the painters below are rebuilt
            // after it because they take the renderer.
            this.renderer = new HoverEffect(this) {
                @Override
                public void onHoverChanged() {
                    TabButton.this.repaint();
                }
            };

            Theme.Palette p = Theme.palette;
            // Both ends are fully transparent, so an unselected button shows only its border over
            // the bar's background.
            normalBackground = new FillPainter(renderer,
                                new ColorPair(Theme.withAlpha(UIManager.getColor("Panel.background"), 0),
                                              Theme.withAlpha(UIManager.getColor("Panel.background"), 0)),
                              p.stroke);
            selectedBackground = new FillPainter(renderer, p.selectedGradient, p.stroke);
            // The unselected border is the accent color at alpha 150.
            borderPainter = new ColorFill(renderer, Theme.withAlpha(p.accentColor, 150), p.outlineStroke);
        }

        final void setSelected(final boolean selected) {
            this.selected = selected;
            updateForeground();
        }

        private void updateForeground() {
            if (label != null) {
                label.setForeground(selected ? Theme.palette.selectedForeground : Theme.palette.normalForeground);
            }
        }
        
        /**
         * Selected buttons use the palette's selected border color and others use the border
         * painter's color; a null color throws.
         */
        private @NotNull Color getBorderColor() {
            Color color;
            if (selected) {
                color = Theme.palette.selectedBorderColor;
                if (color != null) return color;
            } else {
                color = borderPainter.getColor();
                if (color != null) return color;
            }
            throw new IllegalStateException();    //@NotNull
        }

        void refreshIconImage() {
            if (iconSource != null) {
                // Rewraps the stored factory to get a fresh icon, which refreshIcon uses when a
                // session tab's image changes.
                label.setIcon(IconHelper.wrap(iconSource).asIcon());
            }
        }

        @Override
        protected void paintComponent(final Graphics g) {
            PainterGraphics g2 = new PainterGraphics(g);
            try {
                g2.saveState();
                ColorPair colors = selected ? selectedBackground.getColors() : normalBackground.getColors();
                // A horizontal gradient from the left edge to the right edge of the button.
                g2.setPaint(new GradientPaint(0, 0, colors.startColor, getWidth() - 1, 0, colors.endColor));
                // Width and height minus one keep the rounded outline within the component's
                // bounds.
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 4, 4);
                g2.setColor(getBorderColor());
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 4, 4);
            } finally {
                // Runs even if painting throws, so every saveState is matched.
                g2.restore();
            }
        }
    }

    /**
     * Non-static so it can read tabButtons and tabBar directly; it places buttons by their order
     * in tabButtons and keeps no per-component state, so the add and remove callbacks do nothing.
     */
    private final class TabLayout implements LayoutManager {
        private static final int MIN_HEIGHT = 30;

        public void addLayoutComponent(final String name, final Component comp) {
        }

        public void removeLayoutComponent(final Component comp) {
        }

        public Dimension preferredLayoutSize(final Container parent) {
            int maxWidth = 0;
            int totalHeight = 0;
            for (TabButton button : tabButtons) {
                Dimension d = button.getPreferredSize();
                maxWidth = Math.max(maxWidth, d.width);
                totalHeight += d.height;
            }
            // n buttons have n - 1 gaps; Math.max keeps an empty bar from subtracting one.
            // Example: three buttons 100 high and 40 wide, gap 6, insets 6: 40 + 12 wide, 312 + 12
            // high.
            totalHeight += getGap() * Math.max(tabButtons.size() - 1, 0);
            Insets insets = tabBar.getInsets();
            return new Dimension(maxWidth + insets.left + insets.right, totalHeight + insets.top + insets.bottom);
        }

        private int getGap() {
            return Fonts.getCharSize().height / 2;
        }

        public Dimension minimumLayoutSize(final @NotNull Container parent) {
            Dimension pd = preferredLayoutSize(tabBar);
            // A minimum height of 0 lets the bar be squeezed; layoutContainer then shrinks the
            // buttons.
            return new Dimension(pd.width, 0);
        }

        public void layoutContainer(final @NotNull Container parent) {
            Insets barInsets = tabBar.getInsets();
            int gap = getGap();
            // Buttons are scaled by a single factor so they shrink in proportion. availableHeight
            // and initialHeight both leave out insets and gaps, so the factor shrinks buttons
            // only as much as needed. Example: three 100 px buttons, gap 6, insets 6 and 6,
            // parent 200 high: available 176, initial 300, factor about 0.59, so each button
            // is 59 px.
            int availableHeight = parent.getHeight() - barInsets.top - barInsets.bottom - (tabButtons.size() - 1) * gap;
            int initialHeight = preferredLayoutSize(parent).height - barInsets.top - barInsets.bottom
                    - Math.max(tabButtons.size() - 1, 0) * gap;
            // The factor is only ever applied when space is short, so buttons never grow beyond
            // their preferred height.
            double shrink = availableHeight < initialHeight? Math.min((double)availableHeight / (double)initialHeight, 1.0) : 1.0;

            int currentY = barInsets.top;
            int x = barInsets.left;
            int width = tabBar.getWidth() - barInsets.left - barInsets.right;
            for (TabButton button : tabButtons) {
                int preferred = button.getPreferredSize().height;
                int d = MathUtil.round(preferred * shrink);
                // The 30 px floor wins over the shrink factor, so heavily shrunk buttons stay at
                // least that tall.
                d = Math.max(d, MIN_HEIGHT);
                button.setBounds(x, currentY, width, d);

                // The next button starts one gap below this one.
                currentY += d + gap;

                // a shrunk button shows its full title as a tooltip
                TooltipManager.getInstance().setTooltipText(button,
                        d < preferred ? button.label.getText() : null);
            }

        }
    }
}
