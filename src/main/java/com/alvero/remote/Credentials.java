package com.alvero.remote;

import com.google.gson.annotations.SerializedName;
import com.alvero.util.PasswordCodec;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A user and password. The password is kept only in PasswordCodec-encoded form, as it is stored
 * with the settings.
 */
public final class Credentials implements AuthParams {
  @NotNull
  @SerializedName("user")
  private String user;
  @NotNull
  @SerializedName("password")
  private final String password;

  /**
   * The caller's array is zero-filled after encoding.
   */
  public Credentials(@NotNull String user, @NotNull byte[] password) {
    this.user = user;
    this.password = PasswordCodec.encode(password);
    Arrays.fill(password, (byte) 0);
  }

  /**
   * A new array on every call; the caller zero-fills it after use.
   */
  @NotNull
  public byte[] getPassword() {
    return PasswordCodec.decode(password);
  }

  @Override
  @NotNull
  public String getUser() {
    return user;
  }

  @Override
  public void setUser(@NotNull String user) {
    this.user = user;
  }

  @NotNull
  @Override
  public AuthParams copyParams() {
    return new Credentials(user, getPassword());
  }
}
