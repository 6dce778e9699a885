/*
 * Shows a strip of help actions for topics found in the component tree around it. Topics are
 * picked up from supplier registries of visible components under the same root pane. While the
 * panel is in a displayable hierarchy, a one-second timer and a settings listener both call
 * refresh. refresh applies the visibility setting and, only while the panel is showing, rebuilds
 * the strip. A rebuild sorts topics by their on-screen vertical position and re-renders only when
 * the sorted list differs from the last one. Closing the strip turns the setting off and posts a
 * notice that explains how to bring it back.
 */
package com.alvero.ui;

import com.alvero.actions.HelpAction;
import com.alvero.settings.SettingsStore;
import com.alvero.settings.StateListener;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.context.SupplierRegistry;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HelpBar {

    private final @NotNull SettingsStore settings;
    private final @NotNull Icons projectInfo;
    private final @NotNull NotificationManager messageSink;

    private final @NotNull Timer refreshTimer;
    private final @NotNull JPanel panel;
    private final @NotNull JPanel itemsPanel;
    private final @NotNull ActionPanel<JComponent> wrapper;

    // remember last rendered items for comparison, to avoid redundant updates
    private @Nullable ArrayList<TopicEntry> items;

    public HelpBar(@NotNull final SettingsStore settings,
                   @NotNull final Icons projectInfo,
                   @NotNull final NotificationManager messageSink) {
        this.settings = settings;
        this.projectInfo = projectInfo;
        this.messageSink = messageSink;

        itemsPanel = SwingUtils.createPanel(new GridBagLayout());

        // The background is set after super.updateUI, so the theme color survives look-and-feel
        // changes that would otherwise reset it.
        wrapper = new ActionPanel<JComponent>(itemsPanel) {
            @Override
            public void updateUI() {
                super.updateUI();
                setBackground(Theme.secondary.background);
            }
        };
        // Only the top edge gets a 1-pixel line.
        wrapper.setBorder(new ThemeBorder(Theme.BORDER_COLOR, 1, 0, 0, 0));
        // closing the wrapper turns the setting off and tells how to restore it
        wrapper.setCloseAction(() -> {
            // hide this bar
            settings.setHelpBarVisible(false);

            // show notification
            final NotificationModel notification = new NotificationModel(Severity.INFO);
            notification.setDuration(5000);
            notification.setMessage("To show the Help Bar again use <b>Settings | Show Help Bar</b>");
            this.messageSink.show(notification);
        });

        // A Swing Timer with a 1000 ms delay repeats by default and fires on the event dispatch
        // thread, so refresh can touch components directly.
        refreshTimer = new Timer(1000, e -> {
            refresh();
        });

        panel = new JPanel(new BorderLayout()) {

            private final @NotNull StateListener settingsListener = new SettingsListener();

            // The listener and the timer run only while the panel is attached to a displayable
            // hierarchy. removeNotify undoes both before super.removeNotify.
            @Override
            public final void addNotify() {
                super.addNotify();
                settings.addListener(settingsListener);
                refreshTimer.start();
            }

            @Override
            public final void removeNotify() {
                refreshTimer.stop();
                settings.removeListener(settingsListener);
                super.removeNotify();
            }
        };
        panel.add(wrapper, BorderLayout.CENTER);

        // At construction the panel is not showing yet, so this only applies the visibility
        // setting.
        refresh();
    }

    public @NotNull JPanel getPanel() {
        return panel;
    }

    // helpers

    private class SettingsListener implements StateListener {

        @Override
        public void stateChanged() {
            refresh();
        }
    }

    // internals

    private void refresh() {
        final boolean visible = settings.isHelpBarVisible();
        wrapper.setVisible(visible);
        if (panel.isShowing()) {
            // all descendants in the root pane
            rebuildItems();
        }
    }

    private void rebuildItems() {
        // find help actions among all descendants in the root pane
        final Map<TopicEntry, Point> map = new HashMap<>();
        // Without an enclosing root pane there is no tree to scan, so the current items stay as
        // they are.
        final Container rootPane = SwingUtils.findAncestorOrSelf(JRootPane.class, panel);
        if (rootPane == null) {
            return; // nothing to rebuild
        }

        SwingUtils.forEachComponent(rootPane, JComponent.class, c -> {
            if (!c.isShowing()) {
                return;
            }
            final SupplierRegistry store = com.alvero.ak.context.ContextUtil.findStore(c);
            if (store == null) {
                return;
            }

            final Point origin = new Point(0, 0);
            for (final Supplier s : store.getSuppliers(DataKeys.BindingsKey)) {
                // This is the component's top-left corner in root-pane coordinates, used only for
                // the vertical sort below.
                final Point p = SwingUtilities.convertPoint(c, origin, rootPane);
                for (final TopicEntry e : (List<TopicEntry>) s.get()) {
                    // The map is keyed by the entry, so a topic supplied by several components is
                    // kept once, at the position of the last visit.
                    map.put(e, p);
                }
            }
        });
        map.remove(TopicEntry.NONE);

        // sort the items from top to bottom
        final ArrayList<TopicEntry> newItems = new ArrayList<TopicEntry>(map.keySet());
        // Only y is compared. Entries at the same height keep the HashMap's iteration order, which
        // is not defined.
        newItems.sort(Comparator.comparingInt(e -> map.get(e).y));

        // compare them with last rendered items
        if (newItems.equals(items)) {
            // items has not changed
            return;
        }
        // Stored before rendering, so the next refresh compares against this list.
        items = newItems;

        // render the new list
        itemsPanel.removeAll();

        int x = 0; // gridx
        for (final TopicEntry e : items) {
            // Each action gets weightx 0 and a right inset of two character widths, so the actions
            // pack to the left.
            itemsPanel.add(
                    HelpAction.createHelpAction(e.topic, projectInfo.helpIcon, e.myDescription),
                    new GridConstraints(x++, 0, 1, 1, 0.0, 1.0,
                            Anchor.WEST, Fill.BOTH,
                            new Insets(0, 0, 0, Spacing.scale(2.0)))
            );
        }

        // filler taking the remaining width
        itemsPanel.add(
                new JLabel(),
                new GridConstraints(x, 0, 1, 1,
                        1.0, 1.0,
                        Anchor.EAST, Fill.NONE)
        );

        // removeAll and add do not relayout by themselves; revalidate and repaint make the new
        // children appear.
        itemsPanel.revalidate();
        itemsPanel.repaint();
    }
}
