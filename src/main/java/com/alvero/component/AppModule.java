/*
 * Dagger module whose static @Provides methods tell the component how to build the application's
 * shared services, each marked @Singleton so the graph shares one instance of each. Dagger wires
 * them by parameter type: SessionComponent feeds the session-level objects, and SettingsController
 * feeds NotificationManager, which in turn feeds licensing, updates, statistics, snapshots and the
 * CLR agent. Three providers branch on StartupMode and swap in a non-interactive implementation
 * when it is HEADLESS. Two providers also publish their result to a static field, so those fields
 * are only filled once something first requests that binding.
 */
package com.alvero.component;

import com.alvero.clr.ClrAgent;
import com.alvero.eula.EulaAgreement;
import com.alvero.eula.PromptingEulaAgreement;
import com.alvero.eula.RejectingEulaAgreement;
import com.alvero.ide.IdeIntegration;
import com.alvero.license.LicenseActivator2;
import com.alvero.license.LicenseManager2;
import com.alvero.license.OfflineActivator;
import com.alvero.app.Notifier;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.SettingsRegistry;
import com.alvero.snapshot2.RemoteHostStore;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.statistics.DialogUsageStatistics;
import com.alvero.statistics.HeadlessUsageStatistics;
import com.alvero.statistics.UsageStatistics;
import com.alvero.settings.SettingsStore;
import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.ObjectSetRegistry;
import com.alvero.ui.SettingsController;
import com.alvero.ui.UpdateChecker;
import com.alvero.ui.app.ComponentRegistry;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.ui.scale.UiScale;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.ui.theme.ThemeManager;
import com.alvero.ui3.UiControlServer;

import dagger.Module;
import dagger.Provides;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Only static providers are declared, so Dagger can call them without ever creating an instance of
 * the module.
 */
@Module
public abstract class AppModule {
  @NotNull
  @Singleton
  @Provides
  public static NotificationManager provideNotificationManager(@NotNull SettingsController settingsController) {
    // Each provider that takes parameters starts with the same guard: a null argument throws
    // IllegalArgumentException naming its 1-based position, so Parameter 1 here means
    // settingsController.
    if (settingsController == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      // NotificationManager depends on SettingsController, so the first request for notifications
      // also builds SettingsController and, through its provider, fills ConfigHolder.instance.
      return new NotificationManager(settingsController);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static ComponentRegistry provideComponentRegistry() {
    // Has no inputs, so it can be built at any point in the graph without pulling in other
    // services.
    return new ComponentRegistry();
  }

  @NotNull
  @Singleton
  @Provides
  public static SettingsStore provideSettingsStore(@NotNull SettingsRegistry settingsRegistry) {
    if (settingsRegistry == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      // Built over the same SettingsRegistry instance that the licensing, update, statistics and
      // theme providers receive, so all of them share one registry.
      return new SettingsStore(settingsRegistry);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static EulaAgreement provideEulaAgreement(@NotNull StartupMode mode,
      @NotNull @Location(kind = Location.LocationKind.APP_HOME) File appHome, @NotNull Notifier notifier) {
    if (mode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (appHome == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (notifier == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else {
      // HEADLESS gets RejectingEulaAgreement, which is not given the Notifier; any other mode gets
      // PromptingEulaAgreement with it. Dagger resolves every parameter before this runs, so a
      // Notifier is built even in headless mode.
      return mode == StartupMode.HEADLESS ? new RejectingEulaAgreement(appHome) : new PromptingEulaAgreement(appHome, notifier);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static CommandLineArgs provideCommandLineArgs(@NotNull @Location(kind = Location.LocationKind.COMMAND_LINE_ARGS) String[] args) {
    if (args == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      // Wraps the raw String[] bound under the COMMAND_LINE_ARGS qualifier; IdeIntegration and
      // ClrAgent receive this one CommandLineArgs instance rather than the array.
      return new CommandLineArgs(args);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static FilterManager provideFilterManager(@NotNull ConfigStore configStore, @NotNull SaveScheduler saveScheduler) {
    if (configStore == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (saveScheduler == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else {
      // ConfigStore and SaveScheduler come from elsewhere in the graph; FilterManager and
      // ObjectSetRegistry are handed the same instances of both.
      return new FilterManager(configStore, saveScheduler);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static IdeIntegration provideIdeIntegration(@NotNull SessionComponent sessionComponent, @NotNull CommandLineArgs cmdArgs) {
    if (sessionComponent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (cmdArgs == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else {
      // The CommandLineArgs passed here is the singleton from provideCommandLineArgs, so it wraps
      // the same array ClrAgent sees.
      return new IdeIntegration(sessionComponent, cmdArgs);
    }
  }

  @Provides
  @NotNull
  @Singleton
  public static LicenseManager2 provideDocumentFactory(@NotNull StartupMode startupMode,
      @NotNull @Location(kind = Location.LocationKind.APP_HOME) File appHome, @NotNull SettingsController configManager,
      @NotNull NotificationManager notificationManager, @NotNull SettingsRegistry settingsRegistry, @NotNull DisposableRegistry disposableRegistry,
      @NotNull ProxySettingsManager proxySettingsManager, @NotNull Icons icons) {
    if (startupMode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (appHome == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (configManager == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else if (notificationManager == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    } else if (settingsRegistry == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    } else if (disposableRegistry == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    } else if (proxySettingsManager == null) {
      throw new IllegalArgumentException("Parameter 7 must not be null");
    } else if (icons == null) {
      throw new IllegalArgumentException("Parameter 8 must not be null");
    } else {
      // In HEADLESS mode OfflineActivator gets only appHome and disposableRegistry. The other six
      // inputs are still resolved before this method runs, so SettingsController,
      // NotificationManager and the rest are built even without a UI. Any other mode gets
      // LicenseActivator2 with all of them. SnapshotManager receives whichever activator is chosen
      // here as its LicenseManager2.
      return startupMode == StartupMode.HEADLESS
          ? new OfflineActivator(appHome, disposableRegistry)
          : new LicenseActivator2(appHome, configManager, notificationManager, settingsRegistry, disposableRegistry, proxySettingsManager, icons);
    }
  }

  /**
   * Besides returning it, this publishes the instance to the static ConfigHolder.instance. Code
   * reading that field sees null until something in the graph first requests SettingsController.
   * The null check below can't trigger after a constructor call.
   */
  @NotNull
  @Singleton
  @Provides
  public static SettingsController provideSettingsController(@NotNull SessionComponent sessionComponent) {
    if (sessionComponent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      SettingsController config = new SettingsController(sessionComponent);
      // The field is set only after construction finishes, so code that runs inside
      // SettingsController's constructor still sees the earlier value of ConfigHolder.instance.
      ConfigHolder.instance = config;
      if (config == null) {
        throw new IllegalStateException("Method must not return null");
      } else {
        return config;
      }
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static RemoteHostStore provideRemoteHostStore(@NotNull @Location(kind = Location.LocationKind.CONFIG_DIR) File configDir, @NotNull SaveScheduler saveScheduler) {
    if (configDir == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (saveScheduler == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else {
      // Receives the CONFIG_DIR File, the same directory passed to UsageStatistics, plus the
      // shared SaveScheduler.
      return new RemoteHostStore(configDir, saveScheduler);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static SessionManager provideSessionManager(@NotNull SessionComponent sessionComponent) {
    if (sessionComponent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      // SessionManager, SnapshotCatalog, ExitHandler, UiControlServer, IdeIntegration and
      // SettingsController are all built from the same SessionComponent.
      return new SessionManager(sessionComponent);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static SnapshotCatalog provideSnapshotCatalog(@NotNull SessionComponent sessionComponent) {
    if (sessionComponent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      return new SnapshotCatalog(sessionComponent);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static ObjectSetRegistry provideObjectSetRegistry(@NotNull ConfigStore configStore, @NotNull SaveScheduler saveScheduler, @NotNull Notifier notifier) {
    if (configStore == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (saveScheduler == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (notifier == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else {
      // Unlike FilterManager, which gets the same ConfigStore and SaveScheduler, it also receives
      // the Notifier.
      return new ObjectSetRegistry(configStore, saveScheduler, notifier);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static ExitHandler provideExitHandler(@NotNull SessionComponent sessionComponent) {
    if (sessionComponent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      // The binding type is ExitHandler but the instance is DefaultExitHandler; UpdateChecker and
      // ClrAgent are both handed this one instance.
      return new DefaultExitHandler(sessionComponent);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static UiControlServer provideUiControlServer(@NotNull SessionComponent sessionComponent) {
    if (sessionComponent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      // Constructing UiControlServer opens its loopback socket, writes its marker file and
      // registers destroy with the parent DisposableRegistry, so the first request for this
      // binding starts listening for other instances.
      return new UiControlServer(sessionComponent);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static UpdateChecker provideUpdateChecker(@NotNull ExitHandler exitHandler, @NotNull SettingsRegistry settingsRegistry,
      @NotNull NotificationManager notificationManager, @NotNull ProxySettingsManager proxySettingsManager) {
    if (exitHandler == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (settingsRegistry == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (notificationManager == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else if (proxySettingsManager == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    } else {
      // Because it needs ExitHandler, requesting UpdateChecker also builds DefaultExitHandler if
      // nothing has yet.
      return new UpdateChecker(exitHandler, settingsRegistry, notificationManager, proxySettingsManager);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static UsageStatistics provideUsageStatistics(@NotNull StartupMode startupMode, @NotNull NotificationManager notificationManager,
      @NotNull SettingsRegistry settingsRegistry, @NotNull ProxySettingsManager proxySettingsManager, @NotNull @Location(kind = Location.LocationKind.CONFIG_DIR) File configDir,
      @NotNull SaveScheduler saveScheduler, @NotNull DisposableRegistry disposableRegistry) {
    if (startupMode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (notificationManager == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (settingsRegistry == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else if (proxySettingsManager == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    } else if (configDir == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    } else if (saveScheduler == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    } else if (disposableRegistry == null) {
      throw new IllegalArgumentException("Parameter 7 must not be null");
    } else {
      // HEADLESS gets HeadlessUsageStatistics without NotificationManager or ProxySettingsManager;
      // other modes get DialogUsageStatistics with both. The two share configDir, saveScheduler,
      // disposableRegistry and settingsRegistry.
      UsageStatistics statistics = startupMode == StartupMode.HEADLESS
          ? new HeadlessUsageStatistics(configDir, saveScheduler, disposableRegistry, settingsRegistry)
          : new DialogUsageStatistics(configDir, saveScheduler, disposableRegistry, notificationManager, settingsRegistry, proxySettingsManager);
      // Published to the static UsageStatistics.current before returning, so that field stays null
      // until this binding is first resolved and then holds the mode-specific implementation.
      UsageStatistics.current = statistics;
      if (statistics == null) {
        throw new IllegalStateException("Method must not return null");
      } else {
        return statistics;
      }
    }
  }

  /**
   * Takes the ComponentRegistry singleton, so the theme and anyone else injecting ComponentRegistry share
   * one registry.
   */
  @NotNull
  @Singleton
  @Provides
  public static ThemeManager provideThemeManager(@NotNull UiScale uiScale, @NotNull Icons icons,
      @NotNull SettingsRegistry settingsRegistry, @NotNull ComponentRegistry statsRegistry) {
    if (uiScale == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (icons == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (settingsRegistry == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else if (statsRegistry == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    } else {
      return new ThemeManager(uiScale, icons, settingsRegistry, statsRegistry);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static SnapshotManager provideSnapshotManager(@NotNull FilterManager filterManager, @NotNull SnapshotCatalog snapshotCatalog,
      @NotNull LicenseManager2 licenseManager, @NotNull NotificationManager notificationManager,
      @NotNull ConfigStore configStore, @NotNull SaveScheduler saveScheduler, @NotNull DisposableRegistry disposableRegistry) {
    if (filterManager == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (snapshotCatalog == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (licenseManager == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else if (notificationManager == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    } else if (configStore == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    } else if (saveScheduler == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    } else if (disposableRegistry == null) {
      throw new IllegalArgumentException("Parameter 7 must not be null");
    } else {
      // Takes the most singletons of any provider here, including LicenseManager2, so requesting
      // SnapshotManager also triggers the startup-mode choice made in provideDocumentFactory.
      return new SnapshotManager(filterManager, snapshotCatalog, licenseManager, notificationManager, configStore, saveScheduler, disposableRegistry);
    }
  }

  @NotNull
  @Singleton
  @Provides
  public static ClrAgent provideClrAgent(@NotNull SettingsRegistry settingsRegistry, @NotNull ExitHandler exitHandler,
      @NotNull DisposableRegistry disposableRegistry, @NotNull CommandLineArgs cmdArgs, @NotNull NotificationManager notificationManager) {
    if (settingsRegistry == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (exitHandler == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (disposableRegistry == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else if (cmdArgs == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    } else if (notificationManager == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    } else {
      // ExitHandler, CommandLineArgs and NotificationManager are the singletons shared with the
      // rest of the graph; the DisposableRegistry is the same one the licensing and statistics
      // providers receive.
      return new ClrAgent(settingsRegistry, exitHandler, disposableRegistry, cmdArgs, notificationManager);
    }
  }
}
