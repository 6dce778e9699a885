/*
 * Records EULA acceptance as a marker file in the app home directory and offers it as a Future: a
 * recorded acceptance completes it at once, otherwise the subclass's promptAcceptance receives the
 * future and decides how it completes.
 */
package com.alvero.eula;

import com.alvero.util.Logger2.Log;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public abstract class EulaAgreement {
  private final @NotNull File myAppHome;

  public EulaAgreement(@NotNull File appHome) {
    myAppHome = appHome;
  }

  public final boolean isAccepted() {
    return markerFile(myAppHome).exists();
  }

  /**
   * Creation failures are only logged, so isAccepted can still report false afterwards; passing
   * false deletes the marker.
   */
  public final void setAccepted(boolean accepted) {
    File markerFile = markerFile(myAppHome);
    if (accepted) {
      try {
        markerFile.createNewFile();
        if (!markerFile.exists()) {
          Log.warn("Cannot create EULA marker; file=" + markerFile);
        }
      } catch (IOException e) {
        Log.error("Cannot create EULA marker; file=" + markerFile, e);
      }
    } else {
      FileUtils.delete(markerFile);
    }
  }

  public final @NotNull Future<Boolean> acceptanceFuture() {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    if (isAccepted()) {
      future.complete(true);
    } else {
      // A future the subclass never completes leaves callers of get() waiting indefinitely.
      promptAcceptance(future);
    }
    return future;
  }

  protected abstract void promptAcceptance(@NotNull CompletableFuture<Boolean> future);

  public static @NotNull File markerFile(@NotNull File appHome) {
    return new File(appHome, ".agreement-accepted");
  }
}
