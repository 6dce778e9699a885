/*
 * Picks the last entry of the target list as the action's target and titles the action with that
 * target's text. When the list is empty it falls back to a fixed title.
 */
package com.alvero.ide;

import java.util.ArrayList;

import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

public class OpenInIdeAction extends IdeAction {
  public OpenInIdeAction(@NotNull SessionComponent sessionComponent) {
    super(sessionComponent);
    setText2("Open in IDE (Alternate)");
    setDescription("<html>Open selected class, field, method in your IDE.<br>If there are two targets, opens the secondary one.</html>");
    setAcceleratorText("F8");
  }

  @NotNull
  @Override
  protected IdeTarget lastTarget(@NotNull ArrayList<IdeTarget> targets) {
    // Precondition: targets is non-empty, since an empty list would make this get(-1) and throw.
    // getTitle checks for that case first.
    return targets.get(targets.size() - 1);
  }

  @NotNull
  @Override
  protected String getTitle(@NotNull ArrayList<IdeTarget> targets) {
    if (targets.isEmpty()) return "Open in IDE (Alternate)";
    return "Open in IDE – " + lastTarget(targets).getText();
  }
}
