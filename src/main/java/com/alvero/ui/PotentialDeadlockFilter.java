/*
 * Loads the ignored stacks once, when getInstance first creates the single instance, and keeps
 * them in memory as text keys. Both matchesIgnored and reportStack turn a stack id into the same
 * key through describe, so a stored line matches only an identical frame sequence. reportStack
 * adds the key to the set and appends it to the file. The instance methods synchronize on the
 * instance, so lookups and reports do not interleave.
 */
package com.alvero.ui;

import com.alvero.AppConfig;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stacks the user has marked as false positives of the frozen thread detection, kept one a
 * line (the frames' methods from the top down) in AppConfig.DEADLOCK_IGNORE_FILE.
 */
public final class PotentialDeadlockFilter {
  @Nullable
  private static PotentialDeadlockFilter ourInstance;

  @NotNull
  private final File file;
  @NotNull
  private final HashSet<String> stacks = new HashSet<>();

  private PotentialDeadlockFilter(@NotNull File file) {
    this.file = file;
    // A missing file gives an empty set; a failed read is logged and also leaves the set empty, so
    // nothing is ignored.
    if (file.isFile()) {
      try {
        stacks.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        Log.warn("Cannot read " + file, e);
      }
    }
  }

  @NotNull
  public static synchronized PotentialDeadlockFilter getInstance() {
    if (ourInstance == null) ourInstance = new PotentialDeadlockFilter(AppConfig.DEADLOCK_IGNORE_FILE);
    return ourInstance;
  }

  public synchronized boolean matchesIgnored(@NotNull SnapshotDatabase db, int stackId) {
    return !stacks.isEmpty() && stacks.contains(describe(db, stackId));
  }

  /**
   * Ignores the stack from now on, here and in later sessions.
   */
  public synchronized void reportStack(@NotNull SnapshotDatabase db, int stackId) throws IOException {
    String stack = describe(db, stackId);
    // A stack already in the set returns without writing, so the file does not get it a second
    // time.
    if (!stacks.add(stack)) return;
    File dir = file.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
    // The set is updated before this write, so a failed write still ignores the stack for the rest
    // of the session.
    Files.write(file.toPath(), (stack + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  @NotNull
  private static String describe(@NotNull SnapshotDatabase db, int stackId) {
    StringBuilder sb = new StringBuilder();
    // Follows parent links until an id of 0 or below; for example stack 7 whose parent is 3, whose
    // parent is 0, gives the method of 7, a space, then the method of 3, with "?" for an unknown
    // method.
    for (int frame = stackId; frame > 0; frame = db.getFrameParent(frame)) {
      MethodInfo method = db.getMethodOrNull(frame);
      if (sb.length() > 0) sb.append(' ');
      sb.append(method == null ? "?" : method.getClassRef().getFullName() + "." + method.getName());
    }
    return sb.toString();
  }
}
