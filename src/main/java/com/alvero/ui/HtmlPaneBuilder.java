/*
 * Configures and creates read-only HTML text panes whose styling follows the current theme.
 * Setters record the text, the foreground, the link color and extra CSS rules. build creates a
 * pane whose updateUI rebuilds the editor kit and style sheet from those builder fields every time
 * it runs, so a look-and-feel change re-applies theme colors and fonts. Because the pane keeps
 * reading the builder, changing the builder after build affects the pane at its next updateUI.
 */
package com.alvero.ui;

import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Holder;
import com.alvero.util.Logger2.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlPaneBuilder
{
    @NotNull
    public static final String ACTION_PREFIX = "action://";
    @NotNull
    public static final String HELP_PREFIX = "help://";
    @NotNull
    public static final String HTTP_PREFIX = "http://";
    @NotNull
    public static final String HTTPS_PREFIX = "https://";
    @Nullable
    private Color foreground;
    @Nullable
    private String text;
    /**
     * CSS rules added by addStyleRule. They are applied after the built-in rules, so they can
     * override them.
     */
    @NotNull
    private final ArrayList<String> styleRules = new ArrayList<>(2);
    @Nullable
    private Color linkColor;

    /**
     * Starts from the default.css resource that sits beside HTMLEditorKit. If the resource is
     * missing or unreadable, a warning is logged and an empty style sheet is returned, so panes
     * still render with only the added rules.
     */
    @NotNull
    private StyleSheet createStyleSheet()
    {
        StyleSheet styleSheet = new StyleSheet();
        try {
            InputStream stream = HTMLEditorKit.class.getResourceAsStream("default.css");
            if (stream == null) {
                Log.warn("Cannot find resource stream; name=default.css");
            }
            else {
                // Read as ISO-8859-1, a single-byte charset, so every byte sequence decodes
                // without a charset error.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1))) {
                    styleSheet.loadRules(reader, null);
                }
            }
        }
        catch (IOException eofe) {
            Log.warn("Cannot load default stylesheet");
        }
        if (styleSheet != null) return styleSheet;
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Rules accumulate: each call appends one, duplicates included, and all of them are re-added
     * on every updateUI.
     */
    public final HtmlPaneBuilder addStyleRule(@NotNull String rule)
    {
        styleRules.add(rule);
        return this;
    }

    @NotNull
    public final HtmlPaneBuilder setForeground(@Nullable Color color)
    {
        foreground = color;
        if (this != null) return this;
        throw new IllegalStateException("Method must not return null");
    }

    public final HtmlPaneBuilder setLinkColor(@Nullable Color color)
    {
        linkColor = color;
        return this;
    }

    @Nullable
    public final String getText()
    {
        return text;
    }

    @NotNull
    public final HtmlPaneBuilder setText(@Nullable String text)
    {
        this.text = text;
        if (this != null) return this;
        throw new IllegalStateException("Method must not return null");
    }

    public final JTextPane build()
    {
        Holder<Dimension> holder = new Holder<>();
        JTextPane pane = new JTextPane()
        {
            @Override
            public void updateUI()
            {
                // Runs on each look-and-feel update. A fresh kit and style sheet are built each
                // time, so colors and fonts come from whatever theme is current at that moment.
                super.updateUI();

                HTMLEditorKit kit = new HTMLEditorKit();
                StyleSheet defaultStyleSheet = HtmlPaneBuilder.this.createStyleSheet();

                StyleSheet styleSheet = new StyleSheet();
                styleSheet.addStyleSheet(defaultStyleSheet);

                // Without an explicit color, text uses the look-and-feel text area foreground;
                // links likewise fall back to the theme link color.
                Color foregroundColor = (HtmlPaneBuilder.this.foreground != null) ?
                        HtmlPaneBuilder.this.foreground :
                        UIManager.getColor("TextArea.foreground");

                Color linkColor;
                if (HtmlPaneBuilder.this.linkColor != null) {
                    linkColor = HtmlPaneBuilder.this.linkColor;
                }
                else {
                    linkColor = Theme.link.resolve(false);
                }
                // Body and code text take the family and size of the default font, so the HTML
                // matches the rest of the interface.
                Font font = Fonts.getDefaultFont();
                styleSheet.addRule("body {color: #" + SwingUtils.toHex(foregroundColor) + ";}");
                styleSheet.addRule("body {font-family: " + font.getFamily() + ";}");
                styleSheet.addRule("body {font-size: " + font.getSize() + ";}");
                styleSheet.addRule("code {font-family: monospaced;}");
                styleSheet.addRule("code {font-size: " + font.getSize() + ";}");

                styleSheet.addRule(".highlight {background: #" + SwingUtils.toHex(Theme.highlight.background) + ";}");
                // Zero margins let the text line up with neighboring components.
                styleSheet.addRule("body {margin: 0 0 0 0;}");
                styleSheet.addRule("html {margin: 0 0 0 0;}");
                styleSheet.addRule("a {color: #" + SwingUtils.toHex(linkColor) + ";}");

                // These are added last, so the builder's own rules win over the defaults above
                // when selectors clash.
                for (String rule : HtmlPaneBuilder.this.styleRules) {
                    styleSheet.addRule(rule);
                }
                kit.setStyleSheet(styleSheet);
                // Setting the editor kit replaces the document, so the text has to be set again
                // afterwards or the pane would come up empty.
                setEditorKit(kit);
                setText(HtmlPaneBuilder.this.text);
            }
        };

        // The pane is for display only: it is not focusable, not editable, transparent and without
        // a border, so it reads like a label.
        pane.setFocusable(false);
        pane.setContentType("text/html");

        pane.setEditable(false);
        pane.setText(this.text);
        pane.setOpaque(false);
        pane.setBorder(BorderFactory.createEmptyBorder());

        holder.set(pane.getPreferredSize());
        return pane;
    }
}
