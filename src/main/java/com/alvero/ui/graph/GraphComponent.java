/*
 * Wraps a GraphView of the model in a scroll pane and creates two toolbar actions that change the
 * view's zoom. The actions are only built here; they must be placed in a toolbar or menu by other
 * code. Each action reads the view's current zoom when prepared and passes its own factor to the
 * view when performed. A listener on the viewport makes the view lay itself out again whenever the
 * visible area changes size.
 */
package com.alvero.ui.graph;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.Icons;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.NotNull;

/**
 * A flame graph in a scroll pane, with the actions that zoom it.
 */
public class GraphComponent<T> extends JPanel {
  @NotNull
  private final GraphView<T> view;
  @NotNull
  private final ToolbarAction zoomInAction;
  @NotNull
  private final ToolbarAction zoomOutAction;

  public GraphComponent(@NotNull GraphModel<T> model, @NotNull Icons icons) {
    super(new BorderLayout());
    view = new GraphView<>(model);
    JScrollPane scrollPane = new JScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                             ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBorder(null);
    // When the viewport resizes, the view is revalidated so its layout is computed again for the
    // new visible area.
    scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        view.revalidate();
      }
    });
    add(scrollPane, BorderLayout.CENTER);
    // A factor of 2 is given for zooming in and 0.5 for zooming out.
    zoomInAction = new ZoomAction("Zoom In", 2);
    zoomOutAction = new ZoomAction("Zoom Out", 0.5);
  }

  @NotNull
  public final GraphView<T> getView() {
    return view;
  }

  @NotNull
  public final ToolbarAction getZoomInAction() {
    return zoomInAction;
  }

  @NotNull
  public final ToolbarAction getZoomOutAction() {
    return zoomOutAction;
  }

  private final class ZoomAction extends ToolbarAction {
    private final double factor;

    ZoomAction(@NotNull String text, double factor) {
      this.factor = factor;
      setText2(text);
    }

    @Override
    public void prepare(@NotNull DataContext context) {
      // Zooming in is always enabled; zooming out is enabled only while the zoom is above 1, so at
      // zoom 2 one zoom out is allowed and at zoom 1 none.
      setEnabled(factor > 1 || view.getZoom() > 1);
    }

    @Override
    public void perform(@NotNull DataContext context) {
      // The factor is passed to the view unchanged.
      view.zoom(factor);
    }
  }
}
