/*
 * Media type strings for Content-Type headers; HttpRequest labels its POST bodies with the JSON
 * one.
 */
package com.alvero.util.http;

import org.jetbrains.annotations.NotNull;

public enum MediaType {
  APPLICATION_JSON("application/json");

  @NotNull
  public final String type;

  MediaType(@NotNull String type) {
    this.type = type;
  }
}
