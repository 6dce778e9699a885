/*
 * Action that finds a method by name and shows its merged callees; construction hands the icons,
 * settings and filter manager to the search base class. It is enabled only in CPU mode with a
 * location in the context.
 */
package com.alvero.actions;

import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.SampleKind;
import com.alvero.ui.SettingsController;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class MethodByNameAction extends MethodSearchActionBase {
  public MethodByNameAction(@NotNull Icons aIcons, @NotNull SettingsController aSettingsController, @NotNull FilterManager aFilterManager) {
    super(aIcons, aSettingsController, aFilterManager);

    setText2("Method by Name...{N}");
    setDescription("Find method by name and show its merged callees");
    setAcceleratorText("control shift N");
  }

  @Override
  public void prepare(@NotNull DataContext aDataContext) {
    // Unlike the selection-based method actions, no leaf value or selected record is required,
    // only a location and CPU mode.
    setEnabled(DataAccessors.findLocation(aDataContext) != null &&
               DataAccessors.getMode(aDataContext) == SampleKind.CPU);
  }
}
