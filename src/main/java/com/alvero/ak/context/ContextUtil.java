/*
 * Keeps a static map from each component to its own registry of keyed suppliers, and offers
 * helpers to add and remove them. createContext uses findFrame to choose the component a
 * DataContext searches from; that context then walks up the parents, reading these registries.
 * Binding lists are stored as suppliers under BindingsKey. findFrame and resolveFrame fall back to
 * a ConfigEditor's panel when no JComponent can be found.
 */
package com.alvero.ak.context;

import com.alvero.ui.ComponentMap;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.frame.ConfigEditor;
import com.alvero.ui.frame.ConfigEditorPanel;
import com.alvero.util.Checks;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContextUtil {

  /**
   * Holds one SupplierRegistry per component, created lazily by getOrCreateStore; findStore
   * returns null for a component with nothing registered.
   */
  @NotNull
  private static final ComponentMap<SupplierRegistry> registry = new ComponentMap<>(null);

  /**
   * A null binding leaves the component unchanged; otherwise it is stored as a one-element list.
   */
  public static void attachBinding(@NotNull JComponent component, @Nullable TopicEntry binding) {
    if (binding != null) {
      setBindings(component, List.of(binding));
    }
  }

  public static void setBindings(@NotNull JComponent component, @NotNull List<? extends TopicEntry> bindings) {
    // The supplier returns the same list object on every call.
    putValue(component, DataKeys.BindingsKey, () -> {

      return bindings;
    });
  }

  @Nullable
  public static SupplierRegistry findStore(@NotNull JComponent component) {
    return registry.get(component);
  }

  @NotNull
  public static SupplierRegistry getOrCreateStore(@NotNull JComponent component) {
    SupplierRegistry store = findStore(component);
    if (store == null) {
      store = new SupplierRegistry();
      registry.put(component, store);
    }
    SupplierRegistry supplierRegistry = store;
    if (supplierRegistry == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return supplierRegistry;
    }
  }

  public static <DataType> void putValue(@NotNull JComponent component, @NotNull DataKey<DataType> key, @NotNull Supplier<DataType> supplier) {
    getOrCreateStore(component).register(key, supplier);
  }

  public static <DataType> void removeValue(@NotNull JComponent component, @NotNull Supplier<DataType> supplier) {
    // A component without a store never had anything registered, so no store is created here.
    SupplierRegistry store = findStore(component);
    if (store != null) {
      store.remove(supplier);
    }
  }

  @NotNull
  public static DataContext createContext(@NotNull Component component) {
    return new DataContext(findFrame(component));
  }

  // Prefers the focus owner, then the anchor itself, then the enclosing editor's panel.
  @NotNull
  public static JComponent findFrame(@NotNull Component component) {
    JComponent jComponent = null;
    // Uses the permanent focus owner, so temporary focus such as a popup does not move the lookup.
    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    JComponent ancestorComponent = SwingUtils.findAncestorOrSelf(JComponent.class, focusOwner);
    jComponent = ancestorComponent;
    if (ancestorComponent == null) {
      // Used when nothing is focused or the focus owner has no JComponent ancestor.
      JComponent anchorComponent = SwingUtils.findAncestorOrSelf(JComponent.class, component);
      jComponent = anchorComponent;
    }
    JComponent frame = null;
    if (jComponent != null) {
      frame = jComponent;
    } else {
      // Reached only when neither the focus owner nor the anchor lies inside a JComponent.
      ConfigEditor configEditor = SwingUtils.findAncestorOrSelf(ConfigEditor.class, component);
      if (configEditor == null) {
        throw new IllegalStateException(new StringBuilder().append("Cannot find AppFrame; anchor=").append(component).toString());
      }
      ConfigEditorPanel editorPanel = configEditor.getPanel();
      JComponent activeComponent = editorPanel.getActiveComponent();
      // The editor panel's active component is preferred; the panel itself is used when that is
      // null.
      frame = activeComponent != null ? activeComponent : editorPanel;
    }
    if (frame == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return frame;
    }
  }

  @NotNull
  public static JComponent resolveFrame(@Nullable ConfigEditor editor, @Nullable Component component) {
    // reportFailure does not stop execution; the final null check is what rejects a missing
    // result.
    if (editor == null && component == null) {
      Checks.reportFailure();
    }
    JComponent ancestor = SwingUtils.findAncestorOrSelf(JComponent.class, component);
    JComponent fallback = null;
    if (ancestor != null) {
      fallback = ancestor;
    } else if (editor != null) {
      ConfigEditorPanel panel = editor.getPanel();
      fallback = panel;
      if (panel == null) {
        Checks.reportFailure();
      }
    } else {
      Checks.reportFailure();
    }
    // Either way this is the JComponent ancestor when one exists, and otherwise the editor's
    // panel.
    JComponent jComponent = ancestor != null ? ancestor : fallback;
    if (jComponent == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return jComponent;
    }
  }
}
