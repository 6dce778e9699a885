/*
 * Tracks a CacheKey snapshot of the timeline's state through ObservedValue. fetchValue captures
 * the current key from the session's database and the owner, and getDefaultValue supplies a key
 * with both indices at -1 and the default converter. onValueChanged forwards the old and new keys
 * to the owner's session. Each of the static differs methods compares a single key field.
 */
package com.alvero.ak.ad.cache;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.ad.model.ObservedValue;
import com.alvero.ui.telemetry.model.ScaleMode;
import com.alvero.ak.ad.model.TimeConverter;
import com.alvero.ak.ad.model.RadioOption;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SelectionHistory extends ObservedValue {
    @NotNull private final TimelinePanel owner;

    public SelectionHistory(@NotNull TimelinePanel owner) {
        super();
        this.owner = owner;
    }

    protected void store(@NotNull final CacheKey oldKey, @NotNull final CacheKey newKey) {
        owner.session.onStateChanged(oldKey, newKey);
    }

    static boolean differsInThread(@NotNull CacheKey oldKey, @NotNull CacheKey newKey) {
        return oldKey.endIndex != newKey.endIndex;
    }

    static boolean differsInKind(@NotNull CacheKey oldKey, @NotNull CacheKey newKey) {
        return oldKey.startIndex != newKey.startIndex;
    }

    static boolean differsInFilter(@NotNull CacheKey oldKey, @NotNull CacheKey newKey) {
        // Objects.equals treats two null converters as equal and does not throw on null.
        return !Objects.equals(oldKey.info, newKey.info);
    }

    @NotNull
    protected CacheKey createDefault() {
        return new CacheKey(-1, -1, RadioOption.DEFAULT.getConverter());
    }

    @Nullable
    protected CacheKey captureState() {
        if (!owner.isShowing()) // nothing to capture while the panel is hidden
            return null;
        SnapshotDatabase myDb = owner.session.myDb;
        int startIndex = myDb.getLastIndex();
        int endIndex = myDb.getCountOf(15);
        RadioOption options = myDb.getOptions();
        TimeConverter info;
        // In STATIC scale mode the converter comes from the database options; otherwise the
        // owner's selected item is used.
        if (options.getMode() == ScaleMode.STATIC) {
            info = options.getConverter();
        } else {
            info = owner.getSelectedItem();
        }
        return new CacheKey(startIndex, endIndex, info);
    }

    @Override
    protected void onValueChanged(@NotNull final Object oldValue, @NotNull final Object newValue) {
        // Both values are cast to CacheKey, so the base class may only hold keys produced by
        // fetchValue or getDefaultValue.
        store((CacheKey)oldValue, (CacheKey)newValue);
    }

    @Override
    @Nullable
    protected Object fetchValue() {
        return captureState();
    }

    @Override
    @NotNull
    protected Object getDefaultValue() {
        return createDefault();
    }
}
