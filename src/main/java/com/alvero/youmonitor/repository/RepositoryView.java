/*
 * Wraps one repository built from a PathSource, keeping a BuildCollector in step with the
 * repository's file changes and exposing the source's guid, display name and icon. The constructor
 * creates the repository and syncs it when it is a SyncRepository and autoSync is set, or loads it
 * otherwise. It then builds the collector and registers a ViewListener, so each later onChange is
 * forwarded to collector.update. Guid, name and icon are read through getRepository().getSource()
 * on every call. destroy disposes the repository, then, under this view's lock, detaches the
 * listener and disposes the lifecycle.
 */
package com.alvero.youmonitor.repository;

import com.alvero.statistics.UsageStatistics;
import com.alvero.util.StringUtils;
import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.repository.source.PathSource;
import com.alvero.youmonitor.trends.EventSource;
import com.alvero.youmonitor.trends.Lifecycle;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class RepositoryView {

    @NotNull
    private final Repository repository;

    @NotNull
    private final IconSet theme;

    @NotNull
    private final Repository.RepositoryObserver listener;

    @NotNull
    private final BuildCollector collector;
    @NotNull
    private final Lifecycle lifecycle;

    public RepositoryView(@NotNull final PathSource config, final boolean autoSync,
                          @NotNull final IconSet theme, @NotNull final EventSource eventSource) {
        if (config == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (theme == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (eventSource == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        // The repository type depends on the PathSource subclass: FileSource gives a Repository2,
        // DemoSource a RepositoryVfs and ServerConfigSource a SyncRepository.
        this.repository = config.createRepository();
        this.theme = theme;
        this.listener = new ViewListener();
        // The lifecycle receives this view before construction has finished; it is started only as
        // the last step, once the collector and listener exist.
        this.lifecycle = new Lifecycle(this, eventSource);

        // Only a SyncRepository can sync; a SyncRepository with autoSync false, and every other
        // repository type, take the load path instead.
        if (repository instanceof SyncRepository && autoSync) {
            ((SyncRepository) repository).sync();
        } else {
            repository.load();
        }
        // Built after the initial load or sync, so the collector starts from the repository's
        // current contents; the observer is added only afterwards because the listener calls
        // collector.update.
        collector = new BuildCollector(repository);
        repository.addObserver(listener);
        lifecycle.start();
    }

    @NotNull
    public String getGuid() {
        final String guid = this.getConfig().getGuid();
        if (guid == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return guid;
    }

    @NotNull
    public Lifecycle getLifecycle() {
        final Lifecycle result = this.lifecycle;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    /**
     * The repository is disposed before the lock is taken; only the listener removal and lifecycle
     * disposal run under synchronized(this).
     */
    public final void destroy() {
        repository.dispose();
        synchronized (this) {
            repository.removeObserver(listener);
            lifecycle.dispose();
        }
    }

    @NotNull
    public final Repository getRepository() {
        final Repository result = this.repository;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    public final List<? extends Session2> getBuilds() {
        final List<? extends Session2> result = collector.getBuilds();
        // Records the current build count as a running maximum, keyed by the value
        // StringUtils.toKey derives from this view's guid.
        UsageStatistics.getInstance().recordMaxValue("buildCount", StringUtils.toKey(getGuid()), result.size());
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    public final PathSource getConfig() {
        final PathSource config = this.getRepository().getSource();
        if (config == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return config;
    }

    @NotNull
    public final String getDisplayName() {
        final String displayName = this.getConfig().getDisplayName();
        if (displayName == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return displayName;
    }

    @NotNull
    public final Icon getIcon() {
        final Icon icon = this.getConfig().iconFor(theme);
        if (icon == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return icon;
    }

    /**
     * Bridges repository change notifications to the collector; all three lists must be non-null,
     * though any of them may be empty.
     */
    private final class ViewListener implements Repository.RepositoryObserver {

        @Override
        public void onChange(@NotNull final List<LogFile> added,
                             @NotNull final List<LogFile> removed,
                             @NotNull final List<LogFile> modified) {
            if (added == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            if (removed == null) {
                throw new IllegalArgumentException("Parameter 2 must not be null");
            }
            if (modified == null) {
                throw new IllegalArgumentException("Parameter 3 must not be null");
            }
            collector.update(added, removed, modified);
        }
    }
}
