package com.alvero.youmonitor.server.protocol;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The body of /v1/sync: the repository and exactly one of the four requests.
 */
public final class SyncRequest extends Message {
  @SerializedName("repository")
  @NotNull
  public final String repository;

  @SerializedName("info")
  @Nullable
  public InfoRequest infoRequest;

  @SerializedName("ranges")
  @Nullable
  public RangesRequest rangesRequest;

  @SerializedName("window")
  @Nullable
  public WindowRequest windowRequest;

  @SerializedName("file")
  @Nullable
  public FileRequest fileRequest;

  public SyncRequest(@NotNull String repository) {
    this.repository = repository;
  }

  /**
   * Asks for the repository's RepositoryInfo.
   */
  public static final class InfoRequest {
  }

  /**
   * Asks for one digest per time range [ranges[i], ranges[i + 1]) of file modification times.
   */
  public static final class RangesRequest {
    @SerializedName("ranges")
    @Nullable
    public final long[] ranges;

    public RangesRequest(@Nullable long[] ranges) {
      this.ranges = ranges;
    }
  }

  /**
   * Asks for the files modified in [start, start + size).
   */
  public static final class WindowRequest {
    @SerializedName("size")
    public final long size;

    @SerializedName("start")
    public final long start;

    public WindowRequest(long size, long start) {
      this.size = size;
      this.start = start;
    }
  }

  /**
   * Asks for the content of one file; the reply is the file itself, not an envelope.
   */
  public static final class FileRequest {
    @SerializedName("name")
    @Nullable
    public final String name;

    public FileRequest(@Nullable String name) {
      this.name = name;
    }
  }
}
