/*
 * Detail tab that opens a GarbageByAgePanel for the upper-table selection. It passes the panel
 * either a binding's descriptor and marks, nothing, or a source class, depending on which context
 * value is present.
 */
package com.alvero.ak.detailtabs;

import com.alvero.component.SessionComponent;
import com.alvero.obfuscator.ClassRef;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.BindingSlot;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.diff.view.GarbageByAgePanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class ObjectAgesView extends Tab {
  @NotNull private final SessionComponent context;
  @NotNull private final HeapSnapshot snapshot;

  public ObjectAgesView(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    super("Object Ages");
    this.context = context;
    this.snapshot = snapshot;
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return "Nothing selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Ages of objects selected in the upper table";
  }

  @Override
  public boolean isApplicable(@NotNull DataContext context) {
    // The same three inputs that createComponent dispatches on.
    return BindingSlot.hasBinding(context) || context.hasValue(DataKeys.NodeKey) || context.hasValue(DataKeys.SourceKey);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext context) {
    // Precedence is binding, then node key, then source class. The class fills the panel's third
    // argument, while a binding fills the last two.
    if (BindingSlot.hasBinding(context)) {
      BindingSlot slot = new BindingSlot(context, snapshot.getDatabase());
      // The parameter named context shadows the session field, so the field is reached through
      // this.
      return new GarbageByAgePanel(this.context, snapshot, null, slot.getDescriptor(), slot.getMarks());
    } else if (context.hasValue(DataKeys.NodeKey)) {
      return new GarbageByAgePanel(this.context, snapshot, null, null, null);
    } else {
      ClassRef clazz = context.getValue(DataKeys.SourceKey);
      return new GarbageByAgePanel(this.context, snapshot, clazz, null, null);
    }
  }
}
