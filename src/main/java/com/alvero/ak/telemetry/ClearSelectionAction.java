/*
 * Offers two ways to empty a SelectionModel: a toolbar action bound to Escape whose enabled state
 * tracks whether anything is selected, and a static helper that binds Escape on a component
 * straight to clearSelection.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ui.CrossIcon;
import com.alvero.ui.laf.theme.Theme;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public final class ClearSelectionAction extends ToolbarAction {
  @NotNull private final SelectionModel selection;

  public ClearSelectionAction(@NotNull SelectionModel selection) {
    this.selection = selection;
    setText2("Clear Selection");
    setIcon(new CrossIcon(8, Theme.icons.getColor()));
    setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    // Re-evaluated on each prepare, so the action is disabled while the selection is empty.
    setEnabled(!selection.isSelectionEmpty());
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    selection.clearSelection();
  }

  public static void bindEscapeKey(@NotNull JComponent component, @NotNull SelectionModel selection) {
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Fires while focus is anywhere inside the component, not only on the component itself.
    component.registerKeyboardAction(e -> selection.clearSelection(), escape, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }
}
