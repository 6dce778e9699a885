package com.alvero.snapshot2;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sequential big-endian reader of snapshot data: fixed-size values, length-prefixed strings and
 * skips, with the count of bytes consumed so far.
 */
public interface DataReader {
  int readInt();

  long readLong();

  int readLength();

  @NotNull
  String readString();

  @Nullable
  String readNullableString();

  void skip(long bytes) throws IOException;

  long getPosition();
}
