/*
 * Bundles the owner window, icons, settings and repository manager that pages of the repositories
 * area work with. The repository list it returns is a live view: each read goes to the manager,
 * and adding a repository promotes it instead of appending it.
 */
package com.alvero.youmonitor.core;

import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Icons;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.youmonitor.RepositoryManager;
import com.alvero.youmonitor.repository.source.PathSource;

import java.util.AbstractList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What the pages of the repositories area work with: the window they belong to, icons, settings
 * and the list of repositories.
 */
public final class RepositoryContext {
  @NotNull
  private final ConfigHolder<?> owner;
  @NotNull
  private final Icons icons;
  @NotNull
  private final SettingsRegistry settings;
  @NotNull
  private final RepositoryManager repositories;

  public RepositoryContext(@NotNull ConfigHolder<?> owner, @NotNull Icons icons, @NotNull SettingsRegistry settings,
                           @NotNull RepositoryManager repositories) {
    this.owner = owner;
    this.icons = icons;
    this.settings = settings;
    this.repositories = repositories;
  }

  @NotNull
  public ConfigHolder<?> getOwnerWindow() {
    return owner;
  }

  @NotNull
  public Icons getIcons() {
    return icons;
  }

  @NotNull
  public SettingsRegistry getSettings() {
    return settings;
  }

  /**
   * The known repositories; a repository added here goes first in the list.
   */
  @NotNull
  public List<PathSource> getRepositories() {
    // Each call builds a new view that holds no copy; get and size ask the manager every time, so
    // they see later changes.
    return new AbstractList<PathSource>() {
      @Override
      public PathSource get(int index) {
        return repositories.getRepositories().get(index);
      }

      @Override
      public int size() {
        return repositories.getRepositories().size();
      }

      // Only add(E) is overridden; set, remove and add at an index fall back to AbstractList and
      // throw UnsupportedOperationException.
      @Override
      public boolean add(PathSource source) {
        // Promotion puts the repository first, so it does not land at the end; true is returned in
        // every case.
        repositories.promoteRepository(source);
        return true;
      }
    };
  }
}
