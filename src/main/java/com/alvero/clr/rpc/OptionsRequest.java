/*
 * Payload holding one non-null options string, serialized under "options", for commands such as
 * enabling IIS or global profiling.
 */
package com.alvero.clr.rpc;

import com.google.gson.annotations.SerializedName;
import com.alvero.attach.AttachApi;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
@AttachApi
public class OptionsRequest {
  @SerializedName("options")
  @NotNull
  private final String options;

  public OptionsRequest(@NotNull String options) {
    this.options = options;
  }
}
