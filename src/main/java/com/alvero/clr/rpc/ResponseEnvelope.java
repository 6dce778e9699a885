/*
 * Generic reply wrapper: the JSON "error" property carries a failure message and "result" carries
 * the typed payload, a Response subclass, and either may be null.
 */
package com.alvero.clr.rpc;

import com.google.gson.annotations.SerializedName;
import com.alvero.attach.AttachApi;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
@AttachApi
public class ResponseEnvelope<T extends Response> {
  @SerializedName("error")
  @Nullable
  public final String error;
  @SerializedName("result")
  @Nullable
  public final T result;

  public ResponseEnvelope(@Nullable String error, @Nullable T result) {
    this.error = error;
    this.result = result;
  }

}
