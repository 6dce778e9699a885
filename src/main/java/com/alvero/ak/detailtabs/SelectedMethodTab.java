package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

/**
 * A detail tab about the method selected in the upper table: offered only while one is selected.
 */
public abstract class SelectedMethodTab extends Tab {
  protected SelectedMethodTab(@NotNull String name) {
    super(name);
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return MergedCalleesView2.NO_METHOD_MESSAGE;
  }

  @Override
  public boolean isApplicable(@NotNull DataContext context) {
    return DataAccessors.findLeafValue(context) != null;
  }
}
