/*
 * Answers data queries for one component. A value comes either from a supplier put directly into
 * this context or, on its first request, from the supplier registries found by walking up the
 * component's parents. Each found value is stored as a constant supplier, so later changes to the
 * registries do not reach this context. The constructor seeds PointKey with a supplier that
 * computes the popup location on request. setComponent only moves where new, uncached lookups
 * start.
 */
package com.alvero.ak.context;

import com.alvero.ui.PopupMenus;

import java.awt.Container;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataContext {

  @NotNull
  private JComponent component;
  @NotNull
  private final HashMap<DataKey<?>, Supplier<Object>> suppliers = new HashMap<>();

  public DataContext(@NotNull JComponent component) {
    this.component = component;
    // Computed on request, not at construction, and recomputed on each request because this
    // supplier is never replaced.
    putValue(DataKeys.PointKey, () -> {

      return PopupMenus.getPopupLocation(component);
    });
  }

  @NotNull
  public final JComponent getComponent() {
    JComponent jComponent = this.component;
    if (jComponent == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return jComponent;
    }
  }

  public final void setComponent(@NotNull JComponent value) {
    this.component = value;
  }

  // Each looked-up value is cached, including a null result.
  @Nullable
  public <DataType> DataType getValue(@NotNull DataKey<DataType> key) {
    // Tests with containsKey, so a stored null result is told apart from a key never looked up.
    if (suppliers.containsKey(key)) {
      return (DataType) suppliers.get(key).get();
    } else {
      DataType data = findValue(key, component);
      // The stored supplier captures the value found now.
      putValue(key, () -> {

        return data;
      });
      return data;
    }
  }

  @NotNull
  public <DataType> DataType requireValue(@NotNull DataKey<DataType> key) {
    DataType value = getValue(key);
    if (value != null) {
      if (value == null) {
        throw new IllegalStateException("Method must not return null");
      } else {
        return value;
      }
    } else {
      // A null result throws RuntimeException naming the key.
      throw new RuntimeException("Cannot query data; key=" + key);
    }
  }

  public boolean hasValue(@NotNull DataKey<?> key) {
    // Also stores the looked-up result, like any getValue call.
    return getValue(key) != null;
  }

  public final <DataType> void putValue(@NotNull DataKey<DataType> key, @NotNull Supplier<DataType> value) {
    // Replaces any earlier supplier for the key, including a stored lookup result.
    suppliers.put(key, ((Supplier<Object>) value));
  }

  // Walks up from the component; on each level the most recently registered supplier wins.
  private <DataType> DataType findValue(@NotNull DataKey<DataType> key, @Nullable JComponent component) {
    if (component == null) {
      return null;
    }
    SupplierRegistry store = ContextUtil.findStore(component);
    if (store != null) {
      List<? extends Supplier<DataType>> suppliers = store.getSuppliers(key);
      // Example: with three suppliers, indexes 2, 1 and 0 are tried in turn; if index 2 returns
      // null, index 1's non-null value is returned.
      int i = suppliers.size() - 1;
      if (i >= 0) {
        do {
          int idx = i--;
          DataType value = suppliers.get(idx).get();
          if (value != null) {
            return value;
          }
        } while (i >= 0);
      }
    }
    Container parent = component.getParent();
    // The search stops at the first parent that is not a JComponent, such as a window, and returns
    // null.
    if (!(parent instanceof JComponent)) {
      return null;
    } else {
      return findValue(key, (JComponent) parent);
    }
  }
}
