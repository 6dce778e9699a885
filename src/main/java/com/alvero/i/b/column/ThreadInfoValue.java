/*
 * Describes a thread object in a heap snapshot by reading its name, daemon flag, tid and
 * threadStatus fields. The constructor looks up each field once and leaves -1 for a missing one;
 * each reader then returns a neutral value instead: false, null or 0. render combines these into
 * one line and, when the snapshot records an allocator thread for the object, appends that
 * thread's details. Naming and sorting come from AbstractNamedValue.
 */
package com.alvero.i.b.column;

import com.alvero.snapshot2.ProfiledThread;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.TextOutput;
import com.alvero.ui.ThreadFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThreadInfoValue extends AbstractNamedValue {
  @NotNull
  private final StringValue nameReader;
  final int daemonIndex;
  final int threadStatusIndex;
  final int tidIndex;

  public ThreadInfoValue(@NotNull ClassInfo classInfo) {
    super(classInfo);
    nameReader = new StringValue(classInfo, "name");
    daemonIndex = classInfo.indexOfPrimitiveFieldAny("daemon", "isDaemon");
    threadStatusIndex = classInfo.indexOfPrimitiveField("threadStatus");
    tidIndex = classInfo.indexOfPrimitiveField("tid");
  }

  @Override
  @Nullable
  protected String readName(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      return nameReader.readString(snapshot, objectId);
    }
  }

  boolean isDaemon(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      // Any nonzero raw value counts as true.
      return this.daemonIndex == -1?false:snapshot.readPrimitiveAt(objectId, this.daemonIndex) != 0L;
    }
  }

  @Nullable
  Long readThreadStatus(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      // A missing field gives null rather than a number, so render can leave out the state.
      return this.threadStatusIndex == -1 ? null : Long.valueOf(snapshot.readPrimitiveAt(objectId, this.threadStatusIndex));
    }
  }

  public long readTid(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      // Zero doubles as unknown, and render hides a tid of 0.
      return this.tidIndex == -1?0L:snapshot.readPrimitiveAt(objectId, this.tidIndex);
    }
  }

  @Override
  public void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId) {
    if(out == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else if(snapshot == null) { throw new IllegalArgumentException("Parameter 2 must not be null"); } else {
      // Example: a daemon named worker with tid 12 and status 4, with no allocator thread, renders
      // as  "worker" daemon tid=12 [RUNNABLE].
      String name = this.findName(snapshot, objectId);
      if(name != null) {
        out.appendText(" \"");
        out.appendText(name);
        out.appendText("\"");
      }

      if(this.isDaemon(snapshot, objectId)) {
        out.appendText(" daemon");
      }

      long tid = this.readTid(snapshot, objectId);
      if(tid != 0L) {
        out.appendText(" tid=");
        out.appendText(Long.toString(tid));
      }

      Long status = this.readThreadStatus(snapshot, objectId);
      if(status != null) {
        java.lang.Thread.State state = toThreadState(status.longValue());
        out.appendText(" [");
        out.appendText(state.name());
        out.appendText("]");
      }

      ProfiledThread thread = snapshot.getAllocatorThread(objectId);
      if(thread != null) {
        ThreadFormatter.appendDetails(thread, out);
      }

    }
  }

  // Maps the bits of the JVM's threadStatus field to a Thread.State
  @NotNull
  private static java.lang.Thread.State toThreadState(long status) {
    // Bits are tested in a fixed order and the first set one decides. So status 5 (bits 4 and 1)
    // gives RUNNABLE from the first test, 0 gives NEW, and a status with both 4 and 1024 set
    // reports RUNNABLE, not BLOCKED.
    return (status & 4L) != 0L ? java.lang.Thread.State.RUNNABLE : ((status & 1024L) != 0L ? java.lang.Thread.State.BLOCKED : ((status & 16L) != 0L ? java.lang.Thread.State.WAITING : ((status & 32L) != 0L ? java.lang.Thread.State.TIMED_WAITING : ((status & 2L) != 0L ? java.lang.Thread.State.TERMINATED : ((status & 1L) != 0L ? java.lang.Thread.State.RUNNABLE : java.lang.Thread.State.NEW)))));
  }
}
