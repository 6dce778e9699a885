/*
 * Callback run with the new settings each time the manager applies them.
 */
package com.alvero.proxy;

import org.jetbrains.annotations.NotNull;

public interface ProxySettingsListener {
    void proxySettingsChanged(@NotNull ProxySettings settings);
}
