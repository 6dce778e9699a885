/*
 * Wraps a JTextPane over a styled document and calls onTextChanged whenever the pane's text
 * differs from the last text seen. The check runs in addNotify, every 500 ms while the pane stays
 * displayable, and after each setText. Subclasses restyle the shared document in onTextChanged.
 */
package com.alvero.ui.text;

import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StyledTextBase {

    @NotNull
    protected final StyleContext styleContext = new StyleContext();

    @NotNull
    protected final DefaultStyledDocument document = new DefaultStyledDocument(styleContext);

    @NotNull
    protected final JTextComponent textComponent;

    /**
     * Null forces the next check to call onTextChanged.
     */
    @Nullable
    private String lastText;

    /**
     * A Swing Timer fires on the event dispatch thread, so polled calls to onTextChanged run
     * there.
     */
    @NotNull
    private final Timer refreshTimer = new Timer(500, e -> refreshIfChanged());

    public StyledTextBase() {

        textComponent = new JTextPane(document) {
            @Override
            public void addNotify() {

                super.addNotify();
                refreshIfChanged();
                refreshTimer.start();
            }

            @Override
            public void removeNotify() {

                // Stopping the timer in removeNotify ends polling while the pane is not
                // displayable, and addNotify starts it again.
                refreshTimer.stop();
                super.removeNotify();
            }

            @Override
            public void setText(String t) {

                // Clearing lastText forces onTextChanged to run even when the new text equals the
                // text last seen.
                lastText = null;
                super.setText(t);
                refreshIfChanged();
            }
        };

        textComponent.setDragEnabled(true);
    }

    @NotNull
    public final JTextComponent getTextComponent() {

        JTextComponent textComponent1 = textComponent;
        if (textComponent1 == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return textComponent1;
    }

    private void refreshIfChanged() {

        final String text = textComponent.getText();
        // Equal text skips restyling, so onTextChanged runs only on an actual change or after
        // lastText has been cleared.
        if (!text.equals(lastText)) {
            lastText = text;
            onTextChanged();
        }
    }

    protected abstract void onTextChanged();
}
