/*
 * Holds one display's pixel width and height, written by Gson under these keys.
 */
package com.alvero.statistics;

import com.google.gson.annotations.SerializedName;

final class DisplayResolution {
  @SerializedName("width")
  public final int width;

  @SerializedName("height")
  public final int height;

  DisplayResolution(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
