/*
 * Gathers the repositories area's five icons once, at construction, into final fields. The demo
 * icon is reused from the shared Icons object; the other four are read through the IconLoader from
 * fixed resource paths.
 */
package com.alvero.youmonitor.events;

import com.alvero.ui.Icons;
import com.alvero.ui.icons.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The icons of the repositories area: one per kind of repository source.
 */
public final class IconSet {
  @NotNull
  public final Icon demoIcon;
  @NotNull
  public final Icon fileIcon;
  @NotNull
  public final Icon apiIcon;
  @NotNull
  public final Icon legacyApiIcon;
  @NotNull
  public final Icon serverIcon;

  public IconSet(@NotNull IconLoader loader, @NotNull Icons icons) {
    // Taken as is from Icons, not loaded again.
    demoIcon = icons.demoIcon;
    fileIcon = loader.getIcon("/icons/youmonitor/local_repository.png");
    apiIcon = loader.getIcon("/icons/youmonitor/bamboo.png");
    legacyApiIcon = loader.getIcon("/icons/youmonitor/jenkins.png");
    serverIcon = loader.getIcon("/icons/youmonitor/teamcity.png");
  }
}
