/*
 * A detail tab that shows merged callees for the method selected in the upper table. Each tab
 * fixes the session, the database context, an optional object set and the sample kind when it is
 * built. The tab applies only while the data context holds a leaf value. createComponent reads the
 * selected value from the context and passes it, with the fixed fields, to MergedCalleesActionBase
 * to build the panel.
 */
package com.alvero.ak.detailtabs;

import com.alvero.actions.MergedCalleesActionBase;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.DbContext;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.SampleKind;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MergedCalleesView2 extends Tab {
  /**
   * Text that getEmptyMessage returns, shown when no method is selected.
   */
  public static final @NotNull String NO_METHOD_MESSAGE = "No method is selected in the upper table";

  private final @NotNull SessionComponent session;
  private final DbContext dbContext;
  private final ObjectNode objectSet;
  private final SampleKind sampleKind;

  /**
   * Wraps a bare database in a DbContext whose second argument is null, then defers to the main
   * constructor.
   */
  public MergedCalleesView2(final @NotNull SessionComponent session, final @NotNull SnapshotDatabase db, final ObjectNode objectSet, final SampleKind sampleKind) {
    this(session, new DbContext(db, null), objectSet, sampleKind);
  }

  public MergedCalleesView2(final @NotNull SessionComponent session, final @NotNull DbContext dbContext, final @Nullable ObjectNode objectSet, final @NotNull SampleKind sampleKind) {
    super("Merged Callees");
    this.session = session;
    this.dbContext = dbContext;
    this.objectSet = objectSet;
    this.sampleKind = sampleKind;
  }

  @Override
  public @NotNull String getEmptyMessage() {
    return NO_METHOD_MESSAGE;
  }

  @Override
  public @NotNull String getDescription() {
    return "Merged callees for method selected in the upper table";
  }

  @Override
  public boolean isApplicable(final @NotNull DataContext context) {
    // Uses the same leaf value that createComponent later reads through requireValue, so a tab
    // reported as applicable has a value to show.
    return DataAccessors.findLeafValue(context) != null;
  }

  @SuppressWarnings("deprecation")
  @Override
  public @NotNull JComponent createComponent(final @NotNull DataContext context) {
    // The selected value comes from the context at creation time; session, source, object set and
    // sampleKind are fixed per tab.
    return MergedCalleesActionBase.createCalleesPanel(this.session, this.dbContext, DataAccessors.requireValue(context), this.objectSet, this.sampleKind);
  }
}
