/*
 * Paints a toolbar button for a ToolbarAction and drives hover popups that all buttons share. The
 * button mirrors its action: icon, disabled icon, size and tooltip are refreshed from it. A
 * property listener is attached only while the button is displayable and repaints or refreshes
 * when the action changes. A click prepares the action, checks that it is enabled, records usage
 * and performs it, with actionRunning blocking popups meanwhile. Popup state is static (one popup,
 * its action, one pending task and a single-shot 250 ms timer): entering a button schedules its
 * popup, leaving schedules a hide, and entering the popup cancels the pending step. Popups go into
 * the ancestor ConfigEditor's popup layer, just below the button.
 */
package com.alvero.ak.actions;

import com.alvero.ui.ColorPair;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.MouseAdapterBase;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.frame.ConfigEditor;
import com.alvero.tooltip.TooltipAnchor;
import com.alvero.tooltip.TooltipManager;
import com.alvero.ui.laf.icons.IconHelper;
import com.alvero.ui.laf.paint.ColorFill;
import com.alvero.ui.laf.paint.HoverEffect;
import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.ObjectUtil;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.Logger2.Log;
import com.alvero.statistics.UsageStatistics;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolbarButton extends JComponent {
    public static final @NotNull String paintBorderKey = "toolbarButton.paintBorder";
    public static final @NotNull String hoverCursorKey = "toolbarButton.hoverCursor";
    public static final @NotNull String rolloverColorKey = "toolbarButton.rolloverColor";
    public static final @NotNull String earlyUpdateKey = "toolbarButton.earlyUpdate";

    /**
     * Size used when the action gives no icon size.
     */
    private static final @NotNull Dimension buttonSize = new Dimension(22, 22);
    /**
     * Arc width and height for both the background fill and the border.
     */
    private static final int cornerRadius = 7;

    private @Nullable ToolbarAction action;
    /**
     * Rebuilt on every updateUI; colorAnimator is built on it, so the painter must exist before
     * updateColors runs.
     */
    protected HoverEffect painter;
    private ColorFill colorAnimator;
    private final @NotNull ButtonPropertyListener propertyListener = new ButtonPropertyListener();
    /**
     * When set, overrides the cursor taken from the action's hoverCursorKey value.
     */
    private @Nullable Cursor customCursor;
    /**
     * Mouse-press state of this button, separate from the action's own pressed flag;
     * computeBackground checks both.
     */
    private boolean pressed;
    private boolean hovered;

    /**
     * Cached disabled form of the action's small icon, rebuilt by updateIcon.
     */
    private @Nullable Icon icon;

    /**
     * Static, so at most one popup is open across all buttons; popupAction records whose action
     * owns it.
     */
    private static @Nullable JComponent popup;
    private static @Nullable ToolbarAction popupAction;
    private boolean actionRunning;
    /**
     * Task the timer runs once after its delay and then clears; schedulePopup replaces it and
     * cancelPopup drops it.
     */
    private static @Nullable Runnable pendingPopup;
    private static final @NotNull Timer popupTimer =
        new Timer(
            250,
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (pendingPopup != null) {
                        pendingPopup.run();
                        pendingPopup = null;
                    }
                }
            });

    static {
        // One-shot: each start waits the full 250 ms again, and a stopped timer never fires.
        popupTimer.setRepeats(false);
    }

    /**
     * Creates a button with no action.
     */
    public ToolbarButton() {
        this(null);
    }

    /**
     * Creates a button with an action.
     *
     * @param action an action for the button, may be {@code null}
     */
    public ToolbarButton(@Nullable ToolbarAction action) {
        // The button does not take keyboard focus when clicked.
        setFocusable(false);
        addMouseListener(new ButtonMouseListener());

        // setAction runs before updateUI and needs no painter; it attaches no listener here
        // because the button is not yet displayable.
        setAction(action);
        addMouseListener(
            new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    setCursor(getHoverCursor());
                    HoverTracker.enter();
                    final Runnable runnable = () -> showPopup();
                    int height = getHeight();
                    // For height 22: 11 + 2 = 13. If a popup is already open and the pointer
                    // enters above y 13, this button's popup replaces it at once; otherwise it
                    // waits for the timer.
                    int magicOffset = height / 2 + height / 8;
                    if (popup != null && e.getY() < magicOffset) {
                        runnable.run();
                    } else {
                        schedulePopup(runnable);
                    }
                }

                @Override
                public void mouseExited(@NotNull MouseEvent e) {
                    setCursor(null);
                    // Leaving the button schedules a hide, which entering the popup can cancel.
                    ToolbarButton.handleExit(e);
                }
            });
        addAncestorListener(
            new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {}

                public void ancestorRemoved(AncestorEvent event) {
                    // Once the button leaves its hierarchy, the shared popup is hidden on a later
                    // event-queue pass.
                    EventQueue.invokeLater(() -> hidePopup());
                }

                public void ancestorMoved(AncestorEvent event) {}
            });
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Each hover change repaints the button, so the animated fill is redrawn.
        painter = new HoverEffect(this) {
            @Override
            public void onHoverChanged() {
                repaint();
            }
        };
        updateColors();
    }

    public final @Nullable ToolbarAction getAction() {
        return action;
    }

    public final void setAction(@Nullable ToolbarAction act) {
        // Setting the same action again is a no-op, so the listener is never registered twice.
        if (Objects.equals(action, act)) {
            return;
        }

        // The listener leaves the old action before the swap. It is attached to the new one only
        // when displayable, because addNotify attaches it otherwise and removeNotify detaches it.
        detachListener();
        action = act;
        refresh();
        if (isDisplayable()) {
            attachListener();
        }
    }

    /**
     * Every context created here also runs the action's prepare step.
     */
    private @NotNull DataContext createContext() {
        DataContext result = ContextUtil.createContext(ToolbarButton.this);
        if (action != null) {
            action.prepare(result);
        }
        return result;
    }

    private void updateSize() {
        // With no icon size on the action, both preferred and minimum size become 22 by 22.
        Dimension d = ObjectUtil.orDefault(action != null ? action.getIconSize() : null, buttonSize);
        setPreferredSize(d);
        setMinimumSize(d);
    }

    /**
     * With a name "Save" and an accelerator, this gives "Save  (" + the formatted keystroke + ")",
     * with two spaces; it is null when there is no action or no name.
     */
    private @Nullable String buildTooltip() {
        if (action == null) {
            return null;
        }

        String name = action.getName();
        if (name == null) {
            return null;
        }

        StringBuilder s = new StringBuilder(name);
        KeyStroke accelerator = action.getAccelerator();
        if (accelerator != null) {
            s.append("  (");
            s.append(SwingUtils.formatKeyStroke(accelerator));
            s.append(')');
        }

        return s.toString();
    }

    private void updateTooltip() {
        TooltipManager tt = TooltipManager.getInstance();
        tt.setTooltipText(this, buildTooltip());
        // The anchor comes from the action's tooltipPositionKey value, or null without an action.
        tt.setAnchor(
            this,
            action != null ? (TooltipAnchor) action.getValue(ToolbarAction.tooltipPositionKey) : null);
    }

    public final boolean isPressed() {
        return pressed;
    }

    public final void setPressed(boolean pr) {
        if (pressed == pr) {
            return;
        }
        this.pressed = pr;
        repaint();
    }

    public final @NotNull Color getRolloverColor() {
        ColorPair defaultColor = Theme.palette.buttonRollover;
        if (action == null) {
            return defaultColor;
        }
        Color result = (Color) action.getValue(rolloverColorKey);
        if (result == null) {
            result = defaultColor;
        }
        return result;
    }

    private void updateColors() {
        Color rolloverFg = getRolloverColor();
        // Fades from the rollover color at alpha 0 to the full color as the painter's hover state
        // changes, so a resting button has a transparent fill.
        colorAnimator =
            new ColorFill(
                painter,
                Theme.withAlpha(rolloverFg, 0),
                rolloverFg);
    }

    public final boolean isHovered() {
        return hovered;
    }

    public final void setHovered(boolean h) {
        if (hovered == h) {
            return;
        }
        hovered = h;
        // The painter animates the change; the flag itself is also read by computeBackground and
        // computeBorderColor.
        painter.setHovered(h);
    }

    private int centerOffset(int totalHeight, @Nullable Icon ic) {
        // For a height of 22 and a 16-pixel icon, the offset is (22 - 16) / 2 = 3; with no icon,
        // 16 is assumed.
        return (totalHeight - iconHeight(ic)) / 2;
    }

    private int iconHeight(@Nullable Icon ic) {
        return ic != null ? ic.getIconHeight() : 16;
    }

    @Override
    public int getBaseline(int width, int height) {
        Icon ic = getIcon();
        // The baseline is the icon's bottom edge: for a height of 22 and a 16-pixel icon, 3 + 16 =
        // 19.
        return centerOffset(height, ic) + iconHeight(ic);
    }

    /**
     * Covers the whole subtree present at call time, so pointer moves over any child of the popup
     * reach the listener.
     */
    @SuppressWarnings("SameParameterValue")
    private static void addMouseListenerRecursive(
        @NotNull Component c, MouseListener mouseListener) {
        c.addMouseListener(mouseListener);
        if (c instanceof Container) {
            Container container = (Container) c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                addMouseListenerRecursive(container.getComponent(i), mouseListener);
            }
        }
    }

    public void showPopup() {
        if (!isShowing()) {
            return;
        }

        // Never show a popup while an action is running.
        if (actionRunning) {
            return;
        }

        // A popup already open for this same action is kept. One for another action is closed by
        // hidePopup below and replaced.
        if (popup != null) {
            if (popupAction == null) {
                Assertions.fail();
            }
            if (popupAction == action) {
                return;
            }
        }

        hidePopup();

        // hidePopup has already run, so entering a button without a PopupAction still closes
        // another button's popup.
        if (!(action instanceof PopupAction)) {
            return;
        }
        final PopupAction action = (PopupAction) this.action;

        JComponent popupContent = action.createPopupContent();
        // Null content shows nothing; any earlier popup is already gone.
        if (popupContent == null) {
            return;
        }

        JComponent p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createLineBorder(Theme.palette.popupBorder));
        p.add(popupContent);

        // Escape anywhere in the focused window closes the popup.
        p.registerKeyboardAction(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    hidePopup();
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter pressed inside the popup acts like a click: prepare through createContext, then,
        // if enabled, hide, record usage and perform while actionRunning blocks new popups.
        p.registerKeyboardAction(
            new ActionListener() {
                @SuppressWarnings("ProhibitedExceptionThrown")
                @Override
                public void actionPerformed(ActionEvent e) {
                    DataContext context = createContext();
                    if (ToolbarButton.this.action.isEnabled()) {
                        hidePopup();
                        actionRunning = true;
                        try {
                            UsageStatistics.getInstance().recordFeature(ToolbarButton.this.action);
                            ToolbarButton.this.action.perform(context);
                        } finally {
                            actionRunning = false;
                        }
                    }
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ConfigEditor configEditor =
            SwingUtils.findAncestor(ConfigEditor.class, this);
        if (configEditor == null) {
            Assertions.fail();
        }
        JLayeredPane layeredPane = configEditor.getLayeredPane();
        // The point (0, height) is the button's lower-left corner, converted into layered-pane
        // coordinates so the popup opens right below the button.
        Point upperLeft = SwingUtilities.convertPoint(this, 0, getHeight(), layeredPane);
        Dimension size = p.getPreferredSize();
        Rectangle bounds;
        PopupAction.Alignment anchor = action.getAlignment();
        // LEFT aligns the popup's left edge with the button; CENTER centers it under the button;
        // any other value throws UnexpectedTypeException.
        if (anchor == PopupAction.Alignment.LEFT) {
            bounds = new Rectangle(upperLeft.x, upperLeft.y, size.width, size.height);
        } else {
            if (anchor == PopupAction.Alignment.CENTER) {
                bounds =
                    new Rectangle(
                        upperLeft.x + (getWidth() - size.width) / 2,
                        upperLeft.y,
                        size.width,
                        size.height);
            } else {
                throw new UnexpectedTypeException(anchor);
            }
        }

        // If the popup runs past the pane's right edge, it is right-aligned with the button when
        // that stays at x >= 0. For example, with a pane 800 wide, a button at 760 and 22 wide,
        // and a popup 200 wide, x becomes 760 + 22 - 200 = 582.
        if (bounds.x + bounds.width > layeredPane.getWidth()
            && upperLeft.x + getWidth() - size.width >= 0) {
            bounds.x = upperLeft.x + getWidth() - size.width;
        }
        // A centered popup can start left of the pane. For example, with a button at 10 and 22
        // wide and a popup 200 wide, x = 10 + (22 - 200) / 2 = -79; since 10 + 200 fits, x falls
        // back to 10.
        if (bounds.x < 0 && upperLeft.x + bounds.width < layeredPane.getWidth()) {
            bounds.x = upperLeft.x;
        }

        p.setBounds(bounds);

        configEditor.getPopupLayer().addPopup(p);
        layeredPane.repaint(bounds);

        // Entering the popup cancels a scheduled hide; leaving it schedules one, just like leaving
        // the button.
        addMouseListenerRecursive(
            p,
            new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    cancelPopup();
                }

                @Override
                public void mouseExited(@NotNull MouseEvent e) {
                    ToolbarButton.handleExit(e);
                }
            });

        // Shared state is recorded only once the popup is actually in the layer.
        popup = p;
        popupAction = this.action;
    }

    /**
     * Static: closes whichever button's popup is open, clears the shared state and drops any
     * pending task.
     */
    private static void hidePopup() {
        EventThreadGuard.checkOffEventThread();

        if (popup == null) {
            return;
        }
        Container parent = popup.getParent();
        if (parent == null) {
            Assertions.fail();
        }
        parent.remove(popup);
        parent.revalidate();
        parent.repaint();
        popup = null;
        popupAction = null;
        cancelPopup();
    }

    private void refresh() {
        updateIcon();
        updateSize();
        updateTooltip();
    }

    private void attachListener() {
        if (action != null) {
            action.addPropertyChangeListener(propertyListener);
        }
    }

    private void detachListener() {
        if (action != null) {
            action.removePropertyChangeListener(propertyListener);
        }
    }

    /**
     * Refreshes on becoming displayable, since the listener was detached while the action may have
     * changed.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        refresh();
        attachListener();
        // The context is thrown away; it is created only so the action's prepare step runs.
        if (action != null && Boolean.TRUE.equals(action.getValue(earlyUpdateKey))) {
            // Let the action prepare itself right away
            createContext();
        }
    }

    @Override
    public void removeNotify() {
        detachListener();
        super.removeNotify();
    }

    /**
     * No fill when there is no action or it is disabled. When not pressed, the animated rollover
     * color is used, hovered or not. When pressed by mouse or by the action's flag, the fill is
     * buttonPressedRollover while hovered and buttonRollover otherwise.
     */
    private @Nullable Color computeBackground() {
        if (action == null || !action.isEnabled()) {
            return null;
        }
        Theme.Palette colors = Theme.palette;
        if (hovered) {
            if (!pressed && !action.isPressed()) {
                return colorAnimator.getColor();
            }
            return colors.buttonPressedRollover;
        }
        if (!pressed && !action.isPressed()) {
            return colorAnimator.getColor();
        }
        return colors.buttonRollover;
    }

    public final @Nullable Icon getIcon() {
        if (action == null) {
            return null;
        }
        // A disabled action shows the cached icon built by updateIcon.
        return action.isEnabled() ? getEnabledIcon() : getDisabledIcon();
    }

    public final @Nullable Icon getEnabledIcon() {
        return action != null ? action.getSmallIcon() : null;
    }

    public final @Nullable Icon getDisabledIcon() {
        return icon;
    }

    private void updateIcon() {
        icon = null;
        if (action == null) {
            return;
        }
        Icon ic = getEnabledIcon();
        if (ic != null) {
            // Rebuilt on each action change and each SMALL_ICON change, so the cache follows the
            // enabled icon.
            icon = IconHelper.wrap(ic).toDisabled();
        }
    }

    /**
     * The custom cursor wins; otherwise the action's hoverCursorKey value is used, or null.
     */
    public @Nullable Cursor getHoverCursor() {
        if (customCursor != null) {
            return customCursor;
        }
        return action != null
            ? (Cursor)
            action.getValue(hoverCursorKey)
            : null;
    }

    public void setHoverCursor(@Nullable Cursor hoverCursor) {
        this.customCursor = hoverCursor;
    }

    private @Nullable Color computeBorderColor() {
        if (action == null) {
            return null;
        }
        if (!Boolean.TRUE.equals(action.getValue(paintBorderKey))) {
            return null;
        }
        // A border is drawn only when the action's paintBorderKey value is TRUE, the action is
        // enabled, and the button is hovered or pressed.
        return action.isEnabled() && (hovered || pressed)
            ? Theme.palette.buttonBorder
            : null;
    }

    @Override
    protected void paintComponent(@NotNull Graphics graphics) {
        // restore runs in the finally block, even when a paint step throws.
        PainterGraphics g = new PainterGraphics(graphics);
        try {
            g.enableAntialiasing();
            int w = getWidth();
            int h = getHeight();
            Color bg = computeBackground();
            if (bg != null) {
                g.setColor(bg);
                g.fillRoundRect(0, 0, w, h, cornerRadius, cornerRadius);
            }

            Color border = computeBorderColor();
            if (border != null) {
                g.setColor(border);
                // A zero-width stroke draws the thinnest possible line.
                g.setStroke(new BasicStroke(0));
                // Width and height minus one keep the outline inside the component's bounds.
                g.drawRoundRect(0, 0, w - 1, h - 1, cornerRadius, cornerRadius);
            }

            Icon ic = getIcon();
            if (ic != null) {
                int dx = (w - ic.getIconWidth()) / 2;
                int dy = centerOffset(h, ic);
                // The icon is painted on the original graphics with no component argument.
                ic.paintIcon(null, graphics, dx, dy);
            }
        } finally {
            g.restore();
        }
    }

    /**
     * Only the most recently scheduled task can run: entering button A and then button B within
     * 250 ms leaves only B's popup task.
     */
    private static void schedulePopup(@NotNull Runnable runnable) {
        cancelPopup();
        pendingPopup = runnable;
        popupTimer.start();
    }

    private static void cancelPopup() {
        pendingPopup = null;
        popupTimer.stop();
    }

    private static void handleExit(@NotNull MouseEvent e) {
        final int buttonsMask =
            InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
        // While any mouse button is held, leaving schedules no hide.
        if ((e.getModifiersEx() & buttonsMask) != 0) {
            return;
        }
        schedulePopup(
            () -> {
                // When the timer fires, the popup stays if HoverTracker still reports a current
                // entry.
                if (HoverTracker.getCurrent() != null) {
                    return;
                }
                hidePopup();
            });
    }

    private final class ButtonMouseListener extends MouseAdapterBase {
        @Override
        public void mousePressed(@NotNull MouseEvent e) {
            // Only a plain left press, not a popup trigger, marks the button pressed.
            if (!e.isPopupTrigger() && e.getButton() == MouseEvent.BUTTON1) {
                setPressed(true);
            }
        }

        @SuppressWarnings("ProhibitedExceptionThrown")
        @Override
        public void onClick(@NotNull MouseEvent e) {
            if (action == null) {
                return;
            }
            DataContext context = createContext();
            if (action.isEnabled()) {
                Boolean doNotCancelPopup =
                    (Boolean) action.getValue(ToolbarAction.doNotCancelPopupKey);
                if (!Boolean.TRUE.equals(doNotCancelPopup)) {
                    hidePopup();
                }
                actionRunning = true;
                try {
                    UsageStatistics.getInstance().recordFeature(action);
                    action.perform(context);
                } finally {
                    actionRunning = false;
                }
            }
        }

        @Override
        public void mouseReleased(@NotNull MouseEvent e) {
            // A release always clears the pressed look. After the event finishes, hover is cleared
            // if the pointer is no longer over the button; errors from that check are only logged.
            setPressed(false);
            super.mouseReleased(e);
            EventQueue.invokeLater(
                () -> {
                    try {
                        if (getMousePosition() == null) {
                            clearHover();
                        }
                    } catch (Exception exc) {
                        Log.error(exc);
                    }
                });
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            setHovered(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            clearHover();
        }

        private void clearHover() {
            setHovered(false);
        }
    }

    /**
     * Changes to the icon rebuild the disabled icon and repaint. Enabled or pressed changes only
     * repaint. Name or accelerator changes rebuild the tooltip, and rollover color changes rebuild
     * the animator. Other keys, including icon size, are ignored until the next refresh.
     */
    private final class ButtonPropertyListener implements PropertyChangeListener {
        @Override
        public void propertyChange(@NotNull PropertyChangeEvent evt) {
            String pname = evt.getPropertyName();

            if (ToolbarAction.SMALL_ICON.equals(pname)) {
                updateIcon();
                repaint();
                return;
            }

            if ("enabled".equals(pname) || ToolbarAction.pressedKey.equals(pname)) {
                repaint();
                return;
            }

            if (ToolbarAction.NAME.equals(pname) || ToolbarAction.ACCELERATOR_KEY.equals(pname)) {
                updateTooltip();
                return;
            }

            if (rolloverColorKey.equals(pname)) {
                updateColors();
                repaint();
            }
        }
    }
}
