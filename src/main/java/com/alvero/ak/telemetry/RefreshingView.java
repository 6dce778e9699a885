/*
 * A RecordUpdater that lets an update through only when the source's last index has grown since
 * the last accepted one. It then hands that index to the subclass's refresh.
 */
package com.alvero.ak.telemetry;

import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.snapshot2.RecordSource;

import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class RefreshingView<RecordType> extends RecordUpdater<RecordType> {

    /**
     * Starting at -1 lets a first index of 0 count as new.
     */
    private int lastRevision = -1;

    protected RefreshingView(@NotNull RecordSource<RecordType> source, @NotNull JComponent component) {
        super(source, component);
    }

    protected abstract void refresh(int index);

    @Override
    protected final boolean canUpdate() {
        int revision = dataSource.getLastIndex();
        // An equal or smaller index means no new records, so repeated update triggers do no work.
        if (revision > lastRevision) {
            lastRevision = revision;
            return true;
        }
        return false;
    }

    @Override
    protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
        refresh(dataSource.getLastIndex());
    }

}
