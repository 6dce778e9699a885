/*
 * Lists the repositories offered at a given UrlSource and passes PathSource values on to a
 * listener. loadRepositories runs the listing inside a ProgressTask and, only on success, records
 * both the source and the returned repositories in package-visible fields. publish hands a
 * PathSource to the listener supplied at construction.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.ui.ProgressTask;
import com.alvero.ui.SwingUtils;
import com.alvero.util.Holder;
import com.alvero.util.Checks;
import com.alvero.util.Logger2.Log;
import com.alvero.youmonitor.repository.source.UrlSource;
import com.alvero.youmonitor.repository.source.PathSource;
import com.alvero.youmonitor.server.RepositoryClient;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryConnector {

  @Nullable RepositoryType         sharedState;

  @Nullable UrlSource              repository;

  @Nullable RepositoryInfo[]       repositories;

  @NotNull private final Consumer<PathSource> listener;

  public RepositoryConnector(@NotNull Consumer<PathSource> listener) {

    if (listener == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    this.listener = listener;
  }

  /**
   * The listener is not called here; the call is queued through SwingUtils.invokeLater.
   */
  void publish(@NotNull PathSource repositoryId)
  {
    if (repositoryId == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    SwingUtils.invokeLater(() -> listener.accept(repositoryId));
  }

  @Nullable
  String loadRepositories(@NotNull UrlSource repository) {

    if (repository == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // The task body is a lambda, which cannot assign a local variable, so the fetched list is
    // passed out through this holder.
    final var result = new Holder<ArrayList<RepositoryInfo>>();
    var task = new ProgressTask("Connecting to Repository Sharing Service...", 1, monitor -> {
      monitor.setIndeterminate(true);

      RepositoryClient c = new RepositoryClient(repository, "");
      Log.info(c.toString());

      // A null payload goes to Checks.fail() before anything is put in the holder.
      ArrayList<RepositoryInfo> reps = c.listRepositories().payload;
      if (reps == null)
        Checks.fail();
      result.set(reps);
    });

    // -1 means the user cancelled the task, 1 that it failed and the user has been told why
    if (task.getExitCode() != 0)
      return "CANCELED_BY_USER";

    // This is reached only on a zero exit code. The fields are assigned only here, so after a
    // failure they keep their earlier values, and callers recognise success by the null return.
    repositories = result.get().toArray(new RepositoryInfo[0]);

    this.repository = repository;
    return null;
  }

}
