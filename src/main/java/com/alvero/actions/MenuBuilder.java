/*
 * Builds the application's menus as ActionGroup trees through static factory methods that take the
 * session and pull managers, settings and registries from it to construct each action. mainMenu
 * stacks the File, View, Memory, Settings and Help popups plus an internal group gated on internal
 * mode. The context menus combine titled separator sections with shared builders such as
 * fileMenuItems, toolsMenuItems and whatIfMenu. Every call constructs new groups and actions, so
 * no instance is shared between two menus. Several builders assert that they run on the event
 * dispatch thread.
 */
package com.alvero.actions;

import com.alvero.component.ExitHandler;
import com.alvero.component.SessionComponent;
import com.alvero.ide.IdeAction;
import com.alvero.ide.IdeIntegrationAction;
import com.alvero.ide.OpenInIdeAction;
import com.alvero.ide.PluginInstallSteps;
import com.alvero.license.LicenseManager2;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.SettingsStore;
import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.SettingsController;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ui.actions.Visibility;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ui.theme.ThemeManager;
import com.alvero.util.Assertions;
import com.alvero.util.Environment;
import com.alvero.util.Settings;

import org.jetbrains.annotations.NotNull;

public final class MenuBuilder {
    /** Main menu (top-level function menu bar) */
    @NotNull
    public static ActionGroup mainMenu(@NotNull SessionComponent context) {
        // The thread check runs before any group is built, so a call from another thread fails
        // before partly constructing the bar; memoryMenu repeats the same check.
        Assertions.assertEventDispatchThread();
        ActionGroup m = new ActionGroup();
        // The order of these adds is the left-to-right order of the top-level menus.
        m.add(fileMenu(context));
        m.add(viewMenu(context));
        m.add(memoryMenu(context));
        m.add(settingsMenu(context));
        m.add(helpMenu(context));
        // The internal group is passed as a supplier alongside the Settings::isInternalMode
        // condition, so its actions are only constructed through that supplier rather than eagerly
        // here.
        m.addIf(Settings::isInternalMode, () -> internalMenu(context));
        return m;
    }

    @NotNull
    public static ActionGroup sidebarMenu(@NotNull SessionComponent app) {
        ActionGroup m = new ActionGroup();
        m.add(new IdeAction(app));
        m.add(new OpenInIdeAction(app));
        return m;
    }

    @NotNull
    public static ActionGroup fileMenu(@NotNull SessionComponent context) {
        ActionGroup m = new ActionGroup();
        // POPUP visibility plus a title makes this group show as a named submenu; the flat item
        // groups built further down set neither.
        m.setVisibility(Visibility.POPUP);
        m.setText2("File{F}");
        m.add(new CloseSessionAction());
        m.addDefaultSeparator();
        m.add(new OpenSnapshotAction(context));
        m.add(new RecentSnapshotsMenu(context));
        m.add(new ExtractPerformanceSnapshotAction(context));
        // The close action receives only the snapshot manager rather than the whole session.
        m.add(new CloseSnapshotAction(context.getSnapshotManager()));
        m.addDefaultSeparator();
        m.add(new CompareSnapshotAction(context));
        m.addDefaultSeparator();
        // Nests the same export and copy items that the context menus show under their File
        // separators.
        m.add(fileMenuItems(context));
        m.addDefaultSeparator();
        m.add(new CloseTabAction());
        m.add(new SelectNextTabAction());
        m.add(new SelectPreviousTabAction());
        m.addDefaultSeparator();
        // The Exit item is guarded by a check that excludes macOS.
        m.addIf(() -> !Environment.getInstance().isMac(), () -> new ExitAction(context.getSettingsController()));
        return m;
    }

    @NotNull
    public static ActionGroup toolsMenu(@NotNull SessionComponent context) {
        // Wraps the tools items in a titled popup and keeps the same event dispatch thread
        // requirement as mainMenu.
        Assertions.assertEventDispatchThread();
        ActionGroup g = new ActionGroup();
        g.setVisibility(Visibility.POPUP);
        g.setText2("Tools{T}");
        g.add(toolsMenuItems(context));
        return g;
    }

    @NotNull
    public static ActionGroup memoryMenu(@NotNull SessionComponent context) {
        Assertions.assertEventDispatchThread();
        SettingsController sc = context.getSettingsController();
        FilterManager fm = context.getFilterManager();
        ActionGroup m = new ActionGroup();
        m.setVisibility(Visibility.POPUP);
        m.setText2("Memory{M}");
        // Titled separators split the menu into Open, Find and View sections; addDefaultSeparator
        // adds an untitled divider inside a section.
        m.addSeparator("Open");
        m.add(new SelectedObjectsAction());
        m.add(new RetainedObjectsAction(context));
        m.add(new ExcludeRetainedAction(context));
        m.add(new ContainedObjectsAction(context.getSettingsRegistry()));
        m.addIf(() -> false, () -> new SelectedObjectsClassAction(context));
        m.addDefaultSeparator();
        m.addIf(() -> false, () -> new MethodMergedCalleesAction2());
        m.addIf(() -> false, () -> new MethodBackTracesAction2());
        m.addSeparator("Find");
        m.add(new InstancesByClassAction(context));
        m.addIf(() -> false, () -> new OpenClassesAction(context));
        m.add(new FindStringsByPatternAction(context));
        m.addIf(() -> false, () -> new FindObjectsByFieldValueAction(context));
        m.addIf(() -> false, () -> new FindObjectsByPersistentIdAction(context));
        m.addIf(() -> false, () -> new MethodByNameAction2(context.getIcons(), sc, fm));
        m.addDefaultSeparator();
        m.add(new FindPathsFromGcRootsAction(context));
        m.addIf(() -> false, () -> new FindPathsBetweenSetsAction(context));
        m.addSeparator("View");
        m.add(new QuickInfoAction(context));
        m.addIf(() -> false, () ->
            new PredefinedSetAction(context.getObjectSetRegistry(), context.getSettingsRegistry()));
        m.addIf(() -> false, () -> new GcRootsTab(context));
        return m;
    }

    @NotNull
    public static ActionGroup cpuMenu(@NotNull Icons iconProvider, @NotNull SettingsController sc, @NotNull FilterManager fm) {
        ActionGroup m = new ActionGroup();
        m.setVisibility(Visibility.POPUP);
        m.setText2("CPU{C}");
        m.addSeparator("View");
        m.add(new MethodMergedCalleesAction());
        m.add(new MethodBackTracesAction());
        m.add(new MethodByNameAction(iconProvider, sc, fm));
        m.addSeparator("What If");
        // The same what-if actions appear in compactMenu, each time as a freshly built group.
        m.add(whatIfMenu());
        return m;
    }

    @NotNull
    public static ActionGroup viewMenu(@NotNull SessionComponent context) {
        ActionGroup m = new ActionGroup();
        m.setVisibility(Visibility.POPUP);
        m.setText2("View{V}");
        m.add(new ShowToolbarAction(context));
        m.add(new ShowStatusBarAction(context));
        m.add(new ShowTabsAction(context));
        m.add(new ShowSidePanelAction(context));
        m.add(new ShowDetailsPanelAction(context));
        m.add(new ShowFiltersAction(context));
        m.add(new ShowColumnsAction(context));
        m.add(new ShowLegendAction(context));
        m.add(new ShowTimelineAction(context));
        return m;
    }

    @NotNull
    public static ActionGroup settingsMenu(@NotNull SessionComponent context) {
        // One ThemeManager instance is handed to both theme actions, and one SettingsStore for UI
        // state is shared by the exit-confirmation and help-bar actions.
        ThemeManager tm = context.getThemeManager();
        context.getSaveScheduler();
        context.getSettingsRegistry();
        SettingsStore uiState = context.getUiState();
        context.getFilterManager();
        ActionGroup m = new ActionGroup();
        m.setVisibility(Visibility.POPUP);
        m.setText2("Settings{S}");
        m.add(new UsageStatisticsAction(context.getUsageStatistics()));
        m.add(new ExitConfirmationAction(uiState));
        m.addSeparator("Color Theme");
        m.add(new BrightThemeAction(tm));
        m.add(new DarkThemeAction(tm));
        m.addDefaultSeparator();
        m.add(new ProxyAction(context.getProxySettingsManager()));
        m.addDefaultSeparator();
        m.add(new HelpBarAction(uiState));
        return m;
    }

    @NotNull
    public static ActionGroup helpMenu(@NotNull SessionComponent context) {
        Icons iconProvider = context.getIcons();
        LicenseManager2 lm = context.getCaptureFactory();
        NotificationManager bgExecutor = context.getNotificationManager();
        ExitHandler exitHandler = context.getExitHandler();
        ProxySettingsManager proxySettingsManager = context.getProxySettingsManager();
        ActionGroup m = new ActionGroup();
        m.setVisibility(Visibility.POPUP);
        m.setText2("Help{H}");
        m.add(new HelpAction());
        m.add(new VisitWebsiteAction());
        m.addDefaultSeparator();
        m.addIf(() -> false, () -> new CollectSupportInfoAction(context));
        m.addDefaultSeparator();
        m.add(new LicenseMenu(lm, exitHandler));
        m.add(new ActivateAction(lm, proxySettingsManager, bgExecutor, iconProvider));
        m.add(new CheckForUpdatesAction(context.getUpdateChecker()));
        // About is guarded the same way as Exit in the File menu, by a check that excludes macOS.
        m.addIf(() -> !Environment.getInstance().isMac(), () -> new AboutAction(context));
        return m;
    }

    @NotNull
    public static ActionGroup compactMenu(@NotNull SessionComponent app) {
        ActionGroup g = new ActionGroup();
        g.addSeparator("View");
        g.add(new MethodMergedCalleesAction());
        g.add(new MethodBackTracesAction());
        g.addSeparator("What If");
        g.add(whatIfMenu());
        g.addSeparator("File");
        g.add(fileMenuItems(app));
        g.addSeparator("Tools");
        g.add(toolsMenuItems(app));
        return g;
    }

    @NotNull
    public static ActionGroup fileMenuItems(@NotNull SessionComponent app) {
        ActionGroup g = new ActionGroup();
        g.add(new ExportViewAction(app.getIcons(), app.getSettingsRegistry(), app.getSettingsController(), app.getNotifier()));
        g.add(new CopyTextAction());
        g.add(new CopyColumnValueAction());
        g.add(new CopyStacktraceAction(app));
        return g;
    }

    @NotNull
    private static ActionGroup profileMenu(@NotNull SessionComponent context) {
        Assertions.assertEventDispatchThread();
        ActionGroup g = new ActionGroup();
        g.setVisibility(Visibility.POPUP);
        g.setText2("Profile{P}");
        g.add(new IdeIntegrationAction(context));
        g.add(new ProfilerToggleAction(context.getSettingsController()));
        return g;
    }

    @NotNull
    public static ActionGroup whatIfMenu() {
        ActionGroup g = new ActionGroup();
        g.add(new ExcludeMethodAction());
        g.add(new ExcludeSubtreeAction());
        g.add(new FocusMethodAction());
        g.add(new FocusSubtreeAction());
        return g;
    }

    @NotNull
    public static ActionGroup toolsMenuItems(@NotNull SessionComponent context) {
        return new PluginInstallSteps(context);
    }

    // Internal

    @NotNull
    public static ActionGroup internalMenu(@NotNull SessionComponent app) {
        // Unlike the top-level menus, this group gets a title but no POPUP visibility.
        ActionGroup intnl = new ActionGroup();
        intnl.setText2("Internal");
        NotificationManager bgExecutor = app.getNotificationManager();
        intnl.add(new SelectObjectByIndexAction(app));
        intnl.addDefaultSeparator();
        // Remember and Back work as a pair over the shared FocusStateStack: Back is enabled only
        // after Remember has saved a state.
        intnl.add(new HistoryRememberAction());
        intnl.add(new HistoryBackAction());
        intnl.addDefaultSeparator();
        intnl.add(new MemoryUsageAction());
        intnl.add(new DebugUiAction());
        intnl.add(new OpenLogFolderAction(bgExecutor));
        intnl.add(new InternalErrorAction());
        intnl.addDefaultSeparator();
        intnl.add(new SelfProfileAction(app));
        intnl.addDefaultSeparator();
        intnl.add(new ScreenshotHelperAction());
        intnl.addDefaultSeparator();
        intnl.add(new DbStatisticsAction());
        intnl.add(new ShowMethodFlagsAction());
        return intnl;
    }

    @NotNull
    public static ActionGroup selectionMenu(@NotNull SessionComponent app, @NotNull ExpandNodeAction.ExpandMode mode) {
        ActionGroup g = new ActionGroup();
        g.addSeparator("Open Selection");
        g.add(new SelectedObjectsAction());
        g.add(new RetainedObjectsAction(app));
        g.add(new ExcludeRetainedAction(app));
        g.add(new ContainedObjectsAction(app.getSettingsRegistry()));
        g.add(new SelectedObjectsClassAction(app));
        g.addSeparator("View");
        g.add(new QuickInfoAction(app));
        g.addSeparator("File");
        g.add(MenuBuilder.fileMenuItems(app));
        g.addSeparator("Tools");
        g.add(toolsMenuItems(app));
        return ExpandNodeAction.fillMenu(g, mode);
    }

    @NotNull
    public static ActionGroup openSelectionMenu(@NotNull SessionComponent app) {
        ActionGroup g = new ActionGroup();
        g.addSeparator("Open Selection");
        g.add(new SelectedObjectsAction());
        g.add(new RetainedObjectsAction(app));
        g.add(new ExcludeRetainedAction(app));
        g.add(new ContainedObjectsAction(app.getSettingsRegistry()));
        g.add(new SelectedObjectsClassAction(app));
        g.addDefaultSeparator();
        g.add(new MethodMergedCalleesAction2());
        g.add(new MethodBackTracesAction2());
        g.addSeparator("View");
        g.add(new QuickInfoAction(app));
        g.addSeparator("File");
        g.add(fileMenuItems(app));
        g.addSeparator("Tools");
        g.add(toolsMenuItems(app));
        return g;
    }

    @NotNull
    public static ActionGroup fileToolsMenu(@NotNull SessionComponent app) {
        ActionGroup g = new ActionGroup();
        g.addSeparator("File");
        g.add(fileMenuItems(app));
        g.addSeparator("Tools");
        g.add(toolsMenuItems(app));
        return g;
    }

    @NotNull
    public static ActionGroup fileOnlyMenu(@NotNull SessionComponent app) {
        ActionGroup g = new ActionGroup();
        g.addSeparator("File");
        g.add(fileMenuItems(app));
        return g;
    }

    private static ToolbarAction newTrackedAction(SettingsRegistry st, SessionComponent app) {
        return new ObjectSetsAction(st, app.getObjectSetRegistry());
    }

    private static boolean isAvailable() {
        return false;
    }

}
