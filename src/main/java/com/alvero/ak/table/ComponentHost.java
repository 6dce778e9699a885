package com.alvero.ak.table;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.beans.PropertyChangeListener;

/**
 * A component that serves another one without being shown itself (the tree of a tree table):
 * each host* member stands for the Swing member of the same name that the component disables.
 */
public interface ComponentHost {
  void hostInit();

  void hostDispose();

  void hostValidate();

  void hostInvalidate();

  void hostRevalidate();

  void hostPaintBorder(Graphics g);

  void hostPaintChildren(Graphics g);

  void hostRepaint();

  void hostRepaint(Rectangle r);

  void hostRepaint(long tm, int x, int y, int width, int height);

  DropTarget hostGetDropTarget();

  void hostAddPropertyChangeListener(PropertyChangeListener listener);

  void hostRemovePropertyChangeListener(PropertyChangeListener listener);

  void firePropertyFlags(String propertyName, boolean oldValue, boolean newValue);

  void firePropertyValues(String propertyName, Object oldValue, Object newValue);
}
