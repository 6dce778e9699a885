package com.alvero.ui.laf.plaf;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change a component needs on top of what its look and feel gives it. updateUI throws such
 * changes away, so ThemeManager calls refresh on every decoration of a component after it.
 */
public abstract class ComponentDecoration {
  public static final @NotNull Map<Component, ArrayList<ComponentDecoration>> registry = new WeakHashMap<>();

  /**
   * Weak, so that the registry does not keep a component alive through its own decoration.
   */
  private final @NotNull WeakReference<JComponent> component;

  protected ComponentDecoration(final @NotNull JComponent component) {
    this.component = new WeakReference<>(component);
    registry.computeIfAbsent(component, c -> new ArrayList<>()).add(this);
  }

  protected final @Nullable JComponent getComponent() {
    return component.get();
  }

  /**
   * Applies the decoration to the component again.
   */
  public abstract void refresh();

  /**
   * Drops the component's decorations of the given kind.
   */
  public static void remove(final @NotNull JComponent component, final @NotNull Class<? extends ComponentDecoration> kind) {
    final ArrayList<ComponentDecoration> list = registry.get(component);
    if (list == null) return;
    list.removeIf(kind::isInstance);
    if (list.isEmpty()) registry.remove(component);
  }
}
