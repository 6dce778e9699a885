package com.alvero.controller;

import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Framing codec of the agent protocol (ProfilerController), also used for the IDE plugin and the
 * running-instance hand-off. All numbers are big-endian, as DataOutputStream writes them.
 * <pre>
 *   Int       4 bytes            Long     8 bytes           Boolean  1 byte, 0 or 1
 *   String    Int byte count of the UTF-8 form, then the bytes; NullableString: count -1 is null
 *   Count     Int, never negative                           Bytes    the raw bytes
 *   Chunk     Int length, then the bytes; length -1 ends a run of chunks
 *
 *   request   Int code, the arguments, Int END_OF_REQUEST; endRequest flushes
 *   packet    Int type: REPLY (1), PROGRESS (100600: Int percent 0..99 follows) or ERROR (2:
 *             String message follows, the agent refused or failed the request)
 *   reply     REPLY, Long session timestamp (not in the handshake reply), the reply body
 * </pre>
 * The agent answers every request on its socket in order, except 103300 and 103400, which only
 * open and close a run of requests sharing one socket (ProfilerController.runInAgent).
 * <p>
 * Request bodies as the agent reads them (replies are read in ProfilerController):
 * <pre>
 *   102400 handshake   reply: Int 20190410, String agent version, Long capabilities (1024 =
 *                      extended sampling), String session name, String name template, Long session
 *                      timestamp, String host id, String agent options, Int pid, Int agent build
 *   100000 status      reply: Long status (FlagNames)
 *   103501 telemetry   Int mask, per set bit i (lowest first) Int rows the UI holds in record
 *                      category i (FieldReader.getField); reply: the record stream that
 *                      SnapshotDatabase.readFields reads - tag byte 3 (Int table id, String table
 *                      description), tag byte 2 (Int category, Count rows, per row Int index,
 *                      Int 0 or 1, payload as SnapshotWriter writes it), until tag byte 0
 *   104006 capture     Long snapshot flags (1 memory, 0x10 HPROF, 0 performance), String
 *                      directory ("" = the agent's own), String file name ("" = default);
 *                      PROGRESS packets, then reply: String path of the file written
 *   106000 command     String command; reply: String result
 * </pre>
 * Telemetry series of a sample (ThreadSnapshot starts/ends, in KB for memory): 0 heap used,
 * 1 heap committed, 2 non-heap used, 3 non-heap committed, 4 classes loaded, 5 live threads,
 * 6 daemon threads, 7 and 8 collections of the young and old collector, 9 GC time (ms),
 * 10 process CPU time (ms), 100 + 2N and 101 + 2N used and committed KB of memory pool N; a
 * series named N (property series.N = its slot, 12 to 99) for the named series of the UI.
 * Properties (buckets): 0 processors, 1 non-heap limit (KB, -1 without one), 2 classes unloaded,
 * 3 peak threads, 4 threads started, 5 deadlock found (0/1), 6 heap limit (KB), 11 uptime in tenths
 * of a second.
 * Series 7 to 10 are totals since the JVM started. Times are ns of JVM uptime (thread
 * start and end, event columns uptime_ns); a thread's index for call tree rows is its id; a CPU
 * row holds the inclusive time (ns) of the thread in the frame; a frame's code point line is the
 * line its caller called it from; thread states are JVMTI state bits, 0x800000 for native code.
 * Rows that change in place (threads, CPU times, monitors, exceptions, class statistics,
 * properties) are sent whole in every reply, frames with the parents of the new ones.
 */
public final class ProtocolIo {
  public static final int REPLY = 1;
  public static final int ERROR = 2;
  public static final int PROGRESS = 100600;
  public static final int END_OF_REQUEST = 0x7F7E7D7C;

  private static final String BROKEN = "Communication with the profiled application failed.\nThe agent has returned incorrect data.";

  private ProtocolIo() {
  }

  public static void startRequest(@NotNull DataOutputStream dos, int code) throws IOException {
    dos.writeInt(code);
  }

  public static void endRequest(@NotNull DataOutputStream dos) throws IOException {
    dos.writeInt(END_OF_REQUEST);
    dos.flush();
  }

  /**
   * Reads the type of the next packet. An ERROR packet is thrown as a ProfilerException with the
   * agent's message; an end of stream is thrown with the given message.
   */
  public static int readPacketType(@NotNull DataInputStream dis, @NotNull String message) throws IOException {
    int type;
    try {
      type = dis.readInt();
    }
    catch (EOFException e) {
      throw new ProfilerException(message, e);
    }
    if (type == ERROR) {
      throw new ProfilerException(readString(dis));
    }
    return type;
  }

  public static void readResponseStart(@NotNull DataInputStream dis) throws IOException {
    int type = readPacketType(dis, "Communication with the profiled application failed.\nThe connection was closed by the profiled application.");
    if (type != REPLY) {
      throw new ProfilerException(BROKEN, "Unexpected packet type: " + type);
    }
  }

  public static void flush(@NotNull DataOutputStream dos) throws IOException {
    dos.flush();
  }

  public static void writeInt(@NotNull DataOutputStream dos, int value) throws IOException {
    dos.writeInt(value);
  }

  public static int readInt(@NotNull DataInputStream dis) throws IOException {
    return dis.readInt();
  }

  public static void writeLong(@NotNull DataOutputStream dos, long value) throws IOException {
    dos.writeLong(value);
  }

  public static long readLong(@NotNull DataInputStream dis) throws IOException {
    return dis.readLong();
  }

  public static void writeBoolean(@NotNull DataOutputStream dos, boolean value) throws IOException {
    dos.writeByte(value ? 1 : 0);
  }

  public static boolean readBoolean(@NotNull DataInputStream dis) throws IOException {
    int b = dis.readUnsignedByte();
    if (b > 1) {
      throw new ProfilerException(BROKEN, "Wrong boolean: " + b);
    }
    return b == 1;
  }

  public static void writeCount(@NotNull DataOutputStream dos, int count) throws IOException {
    if (count < 0) {
      throw new IllegalArgumentException("negative count " + count);
    }
    dos.writeInt(count);
  }

  public static int readCount(@NotNull DataInputStream dis) throws IOException {
    int count = dis.readInt();
    if (count < 0) {
      throw new ProfilerException(BROKEN, "Wrong count: " + count);
    }
    return count;
  }

  public static void writeString(@NotNull DataOutputStream dos, @NotNull String s) throws IOException {
    byte[] bytes = s.getBytes(StringUtils.UTF_8);
    dos.writeInt(bytes.length);
    dos.write(bytes);
  }

  public static void writeNullableString(@NotNull DataOutputStream dos, @Nullable String s) throws IOException {
    if (s == null) {
      dos.writeInt(-1);
    }
    else {
      writeString(dos, s);
    }
  }

  @NotNull
  public static String readString(@NotNull DataInputStream dis) throws IOException {
    String s = readNullableString(dis);
    if (s == null) {
      throw new ProfilerException(BROKEN, "Unexpected null string");
    }
    return s;
  }

  @Nullable
  public static String readNullableString(@NotNull DataInputStream dis) throws IOException {
    int length = dis.readInt();
    if (length == -1) {
      return null;
    }
    if (length < 0) {
      throw new ProfilerException(BROKEN, "Wrong string length: " + length);
    }
    byte[] bytes = new byte[length];
    dis.readFully(bytes);
    return new String(bytes, StringUtils.UTF_8);
  }

  public static void writeBytes(@NotNull DataOutputStream dos, @NotNull byte[] bytes, int length) throws IOException {
    dos.write(bytes, 0, length);
  }

  /**
   * Reads one chunk into buffer and returns its length, or -1 at the end of the run.
   */
  public static int readChunk(@NotNull DataInputStream dis, @NotNull byte[] buffer) throws IOException {
    int length = dis.readInt();
    if (length == -1) {
      return -1;
    }
    if (length < 0 || length > buffer.length) {
      throw new ProfilerException(BROKEN, "Wrong chunk length: " + length);
    }
    dis.readFully(buffer, 0, length);
    return length;
  }

  /**
   * A command of the IDE plugin protocol: the command code alone.
   */
  public static void writeCommand(@NotNull DataOutputStream dos, int command) throws IOException {
    dos.writeInt(command);
  }

  /**
   * Reads the reply code of the IDE plugin protocol; another code than expected is thrown with the
   * given message.
   */
  public static void expectReply(@NotNull DataInputStream dis, int expected, @NotNull String message) throws IOException {
    int reply;
    try {
      reply = dis.readInt();
    }
    catch (EOFException e) {
      throw new ProfilerException(message, e);
    }
    if (reply != expected) {
      throw new ProfilerException(message, "Unexpected reply: " + reply);
    }
  }

  @NotNull
  public static String readReply(@NotNull DataInputStream dis) throws IOException {
    return readString(dis);
  }
}
