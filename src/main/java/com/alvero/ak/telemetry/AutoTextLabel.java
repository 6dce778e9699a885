/*
 * A JLabel whose text comes from the subclass's computeText, set at construction and again
 * whenever its RecordUpdater on the database runs performUpdate.
 */
package com.alvero.ak.telemetry;

import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;

import java.util.Set;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

abstract class AutoTextLabel extends JLabel {

    /**
     * computeText first runs inside this constructor, before any subclass fields are assigned.
     */
    public AutoTextLabel(@NotNull SnapshotDatabase db) {
        setText(computeText());
        new RecordUpdater<ThreadSnapshot>(db, this) {
            @Override protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
                setText(computeText());
            }
        };
    }

    protected abstract @NotNull String computeText();
}
