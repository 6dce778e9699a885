/*
 * Shows a value formatted from the newest record of a snapshot database. An anonymous
 * RecordUpdater built in the constructor resets the text on each update, and subclasses supply
 * only formatValue.
 */
package com.alvero.ak.telemetry;

import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.Set;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public abstract class FormattedLabel extends JLabel {

    public FormattedLabel(@NotNull SnapshotDatabase db) {
        super(ValueFormatter.orNa(null));

        new RecordUpdater<ThreadSnapshot>(db, this) {
            @Override
            protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
                int lastIndex = db.getLastIndex();
                // A last index of -1 means the database holds no records, so formatValue is
                // skipped and the placeholder shown instead.
                if (lastIndex != -1) setText(formatValue(lastIndex));
                else setText(ValueFormatter.orNa(null));
            }
        };
    }

    @NotNull
    protected abstract String formatValue(int lastIndex);

}
