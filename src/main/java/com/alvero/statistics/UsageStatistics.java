/*
 * Collects usage data in one OutputFormat object: counters, maximum values, properties, events and
 * a Session per version name, which subclasses fill with times and features. The constructor
 * registers with the save scheduler and the disposer but does not call init. Subclasses call init
 * once their own fields are set. init loads the version-specific JSON file, records an OS, CPU and
 * memory event, and starts a single-thread loop that posts the data hourly while sending is
 * enabled. Static register methods fill a component-to-name map that subclasses read.
 */
package com.alvero.statistics;

import com.alvero.Natives;
import com.alvero.agent.Version;
import com.alvero.component.Disposable;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.Saveable;
import com.alvero.component.SaveScheduler;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.ComponentMap;
import com.alvero.ui.SiteUrls;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.Assertions;
import com.alvero.util.ClasspathHelper;
import com.alvero.util.FileIO;
import com.alvero.util.Settings;
import com.alvero.util.concurrent.WorkerThreadFactory;
import com.alvero.dialog.json.GsonHolder;
import com.alvero.util.Logger2.Log;
import com.alvero.util.http.HttpRequest;
import com.alvero.util.ServerInfo;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UsageStatistics implements Saveable, Disposable {
    @NotNull
    public static UsageStatistics getInstance() {
        UsageStatistics it = current;
        if (it == null) {
            Assertions.assertionFailed();
        }
        if (it == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return it;
    }

    public UsageStatistics(@NotNull File statsDirectory, @NotNull SaveScheduler saves, @NotNull DisposableRegistry disposer, @NotNull SettingsRegistry settingsRegistry) {
        if (statsDirectory == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (saves == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (disposer == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (settingsRegistry == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        this.data = new OutputFormat();
        // One worker thread, so the hourly sends and the sends queued by setEnabled run one after
        // another and never overlap.
        this.scheduler = new ScheduledThreadPoolExecutor(1, new WorkerThreadFactory());
        this.sendingPreference = new BooleanSetting(settingsRegistry, "send-statistics", false);
        // Taken from the empty data for now. loadData replaces data and fetches the session again.
        this.session = getOrCreateSession();
        this.statsDirectory = statsDirectory;
        saves.addSaveable(this);
        disposer.register(this);
    }

    @NotNull
    private File getStatisticsFile() {
        // The name contains Version.CURRENT.getMajorMinor(), so each major.minor release reads and
        // writes its own file and starts fresh after an upgrade.
        return new File(this.statsDirectory, "statistics-" + Version.CURRENT.getMajorMinor() + ".json");
    }

    protected void init() {
        loadData();
        // Stays -1 when the MXBean is missing or throws.
        int cpus = -1;
        try {
            OperatingSystemMXBean operatingSystem = ManagementFactory.getOperatingSystemMXBean();
            if (operatingSystem != null) {
                cpus = operatingSystem.getAvailableProcessors();
            }
        } catch (Throwable ignored) {
        }
        long memorySize = Natives.getSystemPhysicalMemorySize();
        // physical memory is reported in megabytes
        addEvent(new StatsEvent(ValueFormatter.orNa(Settings.OS_NAME.value()), ValueFormatter.orNa(Settings.OS_VERSION.value()), cpus, memorySize > 0 ? ((int) (memorySize / 1048576)) : -1));
        // The first send runs at once; each later one starts an hour after the previous one
        // finishes.
        this.scheduler.scheduleWithFixedDelay(this::sendStatistics, 0L, 1L, TimeUnit.HOURS);
        Log.info("Statistics loop has been started");
    }

    private void loadData() {
        // A missing or unreadable file or bad JSON is logged and leaves the current data in place.
        // Gson returns null for empty text, which becomes a fresh object.
        try {
            String json = FileIO.readText(getStatisticsFile());
            OutputFormat data = GsonHolder.compactGson.fromJson(json, OutputFormat.class);
            if (data == null) {
                data = new OutputFormat();
            }
            this.data = data;
        } catch (Throwable t) {
            Log.error(t);
        }
        // Needed even when loading fails: the old session belongs to the data map that may have
        // just been replaced, and later updates must go into the saved data.
        this.session = getOrCreateSession();
    }

    @Override // Saveable
    public void save() {
        // Writes the same pretty JSON that sendStatistics posts.
        FileIO.writeText(getStatisticsFile(), toJson());
    }

    @Override // Disposable
    public void dispose() {
        // shutdownNow interrupts a send in progress and drops the queued ones.
        this.scheduler.shutdownNow();
        Log.info("Statistics loop has been stopped");
    }

    @NotNull
    private String toJson() {
        String json = GsonHolder.prettyGson.toJson(this.data);
        if (json == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return json;
    }

    public final boolean isEnabled() {
        return this.sendingPreference.getValue();
    }

    /**
     * A send is queued on each call. When disabling, it returns at once, so nothing is posted.
     */
    public final void setEnabled(boolean enabled) {
        this.sendingPreference.setValue(enabled);
        this.scheduler.submit(this::sendStatistics);
    }

    private void sendStatistics() {
        // Nothing is sent while sending is disabled or when running from sources.
        if (!isEnabled() || ClasspathHelper.isRunningFromSources()) {
            return;
        }
        try {
            ServerInfo server = SiteUrls.resolveSiteLink("/m/uistat");
            // Serialised on the Swing thread, which is where the session maps are modified.
            String[] json = new String[1];
            // The worker blocks until the event dispatch thread has built the JSON. Any failure
            // here or in the request is swallowed, and the next hourly run tries again.
            SwingUtilities.invokeAndWait(() -> json[0] = toJson());
            new HttpRequest(server).withBody(json[0]).execute();
        } catch (Throwable ignored) {
        }
    }

    @NotNull
    public static <T extends JComponent> T registerComponentName(@NotNull T component, @NotNull String customName) {
        if (component == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (customName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        componentNames.put(component, customName);
        if (component == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return component;
    }

    @NotNull
    public static <T extends JComponent> T registerComponentClass(@NotNull T component, @NotNull Class<?> cls) {
        if (component == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (cls == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        T t = registerComponentName(component, cls.getName());
        if (t == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return t;
    }

    @NotNull
    public static <T extends JComponent> T registerComponent(@NotNull T component) {
        if (component == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        T t = registerComponentClass(component, component.getClass());
        if (t == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return t;
    }

    public final void incrementCounter(@NotNull String category, @NotNull String key) {
        if (category == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // The counters map goes category to key to count. The first call stores 1 and each later
        // call adds 1, so a third call gives 3.
        HashMap hashMap = this.data.counters.computeIfAbsent(category, k -> {
            return new HashMap();
        });
        Long prev = (Long) hashMap.get(key);
        if (prev == null) {
            hashMap.put(key, 1L);
        } else {
            hashMap.put(key, Long.valueOf(prev.longValue() + 1));
        }
    }

    public final void recordMaxValue(@NotNull String category, @NotNull String key, long value) {
        if (category == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Keeps the largest value seen: stored 5 and value 3 keep 5; value 8 stores 8. The first
        // value is stored as it is, even if negative.
        HashMap<String, Long> hashMap = this.data.counters.computeIfAbsent(category, k -> {
            return new HashMap();
        });
        Long prevValue = hashMap.get(key);
        if (prevValue == null) {
            hashMap.put(key, Long.valueOf(value));
        } else {
            hashMap.put(key, Long.valueOf(Math.max(prevValue.longValue(), value)));
        }
    }

    public final void setProperty(@NotNull String name, @Nullable String value) {
        if (name == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // A null value removes the property rather than storing null.
        HashMap hashMap = this.data.properties;
        if (value != null) {
            hashMap.put(name, value);
        } else {
            hashMap.remove(name);
        }
    }

    public final void recordFeature(@NotNull ToolbarAction feature) {
        if (feature == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Actions whose enabledFlag is false are not recorded. Otherwise the action's class name
        // is added to the current session's features.
        if (!feature.enabledFlag) {
            return;
        }
        markFeatureUsed(feature.getClass());
    }

    public final void addSessionEvent(@NotNull StatsEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.data.addSessionEvent(event);
    }

    public final void addEvent(@NotNull StatsEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.data.addEvent(event);
    }

    private void markFeatureUsed(@NotNull Class<? extends ToolbarAction> featureClass) {
        if (featureClass == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.session.addFeature(featureClass.getName());
    }

    @NotNull
    private Session getOrCreateSession() {
        Session it = this.data.sessions.computeIfAbsent(Version.getVersionName(), k -> {
            return new Session();
        });
        if (it == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return it;
    }

    @Nullable
    public static UsageStatistics current;

    /**
     * Static, so every instance and every registration share one name map.
     */
    @NotNull
    protected static final ComponentMap<String> componentNames = new ComponentMap<>();

    @NotNull
    private final File statsDirectory;

    @NotNull
    protected final BooleanSetting sendingPreference;

    @NotNull
    private final ScheduledThreadPoolExecutor scheduler;

    /**
     * Replaced as a whole by loadData, so code holding references into the old object must fetch
     * them again.
     */
    @NotNull
    protected OutputFormat data;

    /**
     * Points into data.sessions and must be refreshed whenever data is replaced.
     */
    @NotNull
    public Session session;
}
