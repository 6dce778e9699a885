/*
 * Payload with no fields, for commands that take no arguments.
 */
package com.alvero.clr.rpc;

import com.alvero.attach.AttachApi;

@SuppressWarnings("unused")
@AttachApi
public class EmptyRequest {

}
