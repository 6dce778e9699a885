/*
 * Swing panel holding a single BiggestObjectsView, built over a RetainedView of the given heap
 * snapshot and marked set, that lists objects with the biggest retained size. It hands out itself
 * as the component and the view's tree table.
 */
package com.alvero.ak.dominator;

import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.heapview.BiggestObjectsView;
import com.alvero.ak.table.TreeTable;
import com.alvero.export.ReportName;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class RetainedObjectsPanel extends JPanel implements ComponentSource<Item> {

  private final BiggestObjectsView table;

  public RetainedObjectsPanel(@NotNull SessionComponent sessionComponent, @NotNull HeapSnapshot snapshot, @NotNull ObjectNode set) {
    super(new GridBagLayout());

    table = new BiggestObjectsView(sessionComponent, snapshot, new RetainedView(snapshot, set),
            new ReportName("Objects with biggest retained size"), "");
    // Weights of 1.0 on both axes with Fill.BOTH let the table take all extra space as the panel
    // grows.
    add(table.getComponent(), new GridConstraints(0, 2, 2, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    JComponent jComponent = this;
    if (jComponent == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return jComponent;
  }

  @Override
  @NotNull
  public TreeTable<Item> getTreeTable() {
    // A null from the view becomes an IllegalStateException, keeping the @NotNull contract.
    TreeTable<Item> itemTreeTable = table.getTreeTable();
    if (itemTreeTable == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return itemTreeTable;
  }

}
