/*
 * Finds other running UI instances by listing marker files that start with a prefix, reading a
 * port from the rest of each file name, and pinging a UiControlClient on that port. Each marker is
 * checked in its own background task; markers with an unparsable port or no answer are deleted,
 * and the returned future completes with the clients that answered.
 */
package com.alvero.ui3;

import com.alvero.util.FileUtils;
import com.alvero.util.MarkerFiles;
import com.alvero.util.StringUtils;
import com.alvero.util.concurrent.BackgroundTasks;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class InstanceFinder {
  public InstanceFinder(@NotNull String markerPrefix) {
    if (markerPrefix == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else {
      this.markerPrefix = markerPrefix;
    }
  }

  /**
   * Must match the prefix servers use when writing markers, because the port is read from the part
   * of the file name that follows it.
   */
  @NotNull
  private final String markerPrefix;

  // Pings every instance that left a marker file; markers of unreachable instances are deleted
  @NotNull
  public final CompletableFuture<List<UiControlClient>> discoverInstances() {
    ArrayList<Callable<UiControlClient>> tasks = new ArrayList<>();

    for (File file : MarkerFiles.find(markerPrefix)) {
      Log.info("Found marker; file=" + file);
      tasks.add((Callable<UiControlClient>) () -> {
        // For example, a marker named prefix + "51234" yields port 51234; a non-numeric tail gives
        // null and the marker is deleted.
        Integer port = StringUtils.tryParseInt(file.getName().substring(markerPrefix.length()));
        if (port == null) {
          Log.info("Cannot parse port; file=" + file);
          FileUtils.delete(file);
          return null;
        } else {
          UiControlClient result = new UiControlClient(port);
          // ping opens a fresh connection and returns false on any failure, so a marker left by a
          // process that is no longer listening lands in the delete branch.
          if (result.ping()) {
            return result;
          } else {
            Log.info("Delete stale marker; file=" + file);
            FileUtils.delete(file);
            return null;
          }
        }
      });
    }

    // Tasks for deleted markers return null, so the filter leaves only clients that answered the
    // ping.
    CompletableFuture<List<UiControlClient>> future = BackgroundTasks.runAll(tasks).thenApply((clients) -> {
      return clients.stream().filter(Objects::nonNull).collect(Collectors.toList());
    });
    if (future == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return future;
    }
  }
}
