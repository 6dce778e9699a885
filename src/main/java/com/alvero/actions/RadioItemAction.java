/*
 * Radio-style action bound to a single theme: prepare checks it when that theme is current, and
 * perform applies that theme through the ThemeManager.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.theme.ThemeManager;
import com.alvero.ak.context.DataContext;
import com.alvero.ui2.Theme;

import org.jetbrains.annotations.NotNull;

public class RadioItemAction extends ToolbarAction {
  @NotNull
  private final ThemeManager themeManager;
  @NotNull
  private final Theme target;

  RadioItemAction(@NotNull ThemeManager themeManager, @NotNull Theme target) {
    super(ActionType.RADIO);
    this.themeManager = themeManager;
    this.target = target;
  }

  @Override
  public final void prepare(@NotNull DataContext dataContext) {
    // The comparison is by reference, so the check mark depends on Theme.getCurrent returning the
    // same instance as target.
    setChecked(Theme.getCurrent() == target);
  }

  @Override
  public final void perform(@NotNull DataContext dataContext) {
    themeManager.applyTheme(target);
  }
}
