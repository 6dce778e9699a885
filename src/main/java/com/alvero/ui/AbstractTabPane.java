package com.alvero.ui;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cards of which one is shown at a time, each under a key.
 */
public class AbstractTabPane extends JPanel {
  /** How a page change is shown. */
  public enum Transition {
    INSTANTLY, SLIDE_TO_LEFT, SLIDE_TO_RIGHT
  }

  /** Which card a wizard opens on. */
  public enum CardSelection {
    FIRST_CARD, CURRENT_CARD
  }

  private final @NotNull CardLayout layout = new CardLayout();
  private final @NotNull HashMap<Object, JComponent> cards = new HashMap<>();
  private final @NotNull HashMap<Object, String> names = new HashMap<>();
  private @Nullable Object shownKey;

  public AbstractTabPane() {
    setLayout(layout);
    setOpaque(false);
  }

  /**
   * Adds the card under the key, replacing a card already there. The first card is shown.
   */
  public void addCard(@NotNull Object key, @NotNull JComponent card) {
    JComponent old = cards.put(key, card);
    if (old != null) remove(old);
    String name = names.computeIfAbsent(key, k -> "card" + names.size());
    add(card, name);
    if (shownKey == null || shownKey.equals(key)) showCard(key);
  }

  public final @Nullable JComponent getCard(@Nullable Object key) {
    return key == null ? null : cards.get(key);
  }

  public final @Nullable Object getShownKey() {
    return shownKey;
  }

  /**
   * Shows the card under the key; an unknown (or null) key leaves the shown card.
   */
  public void showCard(@Nullable Object key) {
    if (key == null || !cards.containsKey(key)) return;
    shownKey = key;
    layout.show(this, names.get(key));
    revalidate();
    repaint();
  }

  public final @Nullable JComponent getShownCard() {
    for (Component c : getComponents()) {
      if (c.isVisible() && c instanceof JComponent) return (JComponent)c;
    }
    return null;
  }
}
