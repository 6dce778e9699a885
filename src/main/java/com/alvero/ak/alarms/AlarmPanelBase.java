/*
 * Lets subclasses redraw only when revision 15 of the database has moved past the last value seen:
 * canUpdate records that revision, and performUpdate just calls refresh.
 */
package com.alvero.ak.alarms;

import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;

import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A base class for components that refresh whenever the database revision for kind 15 grows.
 */

public abstract class AlarmPanelBase extends RecordUpdater<ThreadSnapshot> {

  @NotNull private final SnapshotDatabase myDb;

  /**
   * Starting at -1 makes the first check pass for any revision of 0 or more.
   */
  private int lastRevision = -1;

  protected AlarmPanelBase(@NotNull SnapshotDatabase myDb, @NotNull JComponent component) {
    super(myDb, component);
    this.myDb = myDb;
  }

  @Override
  protected final boolean canUpdate() {
    int revision = myDb.getRevision(15);
    if (revision <= lastRevision) {
      return false;
    }
    lastRevision = revision;
    return true;
  }

  @Override
  protected final void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
    refresh();
  }


  protected abstract void refresh();
}
