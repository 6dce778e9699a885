/*
 * A column whose stored integers point to strings held by the snapshot database. Each raw value is
 * read from the event table and turned into text through the database's string lookup.
 */
package com.alvero.snapshot2;

import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringColumn extends Column {

    StringColumn(EventTable table, int index, String name) {
        super(table, index, name);
    }

    @Override
    public final int getKind() {
        return 2;
    }

    @Override
    public final boolean isCountable() {
        return true;
    }

    @Nullable
    public final String getStringValue(int rowId) {
        return table.myDb.getString(getRawValue(rowId));
    }

    @NotNull
    public final String getStringOr(int rowId, @NotNull String missingValue) {
        String s = StringUtils.defaultIfNull(getStringValue(rowId), missingValue);
        if (s == null) {
            throw new IllegalStateException("Method must not return null");
        }

        return s;
    }

    @Override
    public final int getRawValue(int rowId) {
        return table.myDb.getEventValue(table, rowId, myIndex);
    }

    /**
     * Returns the raw string id widened to long, so numeric callers see the id, not the text.
     */
    @Override
    public final long getValue(int rowId) {
        return getRawValue(rowId);
    }
}
