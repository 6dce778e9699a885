/*
 * Presents a TreeModel2 as a Swing TreeModel. Queries are forwarded after turning Swing node
 * objects into elements with toElement. Source events are re-fired to the registered Swing
 * listeners: a node change as treeNodesChanged on that node's path, any structure change as
 * treeStructureChanged on the root path. Editing through valueForPathChanged is not supported.
 */
package com.alvero.ak.table;

import com.alvero.util.Checks;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

final class TreeModelAdapter<T> implements TreeModel {
  @NotNull private final TreeModel2<T> source;
  @NotNull private final ArrayList<TreeModelListener> listeners = new ArrayList<>();

  TreeModelAdapter(@NotNull final TreeModel2<T> source) {
    this.source = source;

    source.addListener(new TreeModel2.Listener<T>() {
      @Override
      public void nodeChanged(@NotNull TreeModel2<T> sender, @NotNull T node) {
        final TreePath path = source.getPath(node);
        final TreeModelEvent event = new TreeModelEvent(TreeModelAdapter.this, path);
        for (TreeModelListener listener : listeners) {
          listener.treeNodesChanged(event);
        }
      }

      @Override
      public void structureChanged(@NotNull TreeModel2<T> sender, @NotNull TreeModel2.Change change) {
        // The Change argument is not used; listeners are always told that the tree changed from
        // the root down.
        final TreeModelEvent event = new TreeModelEvent(TreeModelAdapter.this, source.getRootPath());
        for (TreeModelListener listener : listeners) {
          listener.treeStructureChanged(event);
        }
      }
    });
  }

  @NotNull
  private T castElement(Object object) {
    return (T) object;
  }

  @Override
  public Object getRoot() {
    return source.root;
  }

  @Override
  public Object getChild(Object parent, int index) {
    // Fetches the full children array on every call; an index out of range throws
    // ArrayIndexOutOfBoundsException.
    return source.getChildren(source.toElement(parent))[index];
  }

  @Override
  public final int getChildCount(Object parent) {
    return source.getChildren(source.toElement(parent)).length;
  }

  @Override
  public boolean isLeaf(Object node) {
    // The root is no element; subclasses take isLeaf's element as not null.
    return node != source.root && source.isLeaf(source.toElement(node));
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    // Unlike parent, the child is only cast, not passed through toElement.
    return source.getIndexOfChild(source.toElement(parent), castElement(child));
  }

  @Override
  public final void addTreeModelListener(@NotNull TreeModelListener l) {
    // Registering the same listener twice goes to Checks.fail.
    if (listeners.contains(l)) {
      Checks.fail();
    }
    listeners.add(l);
  }

  @Override
  public final void removeTreeModelListener(@NotNull TreeModelListener l) {
    listeners.remove(l);
  }
}
