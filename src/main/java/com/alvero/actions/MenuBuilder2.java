/*
 * Builds the application's menu tree from an AppContext, which supplies the dispatchers, managers,
 * icons and settings the actions are built with. createMainMenu adds the File, Settings and Help
 * popups, and passes the Internal menu to addIf with Settings.isInternalMode as its condition.
 * createFileMenu nests the group from createProfilerMenu. Each builder call creates new groups and
 * action instances, so results are not shared between calls.
 */
package com.alvero.actions;

import com.alvero.settings.SettingsStore;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ui.actions.Visibility;
import com.alvero.ui.theme.ThemeManager;
import com.alvero.util.Environment;
import com.alvero.util.Settings;
import com.alvero.youmonitor.actions.NewAction;
import com.alvero.youmonitor.actions.OpenAction;
import com.alvero.youmonitor.app.AppContext;
import com.alvero.youmonitor.model.EventDispatcher;

import org.jetbrains.annotations.NotNull;

public class MenuBuilder2 {
    @NotNull
    public static ActionGroup createMainMenu(@NotNull AppContext events) {
        ActionGroup main = new ActionGroup();
        main.add(createFileMenu(events));
        main.add(createSettingsMenu(events));
        main.add(createHelpMenu(events));
        main.addIf(Settings::isInternalMode, () -> {
            return createInternalMenu(events);
        });
        return main;
    }

    @NotNull
    public static ActionGroup createFileMenu(@NotNull AppContext events) {
        ActionGroup menu = new ActionGroup();
        menu.setVisibility(Visibility.POPUP);
        menu.setText2("File{F}");
        // Read once so the ExitAction supplier below captures this dispatcher rather than the
        // context.
        EventDispatcher serverEvents = events.getEventDispatcher();
        menu.add(new OpenAction(events.getMonitorComponent()));
        menu.add(new NewAction());
        menu.addDefaultSeparator();
        // The profiler group has no text or visibility set, unlike the popups, and sits between
        // separators in the File menu.
        menu.add(createProfilerMenu(events));
        menu.addDefaultSeparator();
        menu.add(new CloseTabAction());
        menu.add(new SelectNextTabAction());
        menu.add(new SelectPreviousTabAction());
        menu.addDefaultSeparator();
        // Exit appears here only where Environment reports no application menu; the same test
        // gates About in the Help menu.
        menu.addIf(() -> {
            return !Environment.getInstance().hasApplicationMenu();
        }, () -> {
            return new ExitAction(serverEvents);
        });
        return menu;
    }

    @NotNull
    public static ActionGroup createSettingsMenu(@NotNull AppContext events) {
        // The theme manager is shared by both theme actions and the settings store by the
        // exit-confirmation and help-bar actions.
        ThemeManager themes = events.getThemeManager();
        SettingsStore store = events.getSettingsStore();
        ActionGroup menu = new ActionGroup();
        menu.setVisibility(Visibility.POPUP);
        menu.setText2("Settings{S}");
        menu.add(new UsageStatisticsAction(events.getUsageStatistics()));
        menu.add(new ExitConfirmationAction(store));
        // This separator carries the label "Color Theme" ahead of the two theme actions, while the
        // other separators use addDefaultSeparator.
        menu.addSeparator("Color Theme");
        menu.add(new BrightThemeAction(themes));
        menu.add(new DarkThemeAction(themes));
        menu.addDefaultSeparator();
        menu.add(new ProxyAction(events.getAppComponent().getProxySettingsManager()));
        menu.addDefaultSeparator();
        menu.add(new HelpBarAction(store));
        return menu;
    }

    @NotNull
    public static ActionGroup createHelpMenu(@NotNull AppContext events) {
        ActionGroup menu = new ActionGroup();
        menu.setVisibility(Visibility.POPUP);
        menu.setText2("Help{H}");
        menu.add(new HelpAction());
        menu.add(new VisitWebsiteAction());
        menu.addDefaultSeparator();
        menu.add(new CheckForUpdatesAction(events.getUpdateChecker()));
        menu.addIf(() -> {
            return !Environment.getInstance().hasApplicationMenu();
        }, () -> {
            return new AboutAction2(events.getIcons());
        });
        return menu;
    }

    @NotNull
    public static ActionGroup createInternalMenu(@NotNull AppContext events) {
        ActionGroup menu = new ActionGroup();
        // Unlike the File, Settings and Help groups, this one gets no POPUP visibility.
        menu.setText2("Internal");
        menu.add(new HistoryRememberAction());
        menu.add(new HistoryBackAction());
        menu.addDefaultSeparator();
        menu.add(new MemoryUsageAction());
        menu.add(new DebugUiAction());
        menu.add(new OpenLogFolderAction(events.getNotificationManager()));
        menu.add(new InternalErrorAction());
        menu.addDefaultSeparator();
        menu.add(new ScreenshotHelperAction());
        menu.addDefaultSeparator();
        menu.add(new DbStatisticsAction());
        menu.add(new ShowMethodFlagsAction());
        return menu;
    }

    @NotNull
    public static ActionGroup createProfilerMenu(@NotNull AppContext events) {
        ActionGroup menu = new ActionGroup();
        // Export receives the icons, settings registry, event dispatcher and notifier from the
        // context; the two copy actions take no arguments.
        menu.add(new ExportViewAction(events.getIcons(), events.getSettingsRegistry(), events.getEventDispatcher(), events.getNotifier()));
        menu.add(new CopyTextAction());
        menu.add(new CopyColumnValueAction());
        return menu;
    }
}
