/*
 * Tab action whose component is an InspectionsPanel built by createInspectionPanel for the given
 * snapshot database.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ui.laf.icons.IconFactory;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class InspectionsTab extends ComponentTabAction {
  public InspectionsTab(@NotNull SessionComponent sessionComponent) {
    super(sessionComponent, false);
    setText2("Inspections{I}");
  }

  @Override
  @NotNull
  protected String getTitle() {
    return "Inspections";
  }

  @Override
  @NotNull
  public Icon getIcon() {
    IconFactory icon = context.getIcons().inspectionsIcon;
    assert icon != null;
    return icon;
  }

  @NotNull
  protected InspectionsPanel createInspectionPanel(@NotNull SnapshotDatabase db) {
    HeapSnapshot memoryPart = db.getMemoryPart();
    // Without a memory part, the panel gets null instead of the strong object set. The last flag
    // is false for HPROF and PHD snapshots, the same formats for which the garbage tab reports
    // allocation data as unavailable.
    return new InspectionsPanel(context, db, memoryPart != null ? memoryPart.getStrongSet() : null, !db.isHprofVanilla() && !db.isPhd());
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    // Enabled only when the context holds a tab record.
    setEnabled(DataAccessors.findTabRecord(dataContext) != null);
  }

  @Override
  @NotNull
  protected JComponent createComponent(@NotNull SnapshotDatabase db) {
    JComponent inspectionPanel = createInspectionPanel(db);
    assert inspectionPanel != null;
    return inspectionPanel;
  }
}
