/*
 * Configures the method-by-name search action and decides when it is enabled; the search and the
 * tab opening come from MethodSearchActionBase.
 */
package com.alvero.actions;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.SampleKind;
import com.alvero.ui.SettingsController;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class MethodByNameAction2 extends MethodSearchActionBase {
  public MethodByNameAction2(@NotNull Icons chartCache, @NotNull SettingsController snapshotSource, @NotNull FilterManager methodIndex) {
    // Arguments are passed positionally to the base as icons, settings controller and filter
    // manager.
    super(chartCache, snapshotSource, methodIndex);
    setText2("Method by Name...{N}");
    setDescription("Find method by name and show its merged callees. Available when snapshot has recorded allocations.");
    setAcceleratorText("control shift N");
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    HeapSnapshot snapshot = DataAccessors.findSnapshot(dataContext);
    // Without a snapshot there is no database to query, so the action is disabled before any
    // dereference.
    if (snapshot == null) {
      setEnabled(false);
      return;
    }
    // Requires allocation recording plus garbage or allocated-objects mode; CPU mode leaves it
    // disabled even when a snapshot exists.
    setEnabled(!snapshot.getDatabase().getAllocationRecordingMode().isNone() && isCalleesMode(DataAccessors.getMode(dataContext)));
  }

  /** "Allocated Objects" is allowed too, as it is shown as "Garbage". */
  private static boolean isCalleesMode(@NotNull SampleKind sampleKind) {
    return sampleKind == SampleKind.ALLOCATED_OBJECTS || sampleKind == SampleKind.GARBAGE;
  }
}
