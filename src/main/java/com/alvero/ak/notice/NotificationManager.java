/*
 * Shows and removes notification balloons in a stack placed in the host's layered pane just above
 * the modal layer. Each shown model maps to its balloon; show and dismiss keep that map and the
 * stack in step and then call relayout. relayout pins the stack to the top-right of the layered
 * pane at nearly full height. A model is shown at most once at a time, and a non-negative duration
 * dismisses it through a one-shot Swing timer.
 */
package com.alvero.ak.notice;

import com.alvero.ak.anchor.BalloonPanel;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.ui.Spacing;
import com.alvero.util.Assertions;
import com.alvero.util.EventThreadGuard;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

public final class NotificationManager {
    @NotNull
    private final ConfigHolder<?> host;
    @NotNull
    private final HashMap<NotificationModel, JComponent> notifications = new HashMap<>();
    @NotNull
    private final NotificationStack stack = new NotificationStack();

    public NotificationManager(@NotNull ConfigHolder<?> host) {
        this.host = host;
        install();
    }

    /**
     * Does nothing when EventThreadGuard.checksDisabled is set, so the stack is then never
     * attached. Otherwise the stack is attached once host.whenReady fires, and every resize of the
     * layered pane reruns relayout.
     */
    public void install() {
        if (EventThreadGuard.checksDisabled) {
            return;
        }
        host.whenReady(root -> {
            root.getLayeredPane().add(stack, JLayeredPane.MODAL_LAYER + 1, 0);

            root.getLayeredPane().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    relayout();
                }
            });
        });
    }

    @NotNull
    public final List<NotificationModel> getNotifications() {
        return new ArrayList<>(notifications.keySet());
    }

    public final void show(@NotNull NotificationModel model) {
        if (isShowing(model)) {
            return;
        }
        // Registering dismiss as a close action is what lets the balloon's close button remove it.
        model.addCloseAction(() -> dismiss(model));

        NotificationLayout balloonBuilder = new NotificationLayout(model);
        BalloonPanel<JComponent> panel = balloonBuilder.buildNotificationBalloon();
        notifications.put(model, panel);
        stack.addItem(panel);
        stack.revalidate();

        relayout();
        stack.repaint();
        int duration = model.getDuration();
        // A duration below zero, such as the model's default of -1, keeps the balloon until it is
        // closed; otherwise the timer fires once after that many milliseconds.
        if (duration >= 0) {
            Timer timer = new Timer(duration, e -> dismiss(model));
            timer.setRepeats(false);
            timer.start();
        }
    }

    public final void dismiss(@NotNull NotificationModel model) {
        if (!isShowing(model)) {
            return;
        }
        JComponent component = notifications.remove(model);
        if (component == null) {
            Assertions.fail();
        }
        stack.removeItem(component);
        stack.revalidate();
        relayout();
        stack.repaint();
    }

    /**
     * Iterates the copy from getNotifications because dismiss removes entries from the map. A
     * model matches only when the value stored under key is the very key object.
     */
    public void dismissByData(@NotNull Object key) {
        getNotifications().stream()
                .filter(notice -> notice.getData(key) == key) // identity comparison
                .forEach(this::dismiss);
    }

    public final boolean isShowing(@NotNull NotificationModel model) {
        EventThreadGuard.checkOffEventThread();
        return notifications.containsKey(model);
    }

    @NotNull
    private JLayeredPane getLayeredPane() {
        return host.getFrame().getLayeredPane();
    }

    /**
     * The stack hides when empty. Its right edge sits Spacing.scale(0.75) in from the layered
     * pane's right side and its top Spacing.scale(0.75) down. Its height leaves the same margin at
     * the bottom, so items laid out from the bottom end up at the lower right.
     */
    private void relayout() {
        boolean visible = stack.getComponentCount() > 0;
        stack.setVisible(visible);
        JLayeredPane parent = getLayeredPane();
        Dimension size = stack.getPreferredSize();
        stack.setBounds(parent.getWidth() - size.width - Spacing.scale(0.75),
                Spacing.scale(0.75),
                size.width,
                parent.getHeight() - Spacing.scale(1.5)
        );
        stack.validate();
        stack.repaint();
    }
}
