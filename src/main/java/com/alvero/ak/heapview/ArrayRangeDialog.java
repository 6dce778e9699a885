/*
 * Shows an ElementRangePanel in a page dialog whose content is the panel's input component.
 */
package com.alvero.ak.heapview;

import com.alvero.ui.PageDialog;
import com.alvero.ak.objects.ElementRangePanel;

import java.awt.BorderLayout;

class ArrayRangeDialog extends PageDialog {

  final ElementRangePanel panel;
  final ArrayRangeAction action;

  ArrayRangeDialog(ArrayRangeAction action,ElementRangePanel panel){
    this.action=action;
    this.panel=panel;
    add(panel,BorderLayout.CENTER);
    setContent(panel.getInputComponent()) ;
  }

  @Override
  public void onOk() {
    // Input is applied before the base OK handling, so the range ArrayRangeAction reads after
    // confirmation reflects the edit.
    panel.applyInput();
    super.onOk();
  }

}
