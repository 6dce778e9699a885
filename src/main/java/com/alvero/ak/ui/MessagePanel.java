/*
 * Shows a block of monospaced message text indented to line up with the text column of the status
 * header: contentInsets.left plus a 16-pixel toggle column and a 16-pixel gap. setText replaces
 * the styled text, and setCollapsed hides or shows it.
 */
package com.alvero.ak.ui;

import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.Theme.Palette;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class MessagePanel extends JPanel implements Collapsible {

    @NotNull
    private final TextBuilder textView = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    private boolean expanded;

    public MessagePanel() {
        super(new GridBagLayout());

        setOpaque(false);

        textView.setFont(Fonts.getDefaultMonoFont());

        layoutText();
    }

    private void layoutText() {
        Palette theme = Theme.palette;

        GridBagPanelBuilder result = new GridBagPanelBuilder(1);
        // Insets come from the theme; weightX 1 lets the text take any spare width.
        result.add(textView)
            .setInsetTop(theme.messageTopInset)
            .setInsetLeft(theme.contentInsets.left + 16 + 16)
            .setInsetBottom(theme.messageBottomInset)
            .setInsetRight(theme.contentInsets.right)
            .setWeightX(1);

        result.addTo(this);
    }

    public final void setText(@NotNull String text) {
        // Reset first so each call replaces, rather than adds to, the earlier text.
        textView.reset();
        textView.append(text, Theme.palette.getTextStyles());
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        expanded = collapsed;
        textView.setVisible(!collapsed);
    }

    @Override
    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        Palette theme = Theme.palette;

        // When the flag set by setCollapsed is true, the height is the two message insets plus the
        // text height and the width is 0; otherwise GridBagLayout's own size applies.
        if (expanded) {
            Dimension textSize = textView.getPreferredSize();
            return new Dimension(0, theme.messageTopInset + textSize.height + theme.messageBottomInset);
        }

        return super.getPreferredSize();
    }
}
