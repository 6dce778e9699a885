/*
 * Empty base type that bounds the result type of ResponseEnvelope.
 */
package com.alvero.clr.rpc;

import com.alvero.attach.AttachApi;

@SuppressWarnings("unused")
@AttachApi
public class Response {

}
