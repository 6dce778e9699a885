/*
 * Page dialog body holding a scrollable text area; getText returns whatever the user has typed
 * into it.
 */
package com.alvero.ak.actions2;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.PageDialog;
import com.alvero.ui.scroll.LabeledScrollPane;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

final class TextInputPanel extends PageDialog
{
    @NotNull
    private final JTextArea textArea;

    public TextInputPanel()
    {
        add(new JPanel(new GridBagLayout()), BorderLayout.CENTER);

        textArea = SwingUtils.createTextArea(10, 50);
        // BorderLayout keeps one component per region, so this scroll pane takes the center in
        // place of the panel added above.
        add(new LabeledScrollPane(textArea), BorderLayout.CENTER);
    }

    @NotNull
    public String getText()
    {
        return textArea.getText();
    }
}
