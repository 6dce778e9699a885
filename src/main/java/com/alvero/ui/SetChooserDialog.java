/*
 * Fills a single-selection list with those sets of the registry that are both enabled and valid,
 * shown by name. It preselects the one named like initial, or else the first one. A double-click
 * and the OK button both go through onOk, which refuses to close without a selection. The chosen
 * XmlQuery is returned as a Filter.
 */
package com.alvero.ui;

import com.alvero.i.b.query.Filter;
import com.alvero.i.b.query.XmlQuery;
import com.alvero.settings.SettingsRegistry;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user pick one of the enabled predefined object sets; the given set is selected at
 * first. Sets whose query does not parse are not offered.
 */
public final class SetChooserDialog extends PageDialog {
  private final @NotNull JList<XmlQuery> list;

  public SetChooserDialog(@Nullable Filter initial, @NotNull SettingsRegistry settings, @NotNull ObjectSetRegistry sets) {
    DefaultListModel<XmlQuery> model = new DefaultListModel<>();
    for (XmlQuery set : sets.getSets()) {
      if (set.isEnabled() && set.isValid()) model.addElement(set);
    }
    list = new JList<>(model);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focused) {
        // Passes the set's name on so that the cell shows it instead of the object's toString.
        return super.getListCellRendererComponent(l, ((XmlQuery)value).getName(), index, selected, focused);
      }
    });
    // The loop does not stop at a match, so if several sets share initial's name the last of them
    // ends up selected.
    for (int i = 0; i < model.size(); i++) {
      if (initial != null && model.get(i).getName().equals(initial.getName())) list.setSelectedIndex(i);
    }
    // With no match the first set is chosen; an empty list keeps no selection, so onOk will
    // refuse.
    if (list.getSelectedIndex() < 0 && !model.isEmpty()) list.setSelectedIndex(0);
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double-click goes through onOk, so it gets the same check as the button.
        if (e.getClickCount() == 2 && list.getSelectedValue() != null) onOk();
      }
    });
    JScrollPane scrollPane = new JScrollPane(list);
    scrollPane.setPreferredSize(new Dimension(300, 250));
    add(scrollPane, BorderLayout.CENTER);
    setInitialFocus(list);
  }

  public @Nullable Filter getSelectedFilter() {
    return list.getSelectedValue();
  }

  @Override
  public void onOk() {
    // Throwing here means super.onOk is never reached, so the dialog is not confirmed without a
    // set.
    if (list.getSelectedValue() == null) throw new ProfilerException("Choose a set");
    super.onOk();
  }
}
