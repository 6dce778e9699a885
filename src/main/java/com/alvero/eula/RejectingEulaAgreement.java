/*
 * Agreement that never prompts: a recorded acceptance still completes the future, but without one
 * acceptanceFuture throws this RuntimeException to its caller.
 */
package com.alvero.eula;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public final class RejectingEulaAgreement extends EulaAgreement {
  public RejectingEulaAgreement(@NotNull File appHome) {
    super(appHome);
  }

  @Override
  protected void promptAcceptance(@NotNull CompletableFuture<Boolean> resultFuture) {
    throw new RuntimeException("EULA is not accepted. Please start profiler UI, read and accept EULA.");
  }
}
