/*
 * Lets the user edit which elements of one array node are shown, and saves the confirmed range in
 * the provider's per-object map.
 */
package com.alvero.ak.heapview;

import com.alvero.ak.objects.ElementRangePanel;

import java.awt.EventQueue;

class ArrayRangeAction implements Runnable {

  final OutgoingRefsView.ChildrenProvider provider;
  final int objectIndex;

  ArrayRangeAction(OutgoingRefsView.ChildrenProvider provider,int objectIndex){
    this.provider=provider;
    this.objectIndex=objectIndex;
  }

  @Override
  public void run() {
    final ElementRangePanel panel = new ElementRangePanel(provider.outer.heap.getElementCount(
        objectIndex), provider.getArrayRange(objectIndex));
    ArrayRangeDialog dialog = new ArrayRangeDialog(this,panel);
    if (dialog.showDialog("Configure Shown Array Element Range").isConfirmed()) {
      provider.arrayRanges.put(objectIndex, panel.getRange());
      // Clearing the model on the event thread lets the tree ask getChildren again, which then
      // reads the stored range.
      EventQueue.invokeLater(provider.outer.tree::clearModel);
    }
  }
}
