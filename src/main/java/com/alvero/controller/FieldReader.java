package com.alvero.controller;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Target of a telemetry request (ProfilerController.readFieldsMasked): it tells how many rows of
 * each record category it holds, and reads the agent's reply.
 */
public interface FieldReader {
  int getField(int index);

  void readFields(@NotNull DataInputStream dis) throws IOException;
}
