/*
 * Detail tab that shows merged callees for the method selected in the upper table. The panel is
 * built by MergedCalleesActionBase from the database, the given callee metrics and the selected
 * MethodInfo, with CPU samples.
 */
package com.alvero.ak.detailtabs;

import com.alvero.actions.MergedCalleesActionBase;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SampleKind;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Assertions;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class MergedCalleesView extends Tab {
  public static final String NO_METHOD_MESSAGE = "No method is selected in the upper table";

  @NotNull private final SessionComponent context;
  @NotNull private final SnapshotDatabase myDb;
  /**
   * Metrics handed unchanged to the merged-callees panel.
   */
  @NotNull private final Metric[] calleeTrees;

  public MergedCalleesView(@NotNull SessionComponent context, @NotNull SnapshotDatabase myDb, @NotNull Metric[] calleeTrees) {
    super("Merged Callees");
    this.context = context;
    this.myDb = myDb;
    this.calleeTrees = calleeTrees;
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return NO_METHOD_MESSAGE;
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Merged callees for method selected in the upper table";
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    // Applicable only when the context yields a leaf MethodInfo; otherwise the pane shows
    // NO_METHOD_MESSAGE.
    return DataAccessors.findLeafValue(ctx) != null;
  }

  @NotNull
  @Override
  public JComponent createComponent(@NotNull DataContext ctx) {
    // Read again from the context, because isApplicable returns only a boolean and keeps no value.
    MethodInfo methodInfo = DataAccessors.findLeafValue(ctx);
    if (methodInfo == null) {
      Assertions.fail();
    }
    return MergedCalleesActionBase.createDiffCalleesPanel(context, myDb, calleeTrees, methodInfo, SampleKind.CPU);
  }
}
