/*
 * Keeps an ordered list of repository sources and the RepositoryView sessions opened on them. The
 * list is read from repositories.json in baseDir when the manager is built, and written back there
 * by save. Gson picks each entry's subclass from its "_type" field. Starting or ending a session
 * moves its config to the front of the list, and listeners hear about promotions, removals and
 * session starts and ends. The manager registers itself with the save scheduler and the disposable
 * registry, so saving and disposal are driven from outside.
 */
package com.alvero.youmonitor;

import com.google.gson.Gson;
import com.alvero.util.Assertions;
import com.alvero.dialog.json.GsonHolder;
import com.alvero.util.json.PolymorphicAdapterFactory;
import com.alvero.util.FileIO;
import com.alvero.util.FileUtils;
import com.alvero.component.Saveable;
import com.alvero.component.SaveScheduler;
import com.alvero.component.Disposable;
import com.alvero.component.DisposableRegistry;
import com.alvero.youmonitor.repository.source.PathSource;
import com.alvero.youmonitor.repository.source.LegacyApiSource;
import com.alvero.youmonitor.repository.source.FileSource;
import com.alvero.youmonitor.repository.source.ServerConfigSource;
import com.alvero.youmonitor.repository.source.ServerSource;
import com.alvero.youmonitor.repository.source.ApiSource;
import com.alvero.youmonitor.repository.source.UrlSource;
import com.alvero.youmonitor.repository.RepositoryView;
import com.alvero.youmonitor.profiles.ProfileDb;
import com.alvero.youmonitor.events.IconSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RepositoryManager implements Saveable, Disposable {
	@NotNull
	private final ProfileDb context;
	@NotNull
	private final IconSet settings;
	@NotNull
	private final File baseDir;
	@NotNull
	private final ArrayList<RepositoryListener> listeners = new ArrayList<>();
	@NotNull
	private final ArrayList<RepositoryView> sessions = new ArrayList<>();
	@NotNull
	private final Gson gson;
	@NotNull
	private final ArrayList<PathSource> repositories = new ArrayList<>();

	public RepositoryManager(@NotNull ProfileDb context, @NotNull IconSet settings,
			@NotNull File baseDir, @NotNull SaveScheduler components, @NotNull DisposableRegistry disposables) {
		this.context = context;
		this.settings = settings;
		this.baseDir = baseDir;
		// Repository entries are tagged "remote" or "local", and server configs "bamboo",
		// "teamCity" or "jenkins". These tag strings are stored in the file, so renaming one stops
		// older files from loading.
		PolymorphicAdapterFactory<PathSource> repositoryAdapter = PolymorphicAdapterFactory.of(PathSource.class, "_type")
				.withSubtype(ServerConfigSource.class, "remote")
				.withSubtype(FileSource.class, "local");
		PolymorphicAdapterFactory<UrlSource> configAdapter = PolymorphicAdapterFactory.of(UrlSource.class, "_type")
				.withSubtype(ApiSource.class, "bamboo")
				.withSubtype(ServerSource.class, "teamCity")
				.withSubtype(LegacyApiSource.class, "jenkins");
		gson = GsonHolder.newBuilder()
				.registerTypeAdapterFactory(repositoryAdapter)
				.registerTypeAdapterFactory(configAdapter)
				.create();
		// Loading has to come after gson is built, since it parses with it.
		loadRepositories();
		components.addSaveable(this);
		disposables.register(this);
	}

	private @NotNull File repositoriesFile() {
		return new File(baseDir, "repositories.json");
	}

	private void loadRepositories() {
		String json = FileIO.readText(repositoriesFile());
		PathSource[] loaded = gson.fromJson(json, PathSource[].class);
		// Gson returns null for empty input, so a missing or blank file leaves the list empty.
		if (loaded == null) {
			return;
		}
		for (PathSource repo : loaded) {
			// Entries whose loadServerInfo returns false are dropped, so the next save removes
			// them from the file.
			if (repo.loadServerInfo()) {
				repositories.add(repo);
			}
		}
	}

	@Override
	public final void save() {
		// Writes the list in its current order, so the front-first order set by promotion survives
		// a restart.
		FileIO.writeText(repositoriesFile(), gson.toJson(repositories));
	}

	@Override
	public final void dispose() {
		// Copies the sessions to an array first, because endSession removes from sessions while
		// the loop runs.
		for (RepositoryView session : sessions.toArray(new RepositoryView[0])) {
			endSession(session);
		}
	}

	public @NotNull List<? extends PathSource> getRepositories() {
		// Returns the live internal list, so callers see later promotions and removals.
		return repositories;
	}

	public @NotNull List<? extends PathSource> getRepositoryList() {
		return getRepositories();
	}

	private void moveToFront(@NotNull PathSource repository) {
		PathSource existing = findRepository(repository);
		if (existing != null) {
			// Removes the first equal entry and inserts the argument object, so the stored
			// instance is replaced by the one passed in. Unlike promoteRepository, this sends no
			// notification and does nothing if no equal entry is present.
			repositories.remove(repository);
			repositories.add(0, repository);
		}
	}

	public void addListener(@NotNull RepositoryListener listener) {
		// Registering the same listener twice is treated as an assertion failure.
		if (listeners.contains(listener)) {
			Assertions.fail();
		}
		listeners.add(listener);
	}

	public void removeListener(@NotNull RepositoryListener listener) {
		listeners.remove(listener);
	}

	private void notifyPromoted(@NotNull PathSource repository) {
		for (RepositoryListener listener : listeners) {
			listener.onRepositoryPromoted(repository);
		}
	}

	private void notifyRemoved(@NotNull PathSource repository) {
		for (RepositoryListener listener : listeners) {
			listener.onRepositoryRemoved(repository);
		}
	}

	private void notifyStarted(@NotNull RepositoryView session) {
		for (RepositoryListener listener : listeners) {
			listener.onSessionStarted(session);
		}
	}

	private void notifyEnded(@NotNull RepositoryView session) {
		for (RepositoryListener listener : listeners) {
			listener.onSessionEnded(session);
		}
	}

	public final @NotNull RepositoryView startSession(@NotNull PathSource config, boolean clean) {
		RepositoryView session = new RepositoryView(config, clean, settings, context);
		moveToFront(config);
		synchronized (sessions) {
			sessions.add(session);
		}
		notifyStarted(session);
		return session;
	}

	public final void endSession(@NotNull RepositoryView session) {
		moveToFront(session.getConfig());
		// The session is destroyed before it is removed and before listeners are told, so
		// onSessionEnded receives an already destroyed session.
		session.destroy();
		synchronized (sessions) {
			sessions.remove(session);
		}
		notifyEnded(session);
	}

	public void promoteRepository(@NotNull PathSource repository) {
		// Adds the repository even if it was not in the list, and always notifies. For example,
		// promoting c in [a, b, c] gives [c, a, b], and promoting a new d then gives [d, c, a, b].
		repositories.remove(repository);
		repositories.add(0, repository);
		notifyPromoted(repository);
	}

	public void removeRepository(@NotNull PathSource repository) {
		PathSource existing = findRepository(repository);
		if (existing != null) {
			// Removes and reports the stored equal instance, not the argument.
			repositories.remove(existing);
			notifyRemoved(existing);
		}
	}

	public @Nullable PathSource findRepository(@NotNull PathSource repository) {
		// Scans from the end, so with duplicate equal entries the last one is returned.
		for (int i = repositories.size() - 1; i >= 0; i--) {
			PathSource other = repositories.get(i);
			if (repository.equals(other)) {
				return other;
			}
		}
		return null;
	}

	/**
	 * Every callback defaults to doing nothing, so implementers override only what they need.
	 */
	public interface RepositoryListener {
		default void onRepositoryPromoted(@NotNull PathSource self) {
		}

		default void onRepositoryRemoved(@NotNull PathSource self) {
		}

		default void onSessionStarted(@NotNull RepositoryView session) {
		}

		default void onSessionEnded(@NotNull RepositoryView session) {
		}
	}
}
