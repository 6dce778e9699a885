/*
 * Tracks whether one attached JComponent is showing and turns Swing's component, hierarchy and
 * ancestor events into simpler callbacks. Resizes, and ancestor moves other than window moves,
 * call onBoundsChanged while the component shows. A hierarchy change that flips the showing state
 * calls onShowStart or onHideStart at once and queues onShown or onHidden on the event queue.
 * attach must come before any event, since the handlers expect a component to be set.
 */
package com.alvero.ui;

import com.alvero.util.Assertions;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VisibilityWatcher implements ComponentListener, HierarchyListener, AncestorListener {
  @Nullable private JComponent component;
  /**
   * The last known isShowing value; comparing against it makes repeated hierarchy events fire
   * callbacks only on a real change.
   */
  private boolean showing;

  protected VisibilityWatcher() {
    super();
  }

  public VisibilityWatcher(@NotNull JComponent component) {
    attach(component);
  }

  public final void attach(@NotNull JComponent component) {
    // Detaching first lets attach be called again without leaving listeners on the old component.
    detach();

    this.component = component;
    // Seeded from the current state, so attaching an already visible component does not report it
    // as newly shown.
    showing = component.isShowing();

    component.addAncestorListener(this);
    component.addComponentListener(this);
    component.addHierarchyListener(this);
  }

  public final void detach() {
    if (component != null) {
      component.removeAncestorListener(this);
      component.removeComponentListener(this);
      component.removeHierarchyListener(this);
      component = null;
     }
  }

  @Nullable
  protected final JComponent getComponent() {
    return component;
  }

  protected void onBoundsChanged() {}

  protected void onShowStart() {}

  protected void onShown() {}

  protected void onHideStart() {}

  protected void onHidden() {}

  private void updateIfShowing() {
    @Nullable final JComponent component = this.component;
    if (component == null) Assertions.fail();

    if (component.isShowing()) {
      onBoundsChanged();
    }
  }

  private void notifyShowing(boolean showing) {
    if (showing) {
      onShown();
    } else {
      onHidden();
    }
  }

  @Nullable
  private Runnable checkShowingChange() {
    @Nullable final JComponent component = this.component;
    if (component == null) Assertions.fail();

    final boolean nowShowing = component.isShowing();
    if (showing == nowShowing) return null;

    showing = nowShowing;

    // For example, going from hidden to shown calls onShowStart now and queues onShown; a second
    // event before the queued call runs sees no change and returns null.
    if (nowShowing) {
      onShowStart();
      return () -> notifyShowing(true);
    } else {
      onHideStart();
      return () -> notifyShowing(false);
    }
  }

  @Override
  public final void ancestorAdded(@NotNull AncestorEvent event) {}

  @Override
  public final void ancestorRemoved(@NotNull AncestorEvent event) {}

  @Override
  public final void ancestorMoved(@NotNull AncestorEvent event) {
    // Moves of a top-level window are skipped; only moves of ancestors inside it count.
    if (event.getAncestor() instanceof Window) return;

    updateIfShowing();
  }

  @Override
  public final void componentResized(@NotNull ComponentEvent event) {
    updateIfShowing();
   }

  @Override
  public final void componentMoved(@NotNull ComponentEvent event) {}

  @Override
  public final void componentShown(@NotNull ComponentEvent event) {}

  @Override
  public final void componentHidden(@NotNull ComponentEvent event) {}

  /**
   * Only hierarchy events update the stored showing state; shown, hidden and moved component
   * events and ancestor add or remove events are ignored.
   */
  @Override
  public void hierarchyChanged(HierarchyEvent event) {
    final Runnable updater = checkShowingChange();
    if (updater != null) {
      EventQueue.invokeLater(updater);
    }
  }
}
