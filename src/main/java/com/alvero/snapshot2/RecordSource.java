/*
 * Contract for a source of records indexed from a first to a last index, with a start time, an
 * uptime, and option and filter values that can be set. acceptStart and acceptEnd let a source
 * call a Visitor. Both do nothing by default, as do all five Visitor callbacks, so implementers
 * override only the events they report.
 */
package com.alvero.snapshot2;

import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.TimeUnit2;

import org.jetbrains.annotations.NotNull;

public interface RecordSource<RecordType> {
    int getFirstIndex();

    int getLastIndex();

    @NotNull
    RecordType getRecord(int index);

    long getRecordTime(int index);

    long getStartTime();

    long getUptimeMs();

    @NotNull
    RadioOption getOptions();

    void setOptions(@NotNull RadioOption radioOption);

    @NotNull
    TimeUnit2 getFilter();

    void setFilter(@NotNull TimeUnit2 timeUnit2);

    default void acceptStart(@NotNull Visitor<RecordType> visitor) {
    }

    default void acceptEnd(@NotNull Visitor<RecordType> visitor) {
    }

    public interface Visitor<RecordType> {
        default void onStart(@NotNull RecordSource<RecordType> collector) {
        }

        default void onStop(@NotNull RecordSource<RecordType> collector) {
        }

        default void onPause(@NotNull RecordSource<RecordType> collector) {
        }

        default void onResume(@NotNull RecordSource<RecordType> collector) {
        }

        default void onReset(@NotNull RecordSource<RecordType> collector) {
        }
    }
}
