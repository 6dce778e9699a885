/*
 * Internal action on control P that toggles a plain panel in the theme background colour over the
 * frame's layered pane. The screenshotPanel field holds the toggle state: null means no overlay is
 * shown. A second invocation removes the panel. The popup stays open after the action runs.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.layers.Layers;
import com.alvero.ui.laf.theme.Theme;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenshotHelperAction extends ToolbarAction {

    @Nullable
    private JComponent screenshotPanel;

    public ScreenshotHelperAction() {
        setText2("(Internal) Screenshot Helper");
        setAcceleratorText("control P");
    }

    @Override
    public boolean keepsPopupOpen() {
        return true;
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
        // requireValue is reached only when prepare has found a frame in the context, since the
        // action is disabled otherwise.
        JLayeredPane layer = ctx.requireValue(DataKeys.FrameKey).getLayeredPane();
        if (screenshotPanel == null) {
            JPanel p = new JPanel();
            p.setBackground(Theme.BACKGROUND);
            // The overlay layer places the panel above the normal content; its bounds are set once
            // from the pane's current size and do not follow later resizes.
            layer.add(p, Layers.OVERLAY_LAYER);
            p.setBounds(0, 0, layer.getWidth(), layer.getHeight());
            screenshotPanel = p;
        } else {
            layer.remove(screenshotPanel);
            // Repainting after removal redraws the area the panel covered, which would otherwise
            // keep showing the old overlay.
            layer.repaint();
            screenshotPanel = null;
        }
    }

    @Override
    public void prepare(@NotNull DataContext ctx) {
        setEnabled(ctx.hasValue(DataKeys.FrameKey));
    }
}
