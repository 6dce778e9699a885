/*
 * Lets the user turn predefined object sets on or off in a dialog of check boxes, one per set, and
 * writes the result back to the ObjectSetRegistry on confirm.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.i.b.query.XmlQuery;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.ObjectSetRegistry;
import com.alvero.ui.PageDialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Chooses which predefined object sets are offered; each set's query shows as its tooltip.
 */
public final class ObjectSetsAction extends ToolbarAction {
  @NotNull private final ObjectSetRegistry sets;

  public ObjectSetsAction(@NotNull SettingsRegistry settings, @NotNull ObjectSetRegistry sets) {
    this.sets = sets;
    setText2("Predefined Sets...");
    setDescription("Choose the predefined object sets to offer");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    List<XmlQuery> all = sets.getSets();
    JPanel panel = new JPanel(new GridLayout(0, 1));
    // Filled in the same order as the sets, so index i pairs each box with its set when the result
    // is read.
    List<JCheckBox> boxes = new ArrayList<>();
    for (XmlQuery set : all) {
      JCheckBox box = new JCheckBox(set.getName(), set.isEnabled());
      box.setToolTipText(set.getText());
      boxes.add(box);
      panel.add(box);
    }
    PageDialog dialog = new PageDialog();
    dialog.add(panel, BorderLayout.CENTER);
    // Cancelling leaves the registry as it was.
    if (!dialog.showDialog("Predefined Sets").isConfirmed()) return;
    List<XmlQuery> result = new ArrayList<>();
    for (int i = 0; i < all.size(); i++) {
      // Each set is rebuilt from the original with only its enabled flag taken from its box, and
      // the whole list then replaces the registry's sets.
      XmlQuery set = new XmlQuery(all.get(i));
      set.setEnabled(boxes.get(i).isSelected());
      result.add(set);
    }
    sets.setSets(result);
  }
}
