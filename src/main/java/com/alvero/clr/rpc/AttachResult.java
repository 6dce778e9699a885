/*
 * Response to an attach command, carrying a port number read from the JSON "port" property.
 */
package com.alvero.clr.rpc;

import com.google.gson.annotations.SerializedName;
import com.alvero.attach.AttachApi;

@SuppressWarnings("unused")
@AttachApi
public class AttachResult extends Response {
  @SerializedName("port")
  public int port;

  public int getPort() {
    return port;
  }
}
