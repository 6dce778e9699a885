/*
 * Detail tab that opens a GarbageByClassPanel for the upper-table selection. The arguments the
 * panel gets depend on which value the context holds: binding marks, nothing, or an age range.
 */
package com.alvero.ak.detailtabs;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.AgeRange;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.BindingSlot;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.diff.view.GarbageByClassPanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class ClassListView extends Tab {
  @NotNull private final SessionComponent context;
  @NotNull private final HeapSnapshot snapshot;

  public ClassListView(@NotNull final SessionComponent context, @NotNull final HeapSnapshot snapshot) {
    super("Classes");
    this.context = context;
    this.snapshot = snapshot;
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    // Accepts exactly the three inputs that createComponent dispatches on.
    return ctx.hasValue(DataKeys.SessionKey) || BindingSlot.hasBinding(ctx) || ctx.hasValue(DataKeys.NodeKey);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext ctx) {
    // Precedence is binding, then node key, then session key. A context holding both a binding and
    // an age range therefore gets the binding's descriptor and marks, and no range.
    if (BindingSlot.hasBinding(ctx)) {
      BindingSlot slot = new BindingSlot(ctx, snapshot.getDatabase());
      return new GarbageByClassPanel(context, snapshot, slot.getDescriptor(), slot.getMarks(), null);
    } else if (ctx.hasValue(DataKeys.NodeKey)) {
      return new GarbageByClassPanel(context, snapshot, null, null, null);
    }
    // Reached only when there is neither a binding nor a node key. The age range then becomes the
    // panel's last argument.
    AgeRange range = ctx.getValue(DataKeys.SessionKey);
    if (range != null) {
      return new GarbageByClassPanel(context, snapshot, null, null, range);
    } else {
      throw new RuntimeException();
    }
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return "Nothing selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Class list for objects selected in the upper table";
  }
}
