/*
 * Contract for one page of a connection editor: each page supplies a title and a component, and
 * fills its controls from ConnectionSettings in loadFrom. In validate a page either returns a
 * ValidationError naming the control at fault, or returns null after writing its values back into
 * the settings. createNote gives pages a shared style for hint text.
 */
package com.alvero.monitor;

import com.alvero.remote.error.ConnectionSettings;
import com.alvero.ui.Fonts;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SettingsPage {
    @NotNull
    String getTitle();

    @NotNull
    JComponent getComponent();

    void loadFrom(@NotNull ConnectionSettings connection);

    @Nullable
    ValidationError validate(@NotNull ConnectionSettings connection);

    /**
     * Builds a hint-styled text component in the default monospace font; the TextBuilder itself is
     * returned as the JComponent.
     */
    @NotNull
    default JComponent createNote(@NotNull final String text) {
        if (text == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        final TextBuilder textBuilder = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
        textBuilder.setFont(Fonts.getDefaultMonoFont());
        textBuilder.append(text, TextStyles.HINT);
        if (textBuilder == null) throw new IllegalStateException("Method must not return null");
        return textBuilder;
    }

    /**
     * Pairs the message to show with the control whose input failed, such as hostField or
     * portField.
     */
    class ValidationError {
        @NotNull
        final String message;
        @NotNull
        final JComponent component;

        public ValidationError(@NotNull final String message, @NotNull final JComponent component) {
            if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (component == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            this.message = message;
            this.component = component;
        }
    }
}
