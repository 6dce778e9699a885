/*
 * Gson-serialized payload for the attachToVm command: the target process id under "pid" and an
 * options string under "options", both fixed at construction.
 */
package com.alvero.clr.rpc;

import com.google.gson.annotations.SerializedName;
import com.alvero.attach.AttachApi;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
@AttachApi
public class AttachRequest {
  @SerializedName("pid")
  private final int pid;
  @SerializedName("options")
  @NotNull
  private final String options;

  public AttachRequest(int pid, @NotNull String options) {
    this.pid = pid;
    this.options = options;
  }
}
