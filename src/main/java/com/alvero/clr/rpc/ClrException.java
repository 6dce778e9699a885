/*
 * ProfilerException subtype whose only constructor takes a non-null message and passes it up
 * unchanged.
 */
package com.alvero.clr.rpc;

import com.alvero.util.ProfilerException;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class ClrException extends ProfilerException {

  public ClrException(@NotNull String message) {
    super(message);
  }
}
