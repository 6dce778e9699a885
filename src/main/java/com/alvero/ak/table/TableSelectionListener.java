package com.alvero.ak.table;

import java.util.Objects;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls selectionChanged when the single selected element of a tree table changes, as told by
 * getKey, once the selection has settled. Several or no selected rows count as null.
 */
public abstract class TableSelectionListener<T> implements ListSelectionListener {
  protected final @NotNull TreeTable<T> table;
  private @Nullable Object lastKey;

  protected TableSelectionListener(final @NotNull TreeTable<T> table) {
    this.table = table;
    table.getSelectionModel().addListSelectionListener(this);
    // setMultiSelection installs a new selection model; the listener moves to it.
    table.addPropertyChangeListener("selectionModel", e -> {
      ((ListSelectionModel)e.getOldValue()).removeListSelectionListener(this);
      ((ListSelectionModel)e.getNewValue()).addListSelectionListener(this);
    });
  }

  protected @NotNull Object getKey(final @NotNull T element) {
    return element;
  }

  protected abstract void selectionChanged(@Nullable T element);

  /**
   * Takes the current selection as the known one, without a call to selectionChanged.
   */
  public final void reset() {
    final T selected = table.getSelectedObject();
    lastKey = selected != null ? getKey(selected) : null;
  }

  /**
   * Calls selectionChanged for the current selection, changed or not.
   */
  public final void refresh() {
    reset();
    selectionChanged(table.getSelectedObject());
  }

  @Override
  public final void valueChanged(final ListSelectionEvent e) {
    if (e.getValueIsAdjusting()) {
      return;
    }
    final T selected = table.getSelectedObject();
    final Object key = selected != null ? getKey(selected) : null;
    if (Objects.equals(key, lastKey)) {
      return;
    }
    lastKey = key;
    selectionChanged(selected);
  }
}
