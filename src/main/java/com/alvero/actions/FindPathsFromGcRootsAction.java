/*
 * Runs the path search from all GC roots to the object or objects in the context without asking
 * anything: createDialog returns null, which sends the base perform down its direct branch.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.dialogs.FindPathsDialog;

import org.jetbrains.annotations.NotNull;

public final class FindPathsFromGcRootsAction extends FindPathsAction
  {
  public FindPathsFromGcRootsAction(@NotNull SessionComponent session)
    {
    super(session, "Find Paths from GC Roots", "find-paths-action.from-roots");

    setText2("Paths from GC Roots{f}");
    setDescription("Find paths from GC roots to selected object(s)");
    setAcceleratorText("control P");
    }

  protected FindPathsDialog createDialog(){
    return null;
  }

  public void prepare(@NotNull DataContext context)
    {
    // Enablement uses DataAccessors.hasData instead of the snapshot lookup used by the sibling
    // actions.
    setEnabled(DataAccessors.hasData(context));
    }
  }
