/*
 * Offers an "Open in IDE" toolbar action for the current selection. collectTargets turns the
 * selection into an ordered list of IdeTarget entries, each pairing a display text with a runnable
 * that asks the session's IdeIntegration to open it. prepare builds that list to enable and title
 * the action, and perform builds it again and runs the entry lastTarget picks, so overriding
 * lastTarget changes both the title and what opens.
 */
package com.alvero.ide;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.component.SessionComponent;
import com.alvero.obfuscator.FieldRef;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the selected method, field or class in the IDE. When the selection gives two targets
 * (a method or field, then its class), this opens the first; OpenInIdeAction opens the other.
 */
public class IdeAction extends ToolbarAction {
  @NotNull
  protected final SessionComponent session;

  public IdeAction(@NotNull SessionComponent session) {
    this.session = session;
    setText2("Open in IDE");
    setDescription("Open selected class, field, method in your IDE");
    setAcceleratorText("F7");
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    ArrayList<IdeTarget> targets = collectTargets(session, context);
    setEnabled(!targets.isEmpty());
    setText2(getTitle(targets));
  }

  @Override
  public void perform(@NotNull DataContext context) {
    ArrayList<IdeTarget> targets = collectTargets(session, context);
    if (!targets.isEmpty()) {
      lastTarget(targets).open();
    }
  }

  @NotNull
  protected IdeTarget lastTarget(@NotNull ArrayList<IdeTarget> targets) {
    // Picks index 0, which is the method or field when one is selected and the class otherwise;
    // callers pass only a non-empty list.
    return targets.get(0);
  }

  @NotNull
  protected String getTitle(@NotNull ArrayList<IdeTarget> targets) {
    // With no targets the action is disabled and keeps the plain title.
    if (targets.isEmpty()) return "Open in IDE";
    return "Open in IDE \u2013 " + lastTarget(targets).getText();
  }

  /**
   * The selected method or field comes first, then the class named by the selection; none without
   * a snapshot.
   */
  @NotNull
  public static ArrayList<IdeTarget> collectTargets(@NotNull SessionComponent session, @NotNull DataContext context) {
    ArrayList<IdeTarget> targets = new ArrayList<>();
    // Without a snapshot record in the context nothing can be opened, so the list stays empty and
    // the action is disabled.
    SnapshotDatabase snapshot = DataAccessors.findRecord(context);
    if (snapshot == null) {
      return targets;
    }
    IdeIntegration integration = session.getIdeIntegration();
    MethodInfo method = DataAccessors.findValue(context);
    // A selected method wins over a field, and a field is looked up only when no method is
    // selected.
    if (method != null) {
      targets.add(new IdeTarget(method.getClassRef().getFullName() + "." + method.getBaseName(), () -> integration.openMethod(snapshot, method, 0)));
    }
    else {
      FieldRef field = context.getValue(DataKeys.LocationKey);
      if (field != null) {
        targets.add(new IdeTarget(field.getOwner().getFullName() + "." + field.getName(), () -> integration.openMember(snapshot, field)));
      }
    }
    String className = DataAccessors.findText(context);
    // Primitive type names are skipped because they have no class to open. The class target is
    // added even after a member target, so the list holds at most two entries.
    if (className != null && !IdeIntegration.isPrimitive(className)) {
      targets.add(new IdeTarget(className, () -> integration.openClass(snapshot, className)));
    }
    return targets;
  }
}
