/*
 * Holds the current list of a repository's logs and reports changes to registered observers.
 * Subclasses supply readLogs; load calls update, which diffs the new list against the previous one
 * by log id and isSameVersion, swaps in the new list, then calls each observer with the added,
 * removed and modified logs.
 */
package com.alvero.youmonitor.repository;

import com.alvero.youmonitor.repository.source.PathSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The logs of one repository. load() reads which logs there are; observers hear of logs that
 * appear, disappear or change on later reads.
 */
public abstract class Repository {
  @NotNull
  private final PathSource source;
  /**
   * A copy-on-write list, so observers may be added or removed while others are being notified.
   */
  @NotNull
  private final CopyOnWriteArrayList<RepositoryObserver> observers = new CopyOnWriteArrayList<>();
  /**
   * Volatile and replaced whole, so readers of getLogs see either the old list or the new one.
   */
  @NotNull
  private volatile List<LogFile> logs = Collections.emptyList();

  protected Repository(@NotNull PathSource source) {
    this.source = source;
  }

  @NotNull
  public PathSource getSource() {
    return source;
  }

  @NotNull
  public List<LogFile> getLogs() {
    return logs;
  }

  /**
   * The logs as they are now, in any order.
   */
  @NotNull
  protected abstract List<LogFile> readLogs();

  public void load() {
    update();
  }

  /**
   * Reads the logs again and tells the observers what changed.
   */
  protected final void update() {
    List<LogFile> newLogs = readLogs();
    // Keyed by id, the map finds the previous version of each log; ids left in it afterwards are
    // logs that disappeared.
    HashMap<String, LogFile> old = new HashMap<>();
    for (LogFile log : logs) {
      old.put(log.getId(), log);
    }
    ArrayList<LogFile> added = new ArrayList<>();
    ArrayList<LogFile> modified = new ArrayList<>();
    for (LogFile log : newLogs) {
      // Old logs a, b and new logs b (resized) and c give added c, modified b, removed a.
      LogFile previous = old.remove(log.getId());
      if (previous == null) {
        added.add(log);
      }
      else if (!previous.isSameVersion(log)) {
        modified.add(log);
      }
    }
    ArrayList<LogFile> removed = new ArrayList<>(old.values());
    // Stored before observers run, so an observer calling getLogs already sees the new list.
    logs = Collections.unmodifiableList(new ArrayList<>(newLogs));
    // Observers hear nothing when the reread changed no log.
    if (!added.isEmpty() || !removed.isEmpty() || !modified.isEmpty()) {
      for (RepositoryObserver observer : observers) {
        observer.onChange(added, removed, modified);
      }
    }
  }

  public void addObserver(@NotNull RepositoryObserver observer) {
    observers.add(observer);
  }

  public void removeObserver(@NotNull RepositoryObserver observer) {
    observers.remove(observer);
  }

  public void dispose() {
  }

  public interface RepositoryObserver {
    void onChange(@NotNull List<LogFile> added, @NotNull List<LogFile> removed, @NotNull List<LogFile> modified);
  }
}
