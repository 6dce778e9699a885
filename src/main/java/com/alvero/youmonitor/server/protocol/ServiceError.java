package com.alvero.youmonitor.server.protocol;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * The error part of an Envelope: a code from ErrorCode and its message.
 */
public final class ServiceError {
  @SerializedName("message")
  @NotNull
  public final String myMessage;

  @SerializedName("code")
  public final int code;

  public ServiceError(@NotNull String message, int code) {
    this.myMessage = message;
    this.code = code;
  }
}
