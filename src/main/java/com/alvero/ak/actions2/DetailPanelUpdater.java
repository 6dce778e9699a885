/*
 * Rebuilds a detail panel whenever the tree table's selection changes, by asking the owning
 * TriggerPanel2 for an editor of the newly selected object.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeTable;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

class DetailPanelUpdater extends TableSelectionListener<Object> {

  final JPanel panel;
  final TriggerPanel2 owner;

  DetailPanelUpdater(TriggerPanel2 triggerPanel, TreeTable<Object> treeTable, JPanel p) {
    super(treeTable);
    owner = triggerPanel;
    panel = p;
  }

  @Override
  protected void selectionChanged(@Nullable Object o) {
    panel.removeAll();
    // The flag is true when the selection is or lies under a method listener, which decides
    // whether method-context macros are offered.
    panel.add(owner.createEditor(o, owner.getSelectedMethodListener() != null), BorderLayout.CENTER);
    panel.revalidate();
    panel.getParent().repaint();
  }
}
