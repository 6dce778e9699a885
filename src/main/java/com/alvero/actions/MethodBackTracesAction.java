/*
 * Action that opens back traces of the selected method in a new tab. Enablement requires CPU mode,
 * no selected record, and a present location and leaf value.
 */
package com.alvero.actions;

import com.alvero.ui.SampleKind;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class MethodBackTracesAction extends BackTracesAction {
  public MethodBackTracesAction() {
    setText2("Method Back Traces{k}");
    setDescription("View back traces of the selected method in a new tab");
    setAcceleratorText("control shift M");
  }

  @Override
  public void enableForSelection(@NotNull DataContext aDataContext) {
    // All four conditions must hold. A non-null selected record disables the action even when a
    // leaf value is present.
    setEnabled(DataAccessors.getMode(aDataContext) == SampleKind.CPU &&
               DataAccessors.findSelectedRecord(aDataContext) == null &&
               DataAccessors.findLocation(aDataContext) != null &&
               DataAccessors.findLeafValue(aDataContext) != null);
  }
}
