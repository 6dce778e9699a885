/*
 * Shows the back traces of the selected method by handing the method read from the context to
 * BackTracesAction, with the database context, the optional object set and the sample kind given
 * at construction. The tab keeps no state between calls, and each createComponent call builds a
 * new component.
 */
package com.alvero.ak.detailtabs;

import com.alvero.actions.BackTracesAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.DbContext;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SampleKind;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detail tab with the back traces (the call stacks leading to it) of the method selected in the
 * upper table.
 */
public final class BackTracesView extends SelectedMethodTab {
  @NotNull private final SessionComponent session;
  @NotNull private final DbContext dbContext;
  @Nullable private final ObjectNode objects;
  @NotNull private final SampleKind kind;

  public BackTracesView(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @Nullable ObjectNode objects, @NotNull SampleKind kind) {
    // For callers that hold only the database; it wraps it in a DbContext with null as the second
    // argument.
    this(session, new DbContext(db, null), objects, kind);
  }

  public BackTracesView(@NotNull SessionComponent session, @NotNull DbContext dbContext, @Nullable ObjectNode objects, @NotNull SampleKind kind) {
    super("Back Traces");
    this.session = session;
    this.dbContext = dbContext;
    this.objects = objects;
    this.kind = kind;
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Back traces of method selected in the upper table";
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext context) {
    // requireValue reads the selected method from the context; objects may be null and is passed
    // on unchanged.
    return BackTracesAction.createBackTraces(session, dbContext, DataAccessors.requireValue(context), objects, kind);
  }
}
