/*
 * Builds the application object graph from one ConfigModule and hands out the session and monitor
 * subcomponents that depend on it. The constructor fills the parent's provider fields in
 * dependency order. Most of them are wrapped in DoubleCheck, so each component instance creates
 * that object once and returns it on every later get. Each subcomponent build creates a new
 * inner-class instance with its own memoized providers. Bindings a subcomponent takes from the
 * parent are read through the outer instance's fields, so those objects are shared by every
 * subcomponent of one AppComponent2. Subcomponent builders can only be obtained from a finished
 * instance, so the parent's providers are always assigned before any subcomponent reads them.
 */
package com.alvero.component;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.clr.ClrAgent;
import com.alvero.eula.EulaAgreement;
import com.alvero.eula.PromptingEulaAgreement;
import com.alvero.eula.PromptingEulaAgreementFactory;
import com.alvero.ide.IdeIntegration;
import com.alvero.license.LicenseManager2;
import com.alvero.settings.SettingsStore;
import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.snapshot2.RemoteHostStore;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.ObjectSetRegistry;
import com.alvero.ui.SettingsController;
import com.alvero.ui.UpdateChecker;
import com.alvero.ui.app.ComponentRegistry;
import com.alvero.ui.icons.IconLoader;
import com.alvero.ui.theme.ThemeManager;
import com.alvero.ui3.UiControlServer;
import com.alvero.youmonitor.RepositoryManager;
import com.alvero.youmonitor.di.MonitorBackgroundExecutorFactory;
import com.alvero.youmonitor.di.MonitorEventDispatcherFactory;
import com.alvero.youmonitor.di.MonitorExitNotifierFactory;
import com.alvero.youmonitor.di.MonitorFileWatcherFactory;
import com.alvero.youmonitor.di.MonitorLifecycleFactory;
import com.alvero.youmonitor.di.MonitorPreferencesFactory;
import com.alvero.youmonitor.di.MonitorReaderFactory;
import com.alvero.youmonitor.di.MonitorSession;
import com.alvero.youmonitor.di.MonitorSessionFactory;
import com.alvero.youmonitor.di.MonitorSessionReporterFactory;
import com.alvero.youmonitor.di.MonitorStateFactory;
import com.alvero.youmonitor.di.MonitorThreadFactoryFactory;
import com.alvero.youmonitor.di.MonitorUiStateFactory;
import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.model.EventDispatcher;
import com.alvero.youmonitor.profiles.ProfileDb;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Dagger component wiring the application-wide providers and creating the session and monitor subcomponents.
 */
public final class AppComponent2 implements AppComponent {
    /**
     * Supplies the application home from the module. It is not wrapped in DoubleCheck, and only
     * the subcomponents' EULA and capture bindings read it.
     */
    private Provider<File> tempDir;
    /**
     * One registry per component. The settings, statistics, snapshot and CLR bindings all receive
     * this same instance.
     */
    private Provider<DisposableRegistry> disposables;
    /**
     * Memoized UiScale built from runMode. The session and monitor theme bindings share it.
     */
    private Provider<com.alvero.ui.scale.UiScale> cacheStore;
    /**
     * The config directory from the module. It feeds the ConfigStore, the settings manager and the
     * dump and reader bindings.
     */
    private Provider<File> dataDir;
    private Provider<SaveScheduler> config;
    /**
     * Memoized ProxySettingsManager built from dataDir, config and disposables.
     */
    private Provider<com.alvero.proxy.ProxySettingsManager> settings;
    private Provider<StartupMode> runMode;
    private Provider<com.alvero.app.Notifier> appService;
    /**
     * Memoized IconLoader built from the Notifier. The Icons binding in eventLog depends on it.
     */
    private Provider<IconLoader> taskRunner;
    private Provider<ConfigStore> fileStore;
    private Provider<Icons> eventLog;
    /**
     * Memoized SettingsRegistry. It is the parent binding that both subcomponents use most often.
     */
    private Provider<com.alvero.settings.SettingsRegistry> connectionManager;
    /**
     * The raw launch arguments from the module. Only the session's CommandLineArgs binding reads
     * them.
     */
    private Provider<String[]> launchArgs;
    /**
     * Kept so getAppHome, getConfigDir and getMode can read the module directly instead of going
     * through the providers.
     */
    private final ConfigModule appModule;

    /**
     * Reached only from Builder.build, which has already refused to build without a module.
     */
    private AppComponent2(ConfigModule configModule) {
        this.appModule = configModule;
        initProviders(configModule);
    }

    public static AppComponent.ComponentBuilder builder() {
        return new Builder();
    }

    /**
     * Order matters here. Each factory is handed the current value of the provider fields it
     * needs, so an input assigned later would be captured as null. For example, runMode comes
     * before cacheStore, and dataDir, config and disposables come before settings.
     */
    private void initProviders(ConfigModule configModule) {
        this.disposables = DoubleCheck.provider(SessionStateFactory.create());
        this.runMode = ModeFactory.create(configModule);
        this.cacheStore = DoubleCheck.provider(LicenseFactory.create(this.runMode));
        this.dataDir = ConfigDirFactory.create(configModule);
        // ConfigFactory calls ServiceModule on every get. DoubleCheck turns this into one
        // SaveScheduler per component.
        this.config = DoubleCheck.provider(ConfigFactory.getInstance());
        this.settings = DoubleCheck.provider(SettingsStoreFactory.create(this.dataDir, this.config, this.disposables));
        // Same pattern as config: ServiceFactory would create a Notifier on each get, and the
        // DoubleCheck wrapper keeps only the first.
        this.appService = DoubleCheck.provider(ServiceFactory.getInstance());
        // Forms a chain: appService feeds taskRunner, which feeds eventLog, so these three lines
        // must stay in this order.
        this.taskRunner = DoubleCheck.provider(LoaderFactory.create(this.appService));
        this.eventLog = DoubleCheck.provider(ChannelFactory.create(this.taskRunner));
        // StoreFactory2 reads dataDir when first asked. The ConfigStore is then rooted at the
        // module's config directory.
        this.fileStore = DoubleCheck.provider(StoreFactory2.create(this.dataDir));
        // The SettingsRegistry is built from the ConfigStore and SaveScheduler, so fileStore and
        // config must already be set.
        this.connectionManager = DoubleCheck.provider(StoreFactory.create(this.fileStore, this.config));
        // These two are assigned last because no parent-level binding uses them. Only subcomponent
        // bindings read them, after construction.
        this.launchArgs = CommandLineArgsFactory.create(configModule);
        this.tempDir = AppHomeFactory.create(configModule);
    }

    @Override // com.alvero.component.AppComponent
    public File getAppHome() {
        // Goes straight to the module rather than through tempDir. Both paths use AppHomeFactory,
        // so they give the same source.
        return AppHomeFactory.provideAppHomeFrom(this.appModule);
    }

    @Override // com.alvero.component.AppComponent
    public File getConfigDir() {
        return ConfigDirFactory.provideConfigDirFrom(this.appModule);
    }

    @Override // com.alvero.component.AppComponent
    public DisposableRegistry getDisposableRegistry() {
        return this.disposables.get();
    }

    @Override // com.alvero.component.AppComponent
    public com.alvero.ui.scale.UiScale getUiScale() {
        return this.cacheStore.get();
    }

    @Override // com.alvero.component.AppComponent
    public com.alvero.proxy.ProxySettingsManager getProxySettingsManager() {
        return this.settings.get();
    }

    @Override // com.alvero.component.AppComponent
    public Icons getIcons() {
        return this.eventLog.get();
    }

    @Override // com.alvero.component.AppComponent
    public IconLoader getIconLoader() {
        return this.taskRunner.get();
    }

    @Override // com.alvero.component.AppComponent
    public StartupMode getMode() {
        // Reads the mode from the module directly. The runMode provider is not memoized either, so
        // neither path caches the value.
        return ModeFactory.provideModeFrom(this.appModule);
    }

    @Override // com.alvero.component.AppComponent
    public com.alvero.settings.SettingsRegistry getSettingsRegistry() {
        return this.connectionManager.get();
    }

    @Override // com.alvero.component.AppComponent
    public SaveScheduler getSaveScheduler() {
        return this.config.get();
    }

    @Override // com.alvero.component.AppComponent
    public ConfigStore getConfigStore() {
        return this.fileStore.get();
    }

    /**
     * Each call returns a new builder, and each build creates a separate session graph. Objects
     * held by the parent stay shared between those graphs.
     */
    @Override // com.alvero.component.AppComponent
    public SessionComponent.Builder getBuilderHandle() {
        return new SubcomponentBuilder();
    }

    /**
     * Like getBuilderHandle, each monitor graph built from here has its own monitor-level objects
     * and shares the parent's.
     */
    @Override // com.alvero.component.AppComponent
    public com.alvero.youmonitor.di.MonitorComponent.Builder getMonitorComponentBuilder() {
        return new MonitorSubcomponentBuilder();
    }

    /**
     * Collects the one required ConfigModule. setModule and setAppModule perform the same
     * assignment.
     */
    private static final class Builder implements AppComponent.ComponentBuilder {
        private ConfigModule appModule;

        private Builder() {
        }

        public Builder setAppModule(ConfigModule appModule) {
            // A null module is rejected at this call instead of surfacing later in build.
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        @Override // com.alvero.component.AppComponent.ComponentBuilder
        public AppComponent.ComponentBuilder setModule(ConfigModule appModule) {
            return setAppModule(appModule);
        }

        @Override // com.alvero.component.AppComponent.ComponentBuilder
        public AppComponent build() {
            // Fails if no module was ever set, so an AppComponent2 is never created without one.
            Preconditions.checkBuilderRequirement(this.appModule, ConfigModule.class);
            return new AppComponent2(this.appModule);
        }
    }

    private final class MonitorSubcomponentBuilder implements com.alvero.youmonitor.di.MonitorComponent.Builder {
        private MonitorSubcomponentBuilder() {
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent.Builder
        public com.alvero.youmonitor.di.MonitorComponent build() {
            return new MonitorSubcomponent();
        }
    }

    private final class SubcomponentBuilder implements SessionComponent.Builder {
        private SubcomponentBuilder() {
        }

        @Override // com.alvero.component.SessionComponent.Builder
        public SessionComponent build() {
            return new SessionSubcomponent();
        }
    }

    /**
     * The session-level graph. Its own providers are memoized per instance, and every input from
     * the application level is read through AppComponent2.this.
     */
    private final class SessionSubcomponent implements SessionComponent {
        private Provider<ComponentRegistry> fileWatcher;
        private Provider<UiControlServer> sessionCache;
        private Provider<SessionComponent> selfComponent;
        private Provider<SettingsStore> uiState;
        private Provider<NotificationManager> backgroundExecutor;
        private Provider<SettingsController> stateStore;
        private Provider<CommandLineArgs> argsParser;
        private Provider<EulaAgreement> profileStore;
        private Provider<FilterManager> reporter;
        private Provider<IdeIntegration> snapshotReader;
        private Provider<LicenseManager2> captureFactory;
        private Provider<RemoteHostStore> dumpWriter;
        private Provider<SnapshotCatalog> logger;
        private Provider<ObjectSetRegistry> errorReporter;
        private Provider<SessionManager> sessionTracker;
        private Provider<UsageStatistics> threadFactory;
        private Provider<ExitHandler> notifier;
        private Provider<SnapshotManager> dispatcher;
        private Provider<ThemeManager> preferences;
        private Provider<UpdateChecker> lifecycle;
        private Provider<ClrAgent> clrMonitor;

        private SessionSubcomponent() {
            initBindings();
        }

        /**
         * The order follows dependencies. selfComponent must exist before the factories that take
         * the component, and stateStore before backgroundExecutor and captureFactory.
         * backgroundExecutor comes before the statistics, snapshot, lifecycle and CLR bindings,
         * and notifier before lifecycle and clrMonitor.
         */
        private void initBindings() {
            // This session's own ComponentRegistry. The theme binding below receives it.
            this.fileWatcher = DoubleCheck.provider(FileWatcherFactory.getInstance());
            // Wraps this subcomponent while it is still initializing. Factories below hold a
            // provider of it rather than the finished object.
            this.selfComponent = InstanceFactory.create(this);
            this.sessionCache = DoubleCheck.provider(TransferModeFactory.create(this.selfComponent));
            // Built from the parent's SettingsRegistry, so the session's SettingsStore draws on
            // application-wide settings.
            this.uiState = DoubleCheck.provider(UiStateFactory.create(AppComponent2.this.connectionManager));
            this.stateStore = DoubleCheck.provider(SettingsControllerFactory.create(this.selfComponent));
            // The session's NotificationManager comes from its SettingsController, so stateStore
            // must be assigned first.
            this.backgroundExecutor = DoubleCheck.provider(BackgroundExecutorFactory.create(this.stateStore));
            // Wraps the parent's raw launch arguments in one memoized CommandLineArgs shared by
            // the IDE integration and CLR bindings.
            this.argsParser = DoubleCheck.provider(ArgsParserFactory.create(AppComponent2.this.launchArgs));
            // The session's EulaAgreement is built from the startup mode, the application home and
            // the shared Notifier.
            this.profileStore = DoubleCheck.provider(EulaAgreementFactory.create(AppComponent2.this.runMode, AppComponent2.this.tempDir, AppComponent2.this.appService));
            this.reporter = DoubleCheck.provider(ReporterFactory.create(AppComponent2.this.fileStore, AppComponent2.this.config));
            this.snapshotReader = DoubleCheck.provider(SnapshotReaderFactory.create(this.selfComponent, this.argsParser));
            // The widest binding in this graph. It combines two session providers (stateStore,
            // backgroundExecutor) with six parent ones.
            this.captureFactory = DoubleCheck.provider(CaptureFactoryFactory.create(AppComponent2.this.runMode, AppComponent2.this.tempDir, this.stateStore, this.backgroundExecutor, AppComponent2.this.connectionManager, AppComponent2.this.disposables, AppComponent2.this.settings, AppComponent2.this.eventLog));
            this.dumpWriter = DoubleCheck.provider(DumpWriterFactory.create(AppComponent2.this.dataDir, AppComponent2.this.config));
            this.logger = DoubleCheck.provider(SessionLoggerFactory.create(this.selfComponent));
            this.errorReporter = DoubleCheck.provider(ErrorReporterFactory.create(AppComponent2.this.fileStore, AppComponent2.this.config, AppComponent2.this.appService));
            this.sessionTracker = DoubleCheck.provider(SessionTrackerFactory.create(this.selfComponent));
            this.threadFactory = DoubleCheck.provider(ProfilerThreadFactoryFactory.create(AppComponent2.this.runMode, this.backgroundExecutor, AppComponent2.this.connectionManager, AppComponent2.this.settings, AppComponent2.this.dataDir, AppComponent2.this.config, AppComponent2.this.disposables));
            this.notifier = DoubleCheck.provider(ExitNotifierFactory.create(this.selfComponent));
            // SnapshotManager depends on the reporter, logger and captureFactory bindings above,
            // so all three must be assigned before this line.
            this.dispatcher = DoubleCheck.provider(DispatcherFactory.create(this.reporter, this.logger, this.captureFactory, this.backgroundExecutor, AppComponent2.this.fileStore, AppComponent2.this.config, AppComponent2.this.disposables));
            // UiPreferencesFactory combines the parent's UiScale, Icons and SettingsRegistry with
            // this session's ComponentRegistry.
            this.preferences = DoubleCheck.provider(UiPreferencesFactory.create(AppComponent2.this.cacheStore, AppComponent2.this.eventLog, AppComponent2.this.connectionManager, this.fileWatcher));
            this.lifecycle = DoubleCheck.provider(LifecycleFactory.create(this.notifier, AppComponent2.this.connectionManager, this.backgroundExecutor, AppComponent2.this.settings));
            this.clrMonitor = DoubleCheck.provider(ClrMonitorFactory.create(AppComponent2.this.connectionManager, this.notifier, AppComponent2.this.disposables, this.argsParser, this.backgroundExecutor));
        }

        /**
         * Returns the enclosing component, so session code reaches the same parent instance that
         * built it.
         */
        @Override // com.alvero.component.SessionComponent
        public AppComponent getParent() {
            return AppComponent2.this;
        }

        @Override // com.alvero.component.SessionComponent
        public ComponentRegistry getComponentRegistry() {
            return this.fileWatcher.get();
        }

        @Override // com.alvero.component.SessionComponent
        public UiControlServer getUiControlServer() {
            return this.sessionCache.get();
        }

        @Override // com.alvero.component.SessionComponent
        public SettingsStore getUiState() {
            return this.uiState.get();
        }

        @Override // com.alvero.component.SessionComponent
        public NotificationManager getNotificationManager() {
            return this.backgroundExecutor.get();
        }

        @Override // com.alvero.component.SessionComponent
        public SettingsController getSettingsController() {
            return this.stateStore.get();
        }

        @Override // com.alvero.component.SessionComponent
        public CommandLineArgs getArgsParser() {
            return this.argsParser.get();
        }

        @Override // com.alvero.component.SessionComponent
        public EulaAgreement getEulaAgreement() {
            return this.profileStore.get();
        }

        @Override // com.alvero.component.SessionComponent
        public FilterManager getFilterManager() {
            return this.reporter.get();
        }

        @Override // com.alvero.component.SessionComponent
        public IdeIntegration getIdeIntegration() {
            return this.snapshotReader.get();
        }

        @Override // com.alvero.component.SessionComponent
        public LicenseManager2 getCaptureFactory() {
            return this.captureFactory.get();
        }

        @Override // com.alvero.component.SessionComponent
        public RemoteHostStore getRemoteHostStore() {
            return this.dumpWriter.get();
        }

        @Override // com.alvero.component.SessionComponent
        public com.alvero.app.Notifier getNotifier() {
            // Not a session binding. It returns the parent's memoized Notifier, so every
            // subcomponent sees the same one.
            return AppComponent2.this.appService.get();
        }

        @Override // com.alvero.component.SessionComponent
        public SnapshotCatalog getSnapshotCatalog() {
            return this.logger.get();
        }

        @Override // com.alvero.component.SessionComponent
        public ObjectSetRegistry getObjectSetRegistry() {
            return this.errorReporter.get();
        }

        @Override // com.alvero.component.SessionComponent
        public SessionManager getSessionManager() {
            return this.sessionTracker.get();
        }

        @Override // com.alvero.component.SessionComponent
        public UsageStatistics getUsageStatistics() {
            return this.threadFactory.get();
        }

        @Override // com.alvero.component.SessionComponent
        public ExitHandler getExitHandler() {
            return this.notifier.get();
        }

        @Override // com.alvero.component.SessionComponent
        public SnapshotManager getSnapshotManager() {
            return this.dispatcher.get();
        }

        @Override // com.alvero.component.SessionComponent
        public ThemeManager getThemeManager() {
            return this.preferences.get();
        }

        @Override // com.alvero.component.SessionComponent
        public UpdateChecker getUpdateChecker() {
            return this.lifecycle.get();
        }

        @Override // com.alvero.component.SessionComponent
        public ClrAgent getClrMonitor() {
            return this.clrMonitor.get();
        }

        @Override // com.alvero.component.SessionComponent
        public com.alvero.proxy.ProxySettingsManager getProxySettingsManager() {
            // This and the following accessors pass through to the parent's providers and return
            // application-wide instances.
            return AppComponent2.this.settings.get();
        }

        @Override // com.alvero.component.SessionComponent
        public Icons getIcons() {
            return AppComponent2.this.eventLog.get();
        }

        @Override // com.alvero.component.SessionComponent
        public IconLoader getIconLoader() {
            return AppComponent2.this.taskRunner.get();
        }

        @Override // com.alvero.component.SessionComponent
        public com.alvero.settings.SettingsRegistry getSettingsRegistry() {
            return AppComponent2.this.connectionManager.get();
        }

        @Override // com.alvero.component.SessionComponent
        public SaveScheduler getSaveScheduler() {
            return AppComponent2.this.config.get();
        }
    }

    /**
     * A separate graph for the monitor side. It reuses parent providers like the session graph
     * does, but keeps its own bindings, so even where a type matches a session's, the two hold
     * different instances.
     */
    private final class MonitorSubcomponent implements com.alvero.youmonitor.di.MonitorComponent {
        private Provider<ComponentRegistry> fileWatcher;
        private Provider<SettingsStore> uiState;
        private Provider<com.alvero.youmonitor.di.MonitorComponent> selfMonitor;
        private Provider<EventDispatcher> eventDispatcher;
        private Provider<NotificationManager> backgroundExecutor;
        private Provider<PromptingEulaAgreement> profileFactory;
        private Provider<EulaAgreement> profileStore;
        private Provider<IconSet> monitorState;
        private Provider<UsageStatistics> threadFactory;
        private Provider<MonitorSession> monitorSession;
        private Provider<ExitHandler> notifier;
        private Provider<ThemeManager> preferences;
        private Provider<UpdateChecker> lifecycle;
        private Provider<ProfileDb> monitorReader;
        private Provider<RepositoryManager> sessionReporter;

        private MonitorSubcomponent() {
            initBindings();
        }

        /**
         * The order follows dependencies. selfMonitor precedes the dispatcher, session and exit
         * notifier factories, eventDispatcher precedes backgroundExecutor, and monitorReader and
         * monitorState precede sessionReporter.
         */
        private void initBindings() {
            this.fileWatcher = DoubleCheck.provider(MonitorFileWatcherFactory.getInstance());
            this.uiState = DoubleCheck.provider(MonitorUiStateFactory.create(AppComponent2.this.connectionManager));
            // Same self-wrapping as the session graph. Factories get a provider of this monitor
            // component.
            this.selfMonitor = InstanceFactory.create(this);
            this.eventDispatcher = DoubleCheck.provider(MonitorEventDispatcherFactory.create(this.selfMonitor));
            // Unlike the session graph, the NotificationManager here is built from the event
            // dispatcher, not from a SettingsController.
            this.backgroundExecutor = DoubleCheck.provider(MonitorBackgroundExecutorFactory.create(this.eventDispatcher));
            // Not memoized itself. Only the profileStore wrapper below is read by this component.
            this.profileFactory = PromptingEulaAgreementFactory.create(AppComponent2.this.tempDir, AppComponent2.this.appService);
            // The raw Provider cast lets the PromptingEulaAgreement provider fill the
            // EulaAgreement binding. DoubleCheck then keeps one agreement per monitor
            // subcomponent.
            this.profileStore = DoubleCheck.provider((Provider) this.profileFactory);
            // The IconSet is built from the parent's IconLoader and Icons.
            this.monitorState = DoubleCheck.provider(MonitorStateFactory.create(AppComponent2.this.taskRunner, AppComponent2.this.eventLog));
            // Takes the same parent inputs as the session's statistics binding except the startup
            // mode, and uses the monitor's NotificationManager.
            this.threadFactory = DoubleCheck.provider(MonitorThreadFactoryFactory.create(this.backgroundExecutor, AppComponent2.this.connectionManager, AppComponent2.this.settings, AppComponent2.this.dataDir, AppComponent2.this.config, AppComponent2.this.disposables));
            this.monitorSession = DoubleCheck.provider(MonitorSessionFactory.create(this.selfMonitor));
            this.notifier = DoubleCheck.provider(MonitorExitNotifierFactory.create(this.selfMonitor));
            this.preferences = DoubleCheck.provider(MonitorPreferencesFactory.create(AppComponent2.this.cacheStore, AppComponent2.this.eventLog, AppComponent2.this.connectionManager, this.fileWatcher));
            this.lifecycle = DoubleCheck.provider(MonitorLifecycleFactory.create(this.notifier, AppComponent2.this.connectionManager, this.backgroundExecutor, AppComponent2.this.settings));
            this.monitorReader = DoubleCheck.provider(MonitorReaderFactory.create(AppComponent2.this.dataDir, AppComponent2.this.config));
            // RepositoryManager needs both monitorReader and monitorState from this graph plus the
            // parent's directory, scheduler and disposables.
            this.sessionReporter = DoubleCheck.provider(MonitorSessionReporterFactory.create(this.monitorReader, this.monitorState, AppComponent2.this.dataDir, AppComponent2.this.config, AppComponent2.this.disposables));
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public AppComponent getParent() {
            return AppComponent2.this;
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public ComponentRegistry getComponentRegistry() {
            return this.fileWatcher.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public SettingsStore getUiState() {
            return this.uiState.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public NotificationManager getNotificationManager() {
            return this.backgroundExecutor.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public EventDispatcher getEventDispatcher() {
            return this.eventDispatcher.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public EulaAgreement getEulaAgreement() {
            return this.profileStore.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public Icons getIcons() {
            return AppComponent2.this.eventLog.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public IconSet getIconSet() {
            return this.monitorState.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public IconLoader getIconLoader() {
            return AppComponent2.this.taskRunner.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public com.alvero.settings.SettingsRegistry getSettingsRegistry() {
            return AppComponent2.this.connectionManager.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public SaveScheduler getSaveScheduler() {
            return AppComponent2.this.config.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public com.alvero.app.Notifier getNotifier() {
            return AppComponent2.this.appService.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public UsageStatistics getUsageStatistics() {
            return this.threadFactory.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public ExitHandler getExitHandler() {
            return this.notifier.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public ThemeManager getThemeManager() {
            return this.preferences.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public UpdateChecker getUpdateChecker() {
            return this.lifecycle.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public MonitorSession getMonitorSession() {
            return this.monitorSession.get();
        }

        @Override // com.alvero.youmonitor.di.MonitorComponent
        public RepositoryManager getRepositoryManager() {
            return this.sessionReporter.get();
        }
    }
}
