/*
 * Records a downloaded update's file name and checksum, and whether it has been launched, in a
 * small per-instance text file. The file is written and read in LicenseResponse's key-value
 * format. load returns null when the file yields no text or does not parse. save logs a write
 * failure instead of throwing it.
 */
package com.alvero.ui;

import com.alvero.AppConfig;
import com.alvero.license.LicenseResponse;
import com.alvero.util.FileIO;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateMarker {

  private interface MarkerStatus {
    String DOWNLOADED = "downloaded";
    String LAUNCHED = "launched";
  }

  private interface MarkerKeys {
    String FILE_KEY = "file";
    String CHECKSUM_KEY = "checksum";
    String STATUS = "status";
  }

  @NotNull final String file;
  @NotNull final String checksum;
  /**
   * false while the status is "downloaded", true once it is "launched".
   */
  final boolean launched;

  UpdateMarker(@NotNull String file, @NotNull String checksum, boolean launched) {
    this.file = file;
    this.checksum = checksum;
    this.launched = launched;
  }

  /**
   * Any status other than the two known strings makes the marker unparsable, and load then returns
   * null.
   */
  private UpdateMarker(@NotNull LicenseResponse response) throws LicenseResponse.ParseException {
    file = response.getString(MarkerKeys.FILE_KEY);
    checksum = response.getString(MarkerKeys.CHECKSUM_KEY);
    final String status = response.getString(MarkerKeys.STATUS);
    if (MarkerStatus.DOWNLOADED.equals(status)) {
      launched = false;
    } else if (MarkerStatus.LAUNCHED.equals(status)) {
      launched = true;
    } else {
      throw new LicenseResponse.ParseException("invalid status: " + status);
    }
  }

  @Nullable
  static UpdateMarker load() {
    final String text = FileIO.readText(getMarkerFile());
    // A null from FileIO.readText means there is no marker to restore.
    if (text == null) return null;
    try {
      return new UpdateMarker(LicenseResponse.parse(text));
    } catch (LicenseResponse.ParseException e) {
      Log.error("failed to parse update marker", e);
      return null;
    }
  }

  void save() {
    final LicenseResponse response = new LicenseResponse();
    response.put(MarkerKeys.FILE_KEY, file);
    response.put(MarkerKeys.CHECKSUM_KEY, checksum);
    response.put(MarkerKeys.STATUS, launched ? MarkerStatus.LAUNCHED : MarkerStatus.DOWNLOADED);
    try {
      FileUtils.writeText(getMarkerFile(), response.serialize());
    } catch (IOException e) {
      Log.error("failed to write update marker", e);
    }
  }

  @NotNull
  static File getMarkerFile() {
    // The name includes UpdateInstaller.instanceId, so each instance reads and writes its own
    // marker under AppConfig.DATA_DIR.
    return new File(AppConfig.DATA_DIR, "update_" + UpdateInstaller.instanceId + ".txt");
  }
}
