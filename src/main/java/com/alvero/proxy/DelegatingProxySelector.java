/*
 * Chooses proxies for outgoing connections from the user's proxy settings and serves as the JVM's
 * ProxySelector. A lookup sends localhost and nested lookups on the same thread direct. It then
 * routes http and https URIs to one strategy built lazily from the settings, and all other schemes
 * to the fallback selector. The strategies return direct, one fixed proxy, a PAC script's answer,
 * or what a multi-source proxy search found. The strategy is built once per selector, so new
 * settings need a new instance.
 */
package com.alvero.proxy;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import com.github.markusbernhardt.proxy.util.Logger;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DelegatingProxySelector extends ProxySelector {

    @NotNull
    private final static List<Proxy> NO_PROXY_LIST = Collections.singletonList(Proxy.NO_PROXY);

    static {
        // Runs once when the class loads. It routes the proxy-search library's logging to the app
        // log at info level, drops TRACE and DEBUG messages and fills placeholders with
        // MessageFormat.
        Logger.setBackend((logger, level, msg, params) -> {
            if (level == Logger.LogLevel.TRACE || level == Logger.LogLevel.DEBUG) return;
            Log.info(MessageFormat.format(msg, params));
        });
    }

    interface ProxyStrategy {

        List<Proxy> select(@NotNull URI uri);
    }

    private final static class NoProxyStrategy implements ProxyStrategy {

        @NotNull
        @Override
        public List<Proxy> select(@NotNull URI uri) {
            return NO_PROXY_LIST;
        }
    }

    private final static class FixedProxyStrategy implements ProxyStrategy {

        @NotNull
        private final List<Proxy> proxies;

        public FixedProxyStrategy(@NotNull ProxyServer proxyServer) {
            // The SOCKS or HTTP type comes from the saved flag; the one-element list is built once
            // and returned for every URI.
            InetSocketAddress socketAddress = new InetSocketAddress(proxyServer.getHost(), proxyServer.getPort());
            Proxy proxy = new Proxy(proxyServer.isSocks() ? Proxy.Type.SOCKS : Proxy.Type.HTTP, socketAddress);
            proxies = Collections.singletonList(proxy);
        }

        @NotNull
        @Override
        public List<Proxy> select(@NotNull URI uri) {
            return proxies;
        }
    }

    private static final class PacProxyStrategy implements ProxyStrategy {

        @NotNull
        private final PacProxySelector pacProxySelector;

        public PacProxyStrategy(@NotNull PacConfig pacConfig) {
            pacProxySelector = new PacProxySelector(new UrlPacScriptSource(pacConfig.getUrl()));
        }

        @NotNull
        @Override
        public List<Proxy> select(@NotNull URI uri) {
            return pacProxySelector.select(uri);
        }
    }

    /**
     * Non-static so it can reach the outer fallbackSelector. The search runs once, in the
     * constructor, over Java properties, browser, OS default, environment variables and Firefox,
     * in the order they are added.
     */
    private final class DetectProxyStrategy implements ProxyStrategy {

        @Nullable
        private final ProxySelector searchedSelector;

        public DetectProxyStrategy() {
            ProxySearch proxySearch = new ProxySearch();
            proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
            proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);
            proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
            proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR);
            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
            searchedSelector = proxySearch.getProxySelector();
        }

        @NotNull
        @Override
        public List<Proxy> select(@NotNull URI uri) {
            List<Proxy> result;
            // When the search found nothing, the fallback captured by the manager is used, and a
            // direct connection if that is null too.
            if (searchedSelector != null) {
                result = searchedSelector.select(uri);
            } else if (fallbackSelector != null) {
                result = fallbackSelector.select(uri);
            } else {
                result = NO_PROXY_LIST;
            }
            return result;
        }
    }

    @NotNull
    private final ProxySettings settings;
    @Nullable
    private final ProxySelector fallbackSelector;
    /**
     * Null until the first http or https lookup; volatile so the double-checked creation in
     * getStrategy hands the fully built object to other threads.
     */
    @Nullable
    private volatile ProxyStrategy strategy;
    @NotNull
    private final ThreadLocal<Boolean> resolving = new ThreadLocal<>();

    public DelegatingProxySelector(@NotNull ProxySettings settings, @Nullable ProxySelector fallbackSelector) {
        this.settings = settings;
        this.fallbackSelector = fallbackSelector;
    }

    @NotNull
    @Override
    public List<Proxy> select(@NotNull URI uri) {
        // Local addresses never go through a proxy, whatever the settings.
        if (isLocalHost(StringUtils.normalizeHost(uri.getHost()))) {
            return NO_PROXY_LIST;
        } else if (Boolean.TRUE.equals(resolving.get())) {
            // Re-entrant call while resolving (e.g. PAC download) goes direct
            return NO_PROXY_LIST;
        } else {
            try {
                resolving.set(Boolean.TRUE);
                return selectWithStrategy(uri);
            } catch (StackOverflowError ignored) {
                Log.warn("Too large PAC file");
                return NO_PROXY_LIST;
            } finally {
                // Reset in finally so an exception does not leave the thread marked and every
                // later lookup on it going direct.
                resolving.set(Boolean.FALSE);
            }
        }
    }

    @NotNull
    private List<Proxy> selectWithStrategy(@NotNull URI uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return getStrategy().select(uri);
        } else {
            return fallbackSelector != null ? fallbackSelector.select(uri) : NO_PROXY_LIST;
        }
    }

    @NotNull
    private ProxyStrategy getStrategy() {
        // Double-checked locking: the unsynchronized read is the fast path, and the second check
        // inside the lock stops two threads from both building a strategy.
        if (strategy == null) {
            synchronized (this) {
                if (strategy == null) {
                    strategy = createStrategy();
                }
            }
        }
        return strategy;
    }

    @NotNull
    private ProxyStrategy createStrategy() {
        ProxyStrategy strategy;
        // Reads the type once; the chosen strategy then stays for the selector's lifetime.
        switch (settings.getType()) {
            case NO_PROXY:
                strategy = new NoProxyStrategy();
                break;
            case MANUAL_PROXY:
                strategy = new FixedProxyStrategy(settings.getManual());
                break;
            case PAC_PROXY:
                strategy = new PacProxyStrategy(settings.getPac());
                break;
            case DETECT_PROXY:
                strategy = new DetectProxyStrategy();
                break;
            default:
                throw new IllegalStateException("Unexpected type: " + settings.getType());
        }
        return strategy;
    }

    private boolean isLocalHost(@NotNull String host) {
        return host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("::1");
    }

    @Override
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
        // Only logs the failure with its cause; the strategy and later choices are not changed.
        Log.error(new Exception("Failed to connect to " + uri + " using proxy " + socketAddress, e));
    }
}
