/*
 * Defines the settings wizard step for adding a Bamboo server, which creates an ApiSource from the
 * address and credentials the user enters.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.settings.SettingsRegistry;
import com.alvero.util.ServerInfo;
import com.alvero.youmonitor.repository.source.ApiSource;
import com.alvero.youmonitor.repository.source.BasicAuth;
import com.alvero.youmonitor.repository.source.UrlSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard step for the address of a Bamboo server.
 */
final class BambooSettingsPage extends ServerSettingsPage {
  BambooSettingsPage(@NotNull SettingsRegistry settings) {
    // Passes the server name, a key and two sample address forms shown to the user.
    super(settings, "Bamboo", "bamboo-add-remote", "\"https://bamboo-server\" or \"build.server:8085/bamboo\"");
  }

  @NotNull
  @Override
  protected UrlSource createSource(@NotNull ServerInfo address, @Nullable BasicAuth auth) {
    // Credentials may be null when the server needs none.
    return new ApiSource(address, auth);
  }
}
