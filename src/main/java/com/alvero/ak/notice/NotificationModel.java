/*
 * Holds everything one notification needs: severity colours, title, message component, close
 * button placement, an optional auto-dismiss duration, keyed data, and close and hyperlink
 * callbacks. NotificationLayout reads it to build the balloon, and NotificationManager uses it to
 * register dismissal and to match data keys.
 */
package com.alvero.ak.notice;

import com.alvero.ui.ColorPair;
import com.alvero.ui.HtmlPaneBuilder;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NotificationModel {
    @NotNull
    private final Severity severity;
    /**
     * Negative means no automatic dismissal; NotificationManager passes other values to a Swing
     * timer as milliseconds.
     */
    private int duration = -1;
    @NotNull
    private final HashMap<Object, Object> data = new HashMap<>();
    @NotNull
    private Placement placement = Placement.RIGHT;

    /**
     * Empty selects the title-less layout in NotificationLayout.
     */
    @NotNull
    private String title = "";
    /**
     * Controls the info icon in the title-less layout, not whether a close button exists.
     */
    private boolean closable;
    @NotNull
    private final ArrayList<Runnable> closeActions = new ArrayList<>(2);
    @NotNull
    private final ArrayList<HyperlinkListener> linkListeners = new ArrayList<>(2);

    /**
     * Starts as an empty, transparent BorderLayout panel that setMessage fills.
     */
    @NotNull
    private JComponent component = new JPanel(new BorderLayout());

    public NotificationModel(@NotNull Severity severity) {
        this.severity = severity;
        component.setOpaque(false);
    }

    @NotNull
    public final Severity getSeverity() {
        return severity;
    }

    public final int getDuration() {
        return duration;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    @NotNull
    public final Placement getPlacement() {
        return placement;
    }

    public final void setPlacement(@NotNull Placement placement) {
        this.placement = placement;
    }

    @Nullable
    public final Object getData(@NotNull Object key) {
        return data.get(key);
    }

    /** @noinspection unused*/
    public final void putData(@NotNull Object key, @Nullable Object value) {
        data.put(key, value);
    }

    @NotNull
    public final String getTitle() {
        return title;
    }

    public final void setTitle(@NotNull String title) {
        this.title = title;
    }

    public final boolean isClosable() {
        return closable;
    }

    public final void setClosable(boolean closable) {
        this.closable = closable;
    }

    public final void addCloseAction(@NotNull Runnable action) {
        closeActions.add(action);
    }

    public final void removeCloseAction(@NotNull Runnable action) {
        closeActions.remove(action);
    }

    /**
     * Runs the actions in the order they were added; an action that throws stops the rest.
     */
    public final void runCloseActions() {
        closeActions.forEach(Runnable::run);
    }

    public final void addLinkListener(@NotNull HyperlinkListener listener) {
        linkListeners.add(listener);
    }

    public final void removeLinkListener(@NotNull HyperlinkListener listener) {
        linkListeners.remove(listener);
    }

    @NotNull
    public final JComponent getComponent() {
        return component;
    }

    /** @noinspection unused*/
    public void setComponent(@NotNull JComponent component) {
        this.component = component;
    }

    /**
     * Replaces whatever the component held with a new HTML pane. The pane's link handler walks
     * linkListeners on every event, so listeners added after this call still receive clicks. After
     * setComponent, the new component is the one that gets cleared and filled.
     */
    public final void setMessage(@NotNull String message) {
        HtmlPaneBuilder builder = new HtmlPaneBuilder();
        String html = toHtml(message);
        builder.setText(html).setForeground(getForeground()).setLinkColor(getLinkColor());
        JTextPane pane = builder.build();
        pane.addHyperlinkListener(event -> {
            linkListeners.forEach(listener -> listener.hyperlinkUpdate(event));
        });

        component.removeAll();
        component.add(pane, BorderLayout.CENTER);
    }

    /**
     * Turns plain text into HTML. Carriage returns are dropped, and a newline right after </li> or
     * </ul> is dropped so lists get no extra break. Remaining newlines become <br>, so "a\nb"
     * becomes "<html>a<br>b</html>". Text that already starts with <html> is returned unchanged
     * and must end with </html>.
     */
    @NotNull
    private static String toHtml(@NotNull String message) {
        String result = StringUtils.replacePairs(
                message, "\r", "",
                "</li>\n", "</li>",
                "</ul>\n", "</ul>",
                "\n", "<br>"
        );
        if (message.startsWith("<html>")) {
            if (!message.endsWith("</html>")) {
                Assertions.fail();
            }
            return message;
        } else {
            return "<html>" + result + "</html>";
        }
    }

    @NotNull
    public final Color getForeground() {
        return severity.getForeground();
    }

    @NotNull
    public final Color getLinkColor() {
        // The result is a ColorPair used as a Color, built from the theme's gutter colour and the
        // severity's foreground pair.
        Color gutterColor = Theme.gutter.getColor(false);
        return new ColorPair(gutterColor, severity.getForeground());
    }
}
