/*
 * Defines the settings wizard step for adding a Jenkins server, which creates a LegacyApiSource
 * from the entered address and optional credentials.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.settings.SettingsRegistry;
import com.alvero.util.ServerInfo;
import com.alvero.youmonitor.repository.source.BasicAuth;
import com.alvero.youmonitor.repository.source.LegacyApiSource;
import com.alvero.youmonitor.repository.source.UrlSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard step for the address of a Jenkins server.
 */
final class JenkinsSettingsPage extends ServerSettingsPage {
  JenkinsSettingsPage(@NotNull SettingsRegistry settings) {
    // Passes the server name, a key and two sample address forms shown to the user.
    super(settings, "Jenkins", "jenkins-add-remote", "\"https://jenkins-server\" or \"build.server:8080/jenkins\"");
  }

  @NotNull
  @Override
  protected UrlSource createSource(@NotNull ServerInfo address, @Nullable BasicAuth auth) {
    // Unlike the Bamboo page, this builds a LegacyApiSource; credentials may be null.
    return new LegacyApiSource(address, auth);
  }
}
