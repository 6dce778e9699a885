/*
 * Owns the current proxy settings, loads them from a JSON file in the data directory and installs
 * them as the JVM-wide proxy selector and authenticator. The constructor first remembers the JVM
 * defaults, then loads and applies the file, then registers for saving and disposal. Each apply
 * installs new objects and tells the listeners, and dispose puts the remembered defaults back.
 */
package com.alvero.proxy;

import com.alvero.component.Disposable;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.Saveable;
import com.alvero.component.SaveScheduler;
import com.alvero.dialog.json.GsonHolder;
import com.alvero.util.Assertions;
import com.alvero.util.FileIO;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.net.Authenticator;
import java.net.ProxySelector;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProxySettingsManager implements Saveable, Disposable {

    @NotNull
    private final ArrayList<ProxySettingsListener> listeners = new ArrayList<>();
    @NotNull
    private final File dataDir;
    @NotNull
    private ProxySettings settings = new ProxySettings().withAutoDetect();
    @Nullable
    private final ProxySelector defaultProxySelector;
    @Nullable
    private final Authenticator defaultAuthenticator;

    public ProxySettingsManager(
        @NotNull File dataDir,
        @NotNull SaveScheduler saveScheduler,
        @NotNull DisposableRegistry disposableRegistry
    ) {
        this.dataDir = dataDir;
        // Captured before loadSettings, which installs this class's own selector and
        // authenticator; reading them afterwards would make dispose and the fallback point at
        // those instead.
        defaultProxySelector = ProxySelector.getDefault();
        defaultAuthenticator = Authenticator.getDefault();
        loadSettings();
        saveScheduler.addSaveable(this);
        disposableRegistry.register(this);
    }

    public void addListener(@NotNull ProxySettingsListener listener) {
        if (listeners.contains(listener)) {
            // A duplicate listener is reported through Assertions.fail().
            Assertions.fail();
        }
        listeners.add(listener);
    }

    public void removeListener(@NotNull ProxySettingsListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(@NotNull final ProxySettings settings) {
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        ProxySettingsListener[] listeners = this.listeners.toArray(new ProxySettingsListener[0]);
        for (ProxySettingsListener listener : listeners) {
            listener.proxySettingsChanged(settings);
        }
    }

    private void loadSettings() {
        try {
            String json = FileUtils.readText(settingsFile());
            ProxySettings newSettings = GsonHolder.compactGson.fromJson(json, ProxySettings.class);
            // A file that parses to null is skipped, and any error while reading or parsing is
            // logged, leaving the JVM defaults installed.
            if (newSettings != null) {
                applySettings(newSettings);
            }
        } catch (Throwable t) {
            Log.error(t);
        }
    }

    @Override
    public void save() {
        FileIO.writeText(settingsFile(), GsonHolder.compactGson.toJson(settings));
    }

    @Override
    public void dispose() {
        Authenticator.setDefault(defaultAuthenticator);
        ProxySelector.setDefault(defaultProxySelector);
    }

    @NotNull
    public ProxySettings getSettings() {
        return settings;
    }

    public void applySettings(@NotNull ProxySettings settings) {
        this.settings = settings;
        // A fresh selector each time, since a selector builds its strategy once and then keeps it;
        // the remembered JVM default serves as its fallback.
        ProxySelector.setDefault(new DelegatingProxySelector(settings, defaultProxySelector));
        Authenticator.setDefault(new ProxyAuthenticator(settings));
        notifyListeners(settings);
    }

    @NotNull
    private File settingsFile() {
        return new File(dataDir, "proxy-20200522.json");
    }
}
