/*
 * Groups a repository's logs by build id into Session2 objects and keeps them in one ordered list.
 * The constructor and update both end in rebuild, which keeps sessions whose logs did not change,
 * creates sessions for new build ids, drops vanished ones, then sorts and numbers them all. update
 * first discards every session touched by an added, removed or modified log, so rebuild recreates
 * it from the repository's current logs.
 */
package com.alvero.youmonitor.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Groups the logs of a repository into builds, oldest first, numbered from 1. A build whose logs
 * changed is replaced by a new, not yet loaded, session.
 */
final class BuildCollector {
  @NotNull
  private final Repository repository;
  @NotNull
  private final HashMap<String, Session2> builds = new HashMap<>();
  @NotNull
  private List<Session2> sorted = new ArrayList<>();

  BuildCollector(@NotNull Repository repository) {
    this.repository = repository;
    // Reads the logs the repository already holds, so before its first load there are no builds.
    rebuild(repository.getLogs());
  }

  @NotNull
  synchronized List<? extends Session2> getBuilds() {
    // rebuild assigns a new list instead of changing this one, so a list returned earlier keeps
    // its contents.
    return sorted;
  }

  synchronized void update(@NotNull List<LogFile> added, @NotNull List<LogFile> removed, @NotNull List<LogFile> modified) {
    ArrayList<LogFile> changed = new ArrayList<>(added);
    changed.addAll(removed);
    changed.addAll(modified);
    for (LogFile log : changed) {
      // A removed log drops its build too; rebuild recreates that build from its remaining logs,
      // if any.
      builds.remove(log.getBuildId());
    }
    rebuild(repository.getLogs());
  }

  private void rebuild(@NotNull List<LogFile> logs) {
    HashMap<String, ArrayList<LogFile>> byBuild = new HashMap<>();
    for (LogFile log : logs) {
      byBuild.computeIfAbsent(log.getBuildId(), id -> new ArrayList<>()).add(log);
    }
    // Drops sessions for builds that no longer have any log.
    builds.keySet().retainAll(byBuild.keySet());
    for (Map.Entry<String, ArrayList<LogFile>> entry : byBuild.entrySet()) {
      if (!builds.containsKey(entry.getKey())) {
        Session2 session = new Session2(entry.getKey());
        // Sorting is by id as text, so "b7-10" comes before "b7-2".
        entry.getValue().sort(Comparator.comparing(LogFile::getId));
        for (LogFile log : entry.getValue()) {
          session.addLog(log);
        }
        builds.put(entry.getKey(), session);
      }
    }
    ArrayList<Session2> result = new ArrayList<>(builds.values());
    // Builds are ordered by the earliest modification time of any of their logs, with ties broken
    // by build id, then numbered 1, 2, 3 in that order.
    result.sort(Comparator.comparingLong(BuildCollector::firstModified).thenComparing(Session2::getId));
    for (int i = 0; i < result.size(); i++) {
      result.get(i).setIndex(i + 1);
    }
    sorted = result;
  }

  private static long firstModified(@NotNull Session2 session) {
    // A session without logs gets Long.MAX_VALUE and so sorts after all others.
    long result = Long.MAX_VALUE;
    for (LogFile log : session.getLogs()) {
      result = Math.min(result, log.getLastModified());
    }
    return result;
  }
}
