/*
 * Action that opens merged callees of the selected method in a new tab. It is enabled under the
 * same four conditions as MethodBackTracesAction: CPU mode, no selected record, and a present
 * location and leaf value.
 */
package com.alvero.actions;

import com.alvero.ui.SampleKind;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class MethodMergedCalleesAction extends MergedCalleesActionBase {
  public MethodMergedCalleesAction() {
    setText2("Method Merged Callees{C}");
    setDescription("View merged callees of the selected method in a new tab");
    setAcceleratorText("control M");
  }

  @Override
  public void enableForSelection(@NotNull DataContext aDataContext) {
    setEnabled(DataAccessors.getMode(aDataContext) == SampleKind.CPU &&
               DataAccessors.findSelectedRecord(aDataContext) == null &&
               DataAccessors.findLocation(aDataContext) != null &&
               DataAccessors.findLeafValue(aDataContext) != null);
  }
}
