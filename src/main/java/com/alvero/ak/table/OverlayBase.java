/*
 * Keeps a component floating over one header column inside the window's LayoutHost, placed where
 * the subclass says. The constructor hooks the header's size, position, showing, parent, ancestor
 * bounds and column model events, and each of these calls updateBounds. updateBounds asks the
 * subclass whether to show (isOverlayVisible) and where (computeBounds, usually built from
 * getColumnBounds). It then either takes the component out of its parent or puts it into the host
 * at those bounds. All placement state lives in the component itself, so updateBounds can run any
 * number of times.
 */
package com.alvero.ak.table;

import com.alvero.ui.layout.LayoutHost;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

import org.jetbrains.annotations.NotNull;

/**
 * A component that floats over a table header column in the window's LayoutHost. It follows the
 * header as it moves, resizes, shows or hides, and as its columns change.
 */
abstract class OverlayBase<K extends JComponent> {
  protected final @NotNull SortableTableHeader<?> owner;
  protected final @NotNull K component;
  private int column;

  OverlayBase(final @NotNull SortableTableHeader<?> owner, final @NotNull K component, final int column) {
    this.owner = owner;
    this.component = component;
    this.column = column;
    owner.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent e) {
        updateBounds();
      }

      @Override
      public void componentMoved(final ComponentEvent e) {
        updateBounds();
      }
    });
    owner.addHierarchyListener(e -> {
      // Only showing and parent changes can move or hide the overlay; other hierarchy flags are
      // ignored.
      if ((e.getChangeFlags() & (HierarchyEvent.SHOWING_CHANGED | HierarchyEvent.PARENT_CHANGED)) != 0) updateBounds();
    });
    owner.addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsAdapter() {
      @Override
      public void ancestorMoved(final HierarchyEvent e) {
        updateBounds();
      }

      @Override
      public void ancestorResized(final HierarchyEvent e) {
        updateBounds();
      }
    });
    owner.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      @Override
      public void columnAdded(final TableColumnModelEvent e) {
        updateBounds();
      }

      @Override
      public void columnRemoved(final TableColumnModelEvent e) {
        updateBounds();
      }

      @Override
      public void columnMoved(final TableColumnModelEvent e) {
        updateBounds();
      }

      @Override
      public void columnMarginChanged(final ChangeEvent e) {
        updateBounds();
      }

      // Column selection does not move header cells, so it needs no update.
      @Override
      public void columnSelectionChanged(final ListSelectionEvent e) {
      }
    });
  }

  public final int getColumn() {
    return column;
  }

  public final void setColumn(final int column) {
    // Re-placed at once, so the overlay jumps to the new column without waiting for a header
    // event.
    this.column = column;
    updateBounds();
  }

  protected abstract boolean isOverlayVisible();

  protected abstract @NotNull Rectangle computeBounds(@NotNull LayoutHost host);

  /**
   * The header cell of a model column in host coordinates.
   */
  final @NotNull Rectangle getColumnBounds(final @NotNull LayoutHost host, final int modelColumn) {
    return host.convertRect(owner, owner.getHeaderBounds(modelColumn));
  }

  /**
   * Shows the component at its computed place, or takes it out of the host when it must not show.
   */
  public void updateBounds() {
    if (!isOverlayVisible()) {
      // A component that is already out of any parent is left alone, so repeated hides cost
      // nothing.
      if (component.getParent() != null) {
        final java.awt.Container parent = component.getParent();
        parent.remove(component);
        // The parent is repainted so the area the overlay covered is drawn again without it.
        parent.repaint();
      }
      return;
    }
    final LayoutHost host = LayoutHost.of(owner);
    // The component is added only when it is not already a child of the current host.
    if (component.getParent() != host) {
      host.addOverlay(component);
    }
    final Rectangle old = component.getBounds();
    final Rectangle bounds = computeBounds(host);
    // Many listeners may fire for one change; equal bounds skip setBounds, validate and repaint.
    if (!bounds.equals(old)) {
      component.setBounds(bounds);
      component.validate();
      // The union clears the old spot and paints the new one: old (10,0,50,20) and new
      // (30,0,50,20) repaint (10,0,70,20).
      host.repaint(old.union(bounds));
    }
  }
}
