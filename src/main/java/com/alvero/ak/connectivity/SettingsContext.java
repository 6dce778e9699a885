package com.alvero.ak.connectivity;

import com.alvero.serverconfig.ServerIntegration;
import com.alvero.serverconfig.ServerType;

import org.jetbrains.annotations.Nullable;

/**
 * State shared by the steps of ConnectivityPage: the server type picked on the first step and the
 * integration chosen for it on the second, which the later steps fill with options.
 */
public final class SettingsContext {
  @Nullable
  ServerType serverType;

  @Nullable
  ServerIntegration integration;
}
