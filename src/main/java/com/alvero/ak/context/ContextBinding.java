/*
 * Registers a data supplier on a component. While the component sits in a window, the supplier is
 * also registered on that window's root pane. When the component leaves the hierarchy, the
 * supplier is removed from the root pane it was last copied to.
 */
package com.alvero.ak.context;

import com.alvero.ui.SwingUtils;
import com.alvero.util.Checks;

import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JRootPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextBinding<DataType> {

  @Nullable
  private JRootPane rootPane = null;

  // Registers the supplier on the component and mirrors it on the root pane while the component is displayed.
  public ContextBinding(@NotNull JComponent component, @NotNull DataKey<DataType> key, @NotNull Supplier<DataType> supplier) {
    ContextUtil.putValue(component, key, supplier);
    // Swing fires "ancestor" when the component is added to or removed from its parent; the new
    // value is null on removal.
    component.addPropertyChangeListener("ancestor", event -> {
      if (event.getNewValue() != null) {

        JRootPane rootPane = SwingUtils.findAncestorOrSelf(JRootPane.class, component);
        if (rootPane == null) {
          Checks.reportFailure();
        }
        // Kept so removal can reach the same root pane after the component has left it.
        this.rootPane = rootPane;
        ContextUtil.putValue(rootPane, key, supplier);
      } else {
        if (this.rootPane != null) {
          // Removal matches the supplier instance, not the key.
          ContextUtil.removeValue(this.rootPane, supplier);
          return;
        }
        return;
      }
      return;
    });
  }
}
