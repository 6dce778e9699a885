/*
 * Gathers object ids streamed in one at a time and turns them into a sorted array. Each id is
 * spilled as a little-endian long to a temporary file through an AsyncFileWriter opened in the
 * constructor; finish closes the writer, reads the longs back, deletes the file, sorts the array
 * and wraps it with the count in ConversionSettings. addOid may run any number of times before the
 * single call to finish, and a second finish or a later addOid fails an assertion. A count limit
 * taken from settings caps how many ids are kept, and reaching it adds one partial-load warning to
 * the database.
 */
package com.alvero.heap.convert;

import com.alvero.Natives;
import com.alvero.heap.stats.DominatorComputation;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotException;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.Assertions;
import com.alvero.util.BoolFlag;
import com.alvero.util.FileUtils;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

final class OidCollector {
  private static final String COUNT_LIMIT_PROPERTY = "yk.object.count.limit";

  /**
   * True when the setting string is non-empty; it only adds the -D hint to the warning text.
   */
  public static final boolean limitSpecified;
  /**
   * Parsed from the same setting with 2147483632 passed as the fallback value.
   */
  private static final int countLimit;

  private final @NotNull File snapshotFile;
  private final @NotNull SnapshotDatabase myDb;
  /**
   * Shared flag that is set when the limit is first reached, so the warning is added once per
   * flag, even across collectors sharing it.
   */
  private final @NotNull BoolFlag limitState;
  private final @NotNull String tempPath;

  /**
   * Number of ids kept; it stops growing once it equals countLimit.
   */
  private int count;
  private final @NotNull AsyncFileWriter writer;
  private boolean finished;

  static {
    String limitFromSettings = Settings.getString(COUNT_LIMIT_PROPERTY, "");
    limitSpecified = !limitFromSettings.isEmpty();
    countLimit = StringUtils.parseInt(limitFromSettings, 2147483632);
  }

  OidCollector(
    @NotNull File snapshotFile,
    @NotNull SnapshotDatabase myDb,
    @NotNull BoolFlag limitState
  ) {
    this.snapshotFile = snapshotFile;
    this.myDb = myDb;
    this.limitState = limitState;

    tempPath = DominatorComputation.createTempFile(".oids");
    Log.info("OidStorage1: will write " + tempPath);
    try {
      writer = new AsyncFileWriter(new File(tempPath), ByteOrder.LITTLE_ENDIAN);
    }
    catch (IOException e) {
      throw new ProfilerException("Cannot open snapshot: error writing temporary file " + tempPath, e);
    }
  }

  @NotNull
  ConversionSettings finish() {
    if (finished) {
      Assertions.assertionFailed();
    }

    Log.info("OID_converting: 1");
    try {
      writer.close();
    }
    catch (IOException e) {
      throw new ProfilerException("Cannot open snapshot: error writing temporary file " + tempPath, e);
    }

    // The array is sized by count, so any ids written after the limit was reached are not part of
    // the result.
    final long[] oids = new long[count];
    Natives.readLongArrayFromFile(tempPath, oids);
    FileUtils.delete(new File(tempPath));
    Log.info("OID_converting: 2");

    // Signed ascending order, so any negative ids come first.
    Arrays.sort(oids);
    Log.info("OID_converting: done");

    finished = true;
    return new ConversionSettings(count, oids);
  }

  void addOid(long oid) {
    // A zero id is rejected with a SnapshotException naming the snapshot file.
    if (oid == 0) {
      throw new SnapshotException(snapshotFile, "oid is 0");
    }

    if (finished) {
      Assertions.assertionFailed();
    }

    try {
      writer.writeLong(oid);
    }
    catch (IOException e) {
      throw new ProfilerException("Cannot open snapshot: error writing temporary file " + tempPath, e);
    }

    // Once count equals countLimit each further id is still written to the file but not counted.
    // Example with limit 3 and ids a, b, c, d: after c count is 3, d is written, the warning is
    // added, and finish keeps only a, b, c.
    if (count == countLimit) {
      if (!limitState.isSet()) {
        myDb.addWarning(
          "Snapshot loaded partially: object count limit "
          + ValueFormatter.format(countLimit)
          + (limitSpecified ? " specified with -D" + COUNT_LIMIT_PROPERTY : "")
          + "\nhas been reached, further objects were skipped"
        );

        limitState.set(true);
      }
    }
    else {
      count++;
    }
  }


}
