/*
 * Plans how a mirror directory is brought in line with its server. compute splits modification
 * times into eight ranges, asks the server for one digest per range, and compares each with a
 * digest of the local files in that range. Ranges that differ are listed from the server: entries
 * missing locally or differing in size or time go to files, and local files of those ranges that
 * no changed range lists go to deletes. compute is meant to run once per plan, since it only adds
 * to files, deletes and the counters.
 */
package com.alvero.youmonitor.repository;

import com.alvero.util.StringUtils;
import com.alvero.youmonitor.server.RepositoryClient;
import com.alvero.youmonitor.server.protocol.RangesResponse;
import com.alvero.youmonitor.server.protocol.SyncWindowResponse;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * What a mirror must fetch and delete to match its server. Files are compared by time ranges of
 * their modification times: a day each for the last week, and one range before that. Only the
 * ranges whose digests differ are listed from the server.
 */
final class SyncPlan {
  private static final int DAYS = 7;

  @NotNull
  private final RepositoryClient controller;
  @NotNull
  private final File dir;

  /**
   * Remote entries to download; totalBytes sums their sizes.
   */
  @NotNull
  final ArrayList<SyncWindowResponse.FileEntry> files = new ArrayList<>();
  @NotNull
  final ArrayList<DeleteEntry> deletes = new ArrayList<>();
  long totalBytes;
  private int changedRanges;

  SyncPlan(@NotNull RepositoryClient controller, @NotNull File dir) {
    this.controller = controller;
    this.dir = dir;
  }

  void compute() {
    long now = System.currentTimeMillis();
    // Nine boundaries give eight ranges: ranges[0] stays 0, then now minus 7, 6, … down to 1 days,
    // and Long.MAX_VALUE as the open end.
    long[] ranges = new long[DAYS + 2];
    for (int i = 0; i < DAYS; i++) {
      // With DAYS = 7, i = 0 gives now − 7 days and i = 6 gives now − 1 day.
      ranges[i + 1] = now - TimeUnit.DAYS.toMillis(DAYS - i);
    }
    ranges[DAYS + 1] = Long.MAX_VALUE;

    HashMap<String, File> localFiles = new HashMap<>();
    File[] children = dir.listFiles();
    if (children != null) {
      for (File file : children) {
        if (isSyncedFile(file)) localFiles.put(file.getName(), file);
      }
    }

    RangesResponse remote = controller.fetchRangeHashes(ranges);
    String[] hashes = remote.hashes;
    // One digest per range: 8 for the 9 boundaries.
    if (hashes == null || hashes.length != ranges.length - 1) {
      throw new IllegalStateException("expected " + (ranges.length - 1) + " range hashes");
    }

    HashSet<String> remoteNames = new HashSet<>();
    ArrayList<File> candidates = new ArrayList<>();
    for (int i = 0; i + 1 < ranges.length; i++) {
      long start = ranges[i];
      long end = ranges[i + 1];
      ArrayList<SyncWindowResponse.FileEntry> local = new ArrayList<>();
      ArrayList<File> localInRange = new ArrayList<>();
      for (File file : localFiles.values()) {
        long time = file.lastModified();
        // Start is inclusive and end exclusive, so a file on a boundary falls in exactly one
        // range.
        if (time >= start && time < end) {
          local.add(new SyncWindowResponse.FileEntry(file.getName(), file.length(), time));
          localInRange.add(file);
        }
      }
      // Matching digests mean the range already agrees with the server and needs no listing.
      if (digest(local).equals(hashes[i])) continue;

      changedRanges++;
      // Local files of a changed range may need deleting, decided only after all changed ranges
      // are listed.
      candidates.addAll(localInRange);
      // Asks for the window by length and start; for the last range the length reaches up to
      // Long.MAX_VALUE.
      ArrayList<SyncWindowResponse.FileEntry> window = controller.fetchRange(end - start, start).files;
      // With no window listed, the range's local files stay candidates and are deleted unless
      // another changed range names them.
      if (window == null) continue;
      for (SyncWindowResponse.FileEntry entry : window) {
        remoteNames.add(entry.name);
        // Looks up by name among all local files, so a file whose time moved across ranges is
        // still matched.
        File existing = entry.name != null ? localFiles.get(entry.name) : null;
        if (existing == null || existing.length() != entry.size || existing.lastModified() != entry.lastModified) {
          files.add(entry);
          totalBytes += entry.size;
        }
      }
    }
    for (File file : candidates) {
      // remoteNames spans all changed ranges, so a file named in any of them is kept.
      if (!remoteNames.contains(file.getName())) deletes.add(new DeleteEntry(file));
    }
  }

  /**
   * The files a mirror holds: plain files in its directory, without hidden and partial ones.
   */
  static boolean isSyncedFile(@NotNull File file) {
    String name = file.getName();
    // Hidden files and partial downloads ending in ".part" are left out of comparisons and
    // deletions.
    return file.isFile() && !name.startsWith(".") && !name.endsWith(".part");
  }

  /**
   * SHA-256, in hex, of "name\nsize\nlastModified\n" of each file, in the order of the names.
   */
  @NotNull
  static String digest(@NotNull List<SyncWindowResponse.FileEntry> entries) {
    ArrayList<SyncWindowResponse.FileEntry> sorted = new ArrayList<>(entries);
    // Sorting by name makes the digest independent of listing order; a null name sorts as an empty
    // one.
    sorted.sort(Comparator.comparing(e -> e.name != null ? e.name : ""));
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      for (SyncWindowResponse.FileEntry e : sorted) {
        md.update(StringUtils.toBytes(e.name + "\n" + e.size + "\n" + e.lastModified + "\n"));
      }
      StringBuilder sb = new StringBuilder();
      // Two lowercase hex digits per byte give a 64-character string for SHA-256.
      for (byte b : md.digest()) sb.append(String.format("%02x", b));
      return sb.toString();
    }
    catch (NoSuchAlgorithmException e) {
      // SHA-256 is required on every Java platform, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    // Summarizes the plan: changed ranges, files to download, their total bytes and files to
    // delete.
    return "SyncPlan{changedRanges=" + changedRanges + "; download=" + files.size() + "; bytes=" + totalBytes + "; delete=" + deletes.size() + "}";
  }
}
