package com.alvero.youmonitor.repository.source;

import com.alvero.util.ServerInfo;
import com.alvero.youmonitor.events.IconSet;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Source for a TeamCity server: the request paths follow the path of the address the user gave,
 * so "build.server:8111/teamcity" is asked at "/teamcity/v1/info".
 */
public class ServerSource extends UrlSource {

  public ServerSource(@NotNull final ServerInfo uri, @Nullable final BasicAuth auth) {
    super(uri, auth);
  }

  @NotNull
  @Override
  protected String resolvePath(@NotNull final String path) {
    return getBaseUri().getPath() + path;
  }

  @NotNull
  @Override
  public Icon iconFor(@NotNull IconSet theme) {
    return theme.serverIcon;
  }
}
