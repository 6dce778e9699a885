package com.alvero.service.requests;

import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * The page where an evaluation license is requested.
 */
public final class EvaluationRequest extends ServiceRequest {
  public EvaluationRequest(@NotNull ServerInfo server, @NotNull String evalId, @NotNull String hostName, @NotNull String userName) {
    super(server, "/m/license/evaluate");
    put("eval_id", evalId);
    put("host_name", hostName);
    put("user", userName);
  }

  /**
   * A restricted evaluation is bound to this machine.
   */
  public void setRestricted(boolean restricted) {
    put("restricted", Boolean.toString(restricted));
  }
}
