/*
 * Holds tab components in a card-based tab pane. Each component is wrapped in a panel with a title
 * label above it, and its card is keyed by the decimal string of its index. The components and
 * labels lists run in parallel by index. selectedKey remembers the shown card, so insertComponent
 * can tell whether a replaced tab must be shown again. Only the first added tab is selected
 * automatically; other tabs are shown through selectComponent.
 */
package com.alvero.ak.alarms;

import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.LabelComponent;
import com.alvero.util.Assertions;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TabbedComponentPane<T extends JComponent> extends AbstractTabPane {
  @NotNull
  private final ArrayList<T> components;

  @NotNull
  private final ArrayList<JLabel> labels;

  /**
   * Key of the last card passed to setSelectedIndex; null until the first tab is added.
   */
  @Nullable
  private String selectedKey;

  public TabbedComponentPane() {
    components = new ArrayList<T>();
    labels = new ArrayList<JLabel>();
  }

  public int tabCount() {
    return components.size();
  }

  public void addComponent(@NotNull String tabName, @NotNull T component) {
    if (tabName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (component == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int tabIndex = components.size();

    components.add(component);

    LabelComponent label = new LabelComponent(tabName);

    labels.add(label);

    GridBagPanelBuilder contents = new GridBagPanelBuilder();

    contents.add(label).setInsetTop(5).setInsetLeft(5).setInsetBottom(5);

    contents.addFill(component);

    JPanel panel = contents.createPanel();

    addCard(indexKey(tabIndex), panel);

    // Adding later tabs does not switch away from the card currently shown.
    if (tabIndex == 0) {
      setSelectedIndex(0);
    }
  }

  /**
   * Replaces the tab at an existing index rather than shifting the others; tabIndex must lie
   * between 0 and tabCount() - 1. The container holding the old component is removed, and a new
   * wrapper is added under the same key.
   */
  public void insertComponent(@NotNull String tabName, @NotNull T component, int tabIndex) {
    if (tabName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (component == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (tabIndex < 0) Assertions.fail();

    if (tabIndex >= components.size()) Assertions.fail();

    T oldComponent = components.get(tabIndex);

    Container oldTabPanel = oldComponent.getParent();
    remove(oldTabPanel);

    components.set(tabIndex, component);

    LabelComponent label = new LabelComponent(tabName);
    labels.set(tabIndex, label);

    GridBagPanelBuilder contents = new GridBagPanelBuilder();

    contents.add(label).setInsetTop(5).setInsetLeft(5).setInsetBottom(5);

    contents.addFill(component);


    JPanel tabPanel = contents.createPanel();

    String key = indexKey(tabIndex);

    // If the replaced tab was the selected one, its card is shown again. Otherwise the new wrapper
    // is hidden before it joins the cards.
    if (key.equals(selectedKey)) {
      addCard(key, tabPanel);

      showCard(selectedKey);
    } else {
      tabPanel.setVisible(false);

      addCard(key, tabPanel);
    }
  }

  /**
   * Matches by identity, not equals. A component that is not in the pane leaves the selection
   * unchanged.
   */
  public void selectComponent(T component) {
    for (int i = 0; i < components.size(); ++i) {
      if (components.get(i) == component) {
        setSelectedIndex(i);
        break;
      }
    }
  }

  public T getComponentAt(int index) {
    return components.get(index);
  }

  private void setSelectedIndex(int index) {
    String key = indexKey(index);

    showCard(key);

    selectedKey = key;
  }

  private static String indexKey(int index) {
    return Integer.toString(index);
  }

  public void setTitleAt(int tabIndex, String value) {
    JLabel label = labels.get(tabIndex);
    label.setText(value);
  }
}
