/*
 * Response whose only content is a yes/no answer under the JSON "result" key.
 */
package com.alvero.clr.rpc;

import com.google.gson.annotations.SerializedName;
import com.alvero.attach.AttachApi;

@SuppressWarnings("unused")
@AttachApi
public class BooleanResult extends Response {
  @SerializedName("result")
  public boolean result;
}
