/*
 * Extends the base usage statistics with desktop collection. At start it records each screen's
 * resolution. It copies the proxy type into a property whenever proxy settings change. A
 * one-second Swing timer adds elapsed time to the current session and to every visible registered
 * component. The constructor builds the timer, the consent setting and the listener pair, then
 * calls init, which starts the listener and timer and may show a one-time consent notice whose
 * buttons set the sending preference. dispose undoes the listener and timer before the base class
 * stops its scheduler.
 */
package com.alvero.statistics;

import com.alvero.component.DisposableRegistry;
import com.alvero.dialog.json.GsonHolder;
import com.alvero.component.SaveScheduler;
import com.alvero.proxy.ProxySettings;
import com.alvero.proxy.ProxySettingsListener;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Anchor;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.ui.laf.theme.ButtonStyle;
import com.alvero.util.Pair;
import com.alvero.util.Logger2.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DialogUsageStatistics extends UsageStatistics {
    /**
     * The base constructor runs first and checks its own four arguments, so those checks repeat
     * here. init must stay the last step because the overridden init reads timer and bus, which
     * are only assigned just above it.
     */
    public DialogUsageStatistics(@NotNull File statsDirectory, @NotNull SaveScheduler saves, @NotNull DisposableRegistry disposer, @NotNull NotificationManager dialogManager, @NotNull SettingsRegistry settingsRegistry, @NotNull ProxySettingsManager proxyBus) {
        super(statsDirectory, saves, disposer, settingsRegistry);
        if (statsDirectory == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (saves == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (disposer == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (dialogManager == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        if (settingsRegistry == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        if (proxyBus == null) {
            throw new IllegalArgumentException("Parameter 6 must not be null");
        }
        // Seeding with the current time lets the first tick measure about one second instead of
        // taking the zero branch in tick and discarding it.
        this.lastTickMillis = System.currentTimeMillis();
        // A javax.swing.Timer fires on the event dispatch thread, so tick walks the component tree
        // and edits the session on the same thread that changes the UI.
        this.timer = new Timer(1000, event -> {
            tick();
        });
        this.dialogHost = dialogManager;
        // Defaults to false, so the consent notice keeps appearing until one of its buttons is
        // pressed.
        this.dialogShownPreference = new BooleanSetting(settingsRegistry, "send-statistics.dialog-shown", false);
        // Keeping the listener in the pair means dispose removes the very object that init added.
        this.bus = new Pair<>(proxyBus, (ProxySettingsListener) this::onProxyChanged);
        init();
    }

    @Override // UsageStatistics
    protected void init() {
        super.init();
        // One entry per screen device, taken from the bounds of its default configuration; a
        // 1920x1080 screen adds DisplayResolution(1920, 1080).
        ArrayList<DisplayResolution> res = new ArrayList<>();
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (GraphicsDevice t : screens) {
            Rectangle bounds = t.getDefaultConfiguration().getBounds();
            res.add(new DisplayResolution(bounds.width, bounds.height));
            Log.info("Display resolution: " + bounds.width + "x" + bounds.height);
        }
        // This replaces any display list that super.init() loaded from the statistics file, so
        // only the current screens are kept.
        this.data.displays = res;
        this.bus.getFirst().addListener(this.bus.getSecond());
        this.timer.start();
        showConsentDialog();
    }

    @Override // UsageStatistics, Disposable
    public void dispose() {
        // The listener and timer stop before the base dispose shuts down the send loop, so no tick
        // or proxy update touches the data afterwards.
        this.bus.getFirst().removeListener(this.bus.getSecond());
        this.timer.stop();
        super.dispose();
    }

    private void onProxyChanged(@NotNull ProxySettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Only the proxy type is stored, as compact JSON, so other proxy settings never reach the
        // statistics.
        setProperty("proxy", GsonHolder.compactGson.toJson(settings.getType()));
    }

    /**
     * Adds the wall time since the previous tick to the session total and to each visible named
     * component. For example, last tick 10000 and now 11020 give 1020 ms to activeTimeMs and to
     * every such component.
     */
    private void tick() {
        long time = System.currentTimeMillis();
        if (this.lastTickMillis == 0) {
            this.lastTickMillis = time;
            return;
        }
        long duration = time - this.lastTickMillis;
        this.lastTickMillis = time;
        // the system clock was moved back
        if (duration < 0) {
            return;
        }
        // Captured once, so every component in this tick is charged to the same session even if
        // the field is replaced while the tick runs.
        Session session = this.session;
        session.activeTimeMs += duration;
        // Every window is visited. A named component nested inside another named component is
        // charged the full duration too, so component times can add up to more than activeTimeMs.
        for (Window window : JFrame.getWindows()) {
            forEachVisibleComponent(window, c -> {
                if (c instanceof JComponent) {
                    String name = getComponentName((JComponent) c);
                    if (name != null) {
                        session.addComponentTime(name, duration);
                    }
                }
            });
        }
    }

    /**
     * Depth-first and pre-order. An invisible component is skipped together with its whole
     * subtree, so children of a hidden panel get no time even if their own visible flag is set.
     */
    private void forEachVisibleComponent(@NotNull Component component, @NotNull Consumer<Component> consumer) {
        if (component == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (consumer == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (!component.isVisible()) {
            return;
        }
        consumer.accept(component);
        if (component instanceof Container) {
            Container container = (Container) component;
            int count = container.getComponentCount();
            for (int i = 0; i < count; i++) {
                forEachVisibleComponent(container.getComponent(i), consumer);
            }
        }
    }

    @Nullable
    private static String getComponentName(@NotNull JComponent component) {
        if (component == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return componentNames.get(component);
    }

    /**
     * Skipped once the shown flag is true. Only a button press sets it, so dismissing the notice
     * some other way shows it again at the next start.
     */
    private void showConsentDialog() {
        if (this.dialogShownPreference.getValue()) {
            return;
        }
        NotificationModel dialog = new NotificationModel(Severity.INFO);
        dialog.setTitle("Send Anonymous Usage Statistics");
        GridBagPanelBuilder builder = new GridBagPanelBuilder(2);
        dialog.setMessage("Do you want to <b>help Brightline developers</b> to create better<br>" + "software by sending anonymous usage statistics?<br>" + "<br>" + "Statistics includes only usage patterns and does not<br>" + "contain any personal information.");
        JComponent pane = dialog.getComponent();
        builder.addFill(pane).gridwidth = 2;
        builder.addBlankRow();
        JButton yesButton = SwingUtils.createPushButton("Yes, I Want to Help");
        yesButton.setOpaque(false);
        ButtonStyle.PRIMARY.apply(yesButton, true);
        // Saves the shown flag, turns sending on (which also queues an immediate send in the base
        // class) and closes the notice.
        yesButton.addActionListener(e -> {
            this.dialogShownPreference.setValue(true);
            setEnabled(true);
            this.dialogHost.dismiss(dialog);
        });
        builder.add(yesButton).setWeightX(1).setAnchor(Anchor.EAST).insets.right = Spacing.scale(1.0d);
        JButton noButton = SwingUtils.createPushButton("No");
        noButton.setOpaque(false);
        // Saves the shown flag and turns sending off, so the queued send returns without posting
        // anything.
        noButton.addActionListener(e2 -> {
            this.dialogShownPreference.setValue(true);
            setEnabled(false);
            this.dialogHost.dismiss(dialog);
        });
        builder.add(noButton).setWeightX(1).setAnchor(Anchor.WEST);
        builder.addLabel();
        JPanel panel = builder.createPanel();
        panel.setOpaque(false);
        dialog.setComponent(panel);
        // The notice is shown later on the event dispatch thread, after init and the constructor
        // have finished.
        EventQueue.invokeLater(() -> {
            this.dialogHost.show(dialog);
        });
    }

    @NotNull
    private final NotificationManager dialogHost;

    @NotNull
    protected final BooleanSetting dialogShownPreference;

    @NotNull
    private final Pair<ProxySettingsManager, ProxySettingsListener> bus;

    /**
     * Wall-clock time of the previous tick. Zero makes the next tick only record the time.
     */
    private long lastTickMillis;

    @NotNull
    private final Timer timer;
}
