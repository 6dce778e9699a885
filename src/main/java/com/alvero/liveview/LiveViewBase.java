/*
 * Base for live CPU tabs that switch between three cards: a waiting note, an unavailable notice,
 * and the real view under a shared header. Subclasses supply the view and an optional refresher
 * through createLiveView, and they may replace the unavailable view. A RecordUpdater on the
 * snapshot database calls onStateChanged on updates. That method picks a card from the CPU
 * profiling mode and runs the refresher registered for it.
 */
package com.alvero.liveview;

import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.component.SessionComponent;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.snapshot2.ProfilingMode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.HtmlPaneBuilder;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.util.Checks;
import com.alvero.util.Pair;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public abstract class LiveViewBase extends AbstractTabPane {

    /**
     * Identity-only card keys, used both for the card layout and as keys into refreshers.
     */
    @NotNull
    private static final Object KEY_WAITING = new Object();

    @NotNull
    private static final Object KEY_UNAVAILABLE = new Object();

    @NotNull
    private static final Object KEY_CONTENT = new Object();

    @NotNull
    protected final SessionComponent session;

    @NotNull
    protected final SnapshotDatabase myDb;

    @NotNull
    private final JComponent header;

    /**
     * Maps a card key to the action run each time that card is shown. The waiting card has no
     * entry, and the other entries may hold null.
     */
    @NotNull
    private final HashMap<Object, Runnable> refreshers = new HashMap<>();

    @NotNull
    public final JComponent getHeader() {
        final JComponent header = this.header;
        if (header == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return header;
    }

    public LiveViewBase(@NotNull SessionComponent session, @NotNull SnapshotDatabase myDb, @NotNull String featureName, @NotNull ToolbarRowFactory rowFactory) {
        super();
        if (session == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (myDb == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (featureName == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (rowFactory == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        this.session = session;
        this.myDb = myDb;
        // Order matters here. session and myDb are assigned and the header is built before
        // createCombinedView, because that calls the subclass's createLiveView, which reads these
        // fields and uses the header. Fields of the subclass are still unset at this point.
        this.header = this.buildBasicInfoNote(rowFactory);
        this.addCard(LiveViewBase.KEY_WAITING, this.createWaitingPanel());
        final Pair<JComponent, Runnable> unavailable = this.createUnavailableView(featureName);
        this.addCard(LiveViewBase.KEY_UNAVAILABLE, unavailable.getFirst());
        this.refreshers.put(LiveViewBase.KEY_UNAVAILABLE, unavailable.getSecond());
        final Pair<JComponent, Runnable> content = this.createCombinedView();
        this.addCard(LiveViewBase.KEY_CONTENT, content.getFirst());
        this.refreshers.put(LiveViewBase.KEY_CONTENT, content.getSecond());
        // The updater is created only for its effect and no reference to it is kept; it is given
        // this component along with the database.
        new RecordUpdater<ThreadSnapshot>(myDb, this) {
            @Override
            protected void performUpdate(@NotNull final Set<? extends UpdateReason> reasons) {
                if (reasons == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                LiveViewBase.this.onStateChanged();
            }
        };
    }

    private void onStateChanged() {
        if (this.getShownKey() == null) {
            Checks.unreachable();
        }
        // Example: a call-counting session shows the unavailable card even though data exists,
        // sampling or tracing shows the live view, and any other mode falls back to the waiting
        // card.
        final ProfilingMode mode = this.myDb.getCpuProfilingMode();
        final Object key;
        if (mode.isCallCounting()) {
            key = LiveViewBase.KEY_UNAVAILABLE;
        }
        else if (mode.isSamplingOrTracing()) {
            key = LiveViewBase.KEY_CONTENT;
        }
        else {
            key = LiveViewBase.KEY_WAITING;
        }
        this.showCard(key);
        // Looked up by the chosen key and skipped when absent or null, so for the waiting card
        // this only switches cards.
        final Runnable runnable = this.refreshers.get(key);
        if (runnable != null) {
            runnable.run();
        }
    }

    @NotNull
    private JComponent buildBasicInfoNote(@NotNull final ToolbarRowFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final JComponent component = factory.createRow("This live view provides only basic information. To perform comprehensive analysis, capture snapshot:");
        if (component == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return component;
    }

    @NotNull
    private JComponent createWaitingPanel() {
        final JPanel panel = SwingUtils.wrapCentered(new JLabel("Results will appear automatically when CPU profiling is started"));
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return panel;
    }

    @NotNull
    protected Pair<JComponent, Runnable> createUnavailableView(@NotNull final String featureName) {
        if (featureName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final PanelBuilder builder = new PanelBuilder();
        final HtmlPaneBuilder unavailablePane = new HtmlPaneBuilder();
        unavailablePane.setText("\"" + featureName + "\" is available only in CPU sampling or CPU tracing modes.");
        builder.addComponent(unavailablePane.build(), true);
        final HtmlPaneBuilder hintPane = new HtmlPaneBuilder();
        hintPane.setText("Call counting results can be found in the \"Method list\".");
        builder.addComponent(hintPane.build(), true);
        return new Pair<>(SwingUtils.wrapCentered(builder), null);
    }

    /**
     * The header goes to the north and the subclass view to the centre. The subclass's refresher
     * is passed through unchanged as the content card's refresher.
     */
    private Pair<JComponent, Runnable> createCombinedView() {
        final Pair<JComponent, Runnable> liveView = this.createLiveView();
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.header, "North");
        panel.add(liveView.getFirst(), "Center");
        return new Pair<>(panel, liveView.getSecond());
    }

    protected abstract Pair<JComponent, Runnable> createLiveView();

}
