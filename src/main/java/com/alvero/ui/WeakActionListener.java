/*
 * Forwards action events to a listener held only through a weak reference, so this wrapper does
 * not keep that listener reachable; after it is collected, events are silently dropped.
 */
package com.alvero.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

/**
 * ActionListener which uses a WeakRefernce to the supplied ActionListener
 */
public final class WeakActionListener implements ActionListener {
  private final WeakReference<ActionListener> listenerRef;

  public WeakActionListener(ActionListener listener) {
    listenerRef = new WeakReference<>(listener);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    final ActionListener listener = listenerRef.get();
    if (listener != null) listener.actionPerformed(e);
  }
}
