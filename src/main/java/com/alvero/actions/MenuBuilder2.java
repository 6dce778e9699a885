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

/**
 * Builds the main menu bar as nested ActionGroups. Each factory returns a new group wired to the
 * services of the given AppContext.
 */
public class MenuBuilder2 {
    @NotNull
    public static ActionGroup createMainMenu(@NotNull AppContext events) {
        ActionGroup main = new ActionGroup();
        main.add2(createFileMenu(events));
        main.add2(createSettingsMenu(events));
        main.add2(createHelpMenu(events));
        // The Internal menu is appended last, and only when Settings::isInternalMode holds. Its
        // group comes from a supplier instead of being built up front.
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
        EventDispatcher serverEvents = events.getServerEvents();
        menu.add2(new OpenAction(events.getDocumentManager()));
        menu.add2(new NewAction());
        menu.addDefaultSeparator();
        menu.add2(createProfilerMenu(events));
        menu.addDefaultSeparator();
        menu.add2(new CloseTabAction());
        menu.add2(new SelectNextTabAction());
        menu.add2(new SelectPreviousTabAction());
        menu.addDefaultSeparator();
        // Exit is left out when Environment reports an application menu. serverEvents is read
        // beforehand so the supplier only captures that value.
        menu.addIf(() -> {
            return !Environment.getInstance().hasApplicationMenu();
        }, () -> {
            return new ExitAction(serverEvents);
        });
        return menu;
    }

    @NotNull
    public static ActionGroup createSettingsMenu(@NotNull AppContext events) {
        ThemeManager themes = events.getThemeManager();
        SettingsStore store = events.getSettingsStore();
        ActionGroup menu = new ActionGroup();
        menu.setVisibility(Visibility.POPUP);
        menu.setText2("Settings{S}");
        menu.add2(new UsageStatisticsAction(events.getUsageStatistics()));
        menu.add2(new ExitConfirmationAction(store));
        menu.addSeparator("Color Theme");
        menu.add2(new BrightThemeAction(themes));
        menu.add2(new DarkThemeAction(themes));
        menu.addDefaultSeparator();
        menu.add2(new ProxyAction(events.getConnectionSettings().getSettingsStore()));
        menu.addDefaultSeparator();
        menu.add2(new HelpBarAction(store));
        return menu;
    }

    @NotNull
    public static ActionGroup createHelpMenu(@NotNull AppContext events) {
        ActionGroup menu = new ActionGroup();
        menu.setVisibility(Visibility.POPUP);
        menu.setText2("Help{H}");
        menu.add2(new HelpAction());
        menu.add2(new VisitWebsiteAction());
        menu.addDefaultSeparator();
        menu.add2(new CheckForUpdatesAction(events.getUpdateChecker()));
        // Like Exit in the File menu, About is added only when Environment reports no application
        // menu.
        menu.addIf(() -> {
            return !Environment.getInstance().hasApplicationMenu();
        }, () -> {
            return new AboutAction2(events.getEventLog());
        });
        return menu;
    }

    /**
     * Unlike the other top-level menus, this group gets no POPUP visibility.
     */
    @NotNull
    public static ActionGroup createInternalMenu(@NotNull AppContext events) {
        ActionGroup menu = new ActionGroup();
        menu.setText2("Internal");
        menu.add2(new HistoryRememberAction());
        menu.add2(new HistoryBackAction());
        menu.addDefaultSeparator();
        menu.add2(new MemoryUsageAction());
        menu.add2(new DebugUiAction());
        menu.add2(new OpenLogFolderAction(events.getLogDirectory()));
        menu.add2(new InternalErrorAction());
        menu.addDefaultSeparator();
        menu.add2(new ScreenshotHelperAction());
        menu.addDefaultSeparator();
        menu.add2(new DbStatisticsAction());
        menu.add2(new ShowMethodFlagsAction());
        return menu;
    }

    /**
     * An untitled group with no visibility set. The File menu embeds it between two separators.
     */
    @NotNull
    public static ActionGroup createProfilerMenu(@NotNull AppContext events) {
        ActionGroup menu = new ActionGroup();
        menu.add2(new ExportViewAction(events.getEventLog(), events.getConnectionManager(), events.getServerEvents(), events.getExportSettings()));
        menu.add2(new CopyTextAction());
        menu.add2(new CopyColumnValueAction());
        return menu;
    }
}
