/*
 * Response listing process information as a non-null array of ProcessInfo2 under "vmInfos"; the
 * constructor stores the caller's array as given.
 */
package com.alvero.clr.rpc;

import com.google.gson.annotations.SerializedName;
import com.alvero.attach.AttachApi;
import com.alvero.attach.ProcessInfo2;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
@AttachApi
public class VmInfosResponse extends Response {
  @SerializedName("vmInfos")
  @NotNull
  public ProcessInfo2[] vmInfos;

  public VmInfosResponse(@NotNull ProcessInfo2[] vmInfos) {
    this.vmInfos = vmInfos;
  }
}
