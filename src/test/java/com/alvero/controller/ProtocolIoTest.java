/*
 * Checks the wire format helpers of ProtocolIo by writing values into a byte buffer and reading
 * them back. Covered are the round trip of request markers, strings, nullable strings, booleans,
 * longs, counts and raw bytes; chunked data ending at -1; refusal of negative or oversized
 * lengths; packet types, including an error packet whose text becomes the exception message; and
 * matching a command reply code.
 */
package com.alvero.controller;

import com.alvero.util.ProfilerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtocolIoTest {
  /**
   * JUnit makes a new instance for each test, so each test starts with an empty buffer.
   */
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final DataOutputStream out = new DataOutputStream(bytes);

  private DataInputStream input() {
    // Takes the bytes written so far; anything written after this call is not seen by the returned
    // stream.
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  void valuesRoundTrip() throws IOException {
    // The request code goes out as a plain int, which is why readInt reads it back.
    ProtocolIo.startRequest(out, 105500);
    // Newline, quotes and non-ASCII characters check that the string encoding keeps every
    // character.
    ProtocolIo.writeString(out, "Timer delay=5m\n  Sleep \"\u00e9\u4e2d\"");
    ProtocolIo.writeNullableString(out, null);
    // A null string and an empty one must stay distinct on the wire.
    ProtocolIo.writeNullableString(out, "");
    ProtocolIo.writeBoolean(out, true);
    ProtocolIo.writeBoolean(out, false);
    ProtocolIo.writeLong(out, -2L);
    ProtocolIo.writeCount(out, 3);
    // Only the first 3 of the 4 bytes are written, and with no length of their own, so the reader
    // takes exactly 3 bytes after the count.
    ProtocolIo.writeBytes(out, new byte[]{1, 2, 3, 4}, 3);
    ProtocolIo.endRequest(out);

    DataInputStream in = input();
    assertEquals(105500, ProtocolIo.readInt(in));
    assertEquals("Timer delay=5m\n  Sleep \"\u00e9\u4e2d\"", ProtocolIo.readString(in));
    assertNull(ProtocolIo.readNullableString(in));
    assertEquals("", ProtocolIo.readNullableString(in));
    assertTrue(ProtocolIo.readBoolean(in));
    assertFalse(ProtocolIo.readBoolean(in));
    assertEquals(-2L, ProtocolIo.readLong(in));
    assertEquals(3, ProtocolIo.readCount(in));
    byte[] blob = new byte[3];
    in.readFully(blob);
    assertArrayEquals(new byte[]{1, 2, 3}, blob);
    // endRequest writes the END_OF_REQUEST marker and nothing after it.
    assertEquals(ProtocolIo.END_OF_REQUEST, ProtocolIo.readInt(in));
    assertEquals(-1, in.read());
  }

  @Test
  void chunksEndAtMinusOne() throws IOException {
    // A chunk is an int length followed by that many bytes; a length of -1 ends the sequence.
    out.writeInt(2);
    out.write(new byte[]{7, 8});
    out.writeInt(-1);
    DataInputStream in = input();
    byte[] buffer = new byte[4];
    // readChunk returns the chunk length and fills the buffer from its start.
    assertEquals(2, ProtocolIo.readChunk(in, buffer));
    assertEquals(8, buffer[1]);
    assertEquals(-1, ProtocolIo.readChunk(in, buffer));
  }

  @Test
  void brokenDataIsRefused() throws IOException {
    // Each read below takes one of these values in turn: -5 as a count, -1 as a string length,
    // then 10 as a chunk length although the buffer holds 4 and only one byte follows.
    out.writeInt(-5);
    out.writeInt(-1);
    out.writeInt(10);
    out.writeByte(2);
    DataInputStream in = input();
    assertThrows(ProfilerException.class, () -> ProtocolIo.readCount(in));
    assertThrows(ProfilerException.class, () -> ProtocolIo.readString(in));
    assertThrows(ProfilerException.class, () -> ProtocolIo.readChunk(in, new byte[4]));
  }

  @Test
  void packets() throws IOException {
    out.writeInt(ProtocolIo.PROGRESS);
    out.writeInt(ProtocolIo.REPLY);
    out.writeInt(ProtocolIo.ERROR);
    ProtocolIo.writeString(out, "Cannot write the snapshot: disk full");
    DataInputStream in = input();
    // readPacketType returns the type read, here PROGRESS.
    assertEquals(ProtocolIo.PROGRESS, ProtocolIo.readPacketType(in, "broken"));
    // A REPLY packet starts a response without error.
    ProtocolIo.readResponseStart(in);
    ProfilerException e = assertThrows(ProfilerException.class, () -> ProtocolIo.readResponseStart(in));
    // An ERROR packet becomes a ProfilerException whose message is the string that follows it.
    assertEquals("Cannot write the snapshot: disk full", e.getMessage());
    e = assertThrows(ProfilerException.class, () -> ProtocolIo.readPacketType(in, "connection closed"));
    // With the stream exhausted, the message passed in is the one thrown.
    assertEquals("connection closed", e.getMessage());
  }

  @Test
  void pluginReply() throws IOException {
    ProtocolIo.writeCommand(out, 33001);
    ProtocolIo.writeCommand(out, 30001);
    DataInputStream in = input();
    // The reply matches the expected code, so nothing is thrown.
    ProtocolIo.expectReply(in, 33001, "plugin failed");
    // 30001 comes back where 31001 is expected, so the call fails with a message starting with the
    // given text.
    ProfilerException e = assertThrows(ProfilerException.class, () -> ProtocolIo.expectReply(in, 31001, "plugin failed"));
    assertTrue(e.getMessage().startsWith("plugin failed"));
  }
}
