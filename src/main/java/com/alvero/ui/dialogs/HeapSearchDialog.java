package com.alvero.ui.dialogs;

import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PageDialog;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

/**
 * A dialog of a search over heap objects: while objects are selected it asks whether to search
 * all objects or the selected ones (selected first).
 */
public abstract class HeapSearchDialog extends PageDialog {
  private final @NotNull JRadioButton inSelection = new JRadioButton("Selected objects");

  /**
   * Adds the "Search in:" choice below the rows of b, when there is a selection.
   */
  protected final void addScopeChoice(@NotNull GridBagPanelBuilder b, boolean hasSelection) {
    if (hasSelection) {
      JRadioButton inHeap = new JRadioButton("All objects");
      ButtonGroup group = new ButtonGroup();
      group.add(inHeap);
      group.add(inSelection);
      inSelection.setSelected(true);
      b.addSpanningText("Search in:").setInsetTop(8);
      b.addSpanning(inHeap);
      b.addSpanning(inSelection);
    }
  }

  public boolean isRestrictToSelection() {
    return inSelection.isSelected();
  }
}
