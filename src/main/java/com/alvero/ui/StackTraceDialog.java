/*
 * Shows a dialog with instructions, a read-only text area holding a report header, the exception's
 * stack trace and the log file path, plus buttons to copy that text or close the window.
 * reportError is the entry point; it builds the dialog later through SwingUtils.invokeLater.
 */
package com.alvero.ui;

import com.alvero.Natives;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.util.Logger2.Diagnostics;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.alvero.util.EventThreadGuard;

import org.jetbrains.annotations.NotNull;

public final class StackTraceDialog extends PageDialog
{
    private final JTextArea textArea;

    public StackTraceDialog(@NotNull Throwable exception)
    {
        EventThreadGuard.checkOffEventThread();

        JPanel contentPanel = new JPanel(new GridBagLayout());
        // y counts grid rows; each add uses y++, so the rows stack in the order of the calls.
        int y = 0;
        double NoWeight = 0;
        JLabel instructionsLabel1 = new JLabel("Please copy this stack trace to the clipboard and e-mail it to support@vendor.example");
        contentPanel.add(instructionsLabel1, new GridConstraints(0, y++, 1, 1, NoWeight, NoWeight, Anchor.WEST, Fill.NONE,
                new Insets(0, 0, 3, 0)));

        JLabel instructionsLabel2 = new JLabel("with a short description of what you were doing. Thank you in advance for your cooperation.");
        contentPanel.add(instructionsLabel2, new GridConstraints(0, y++, 1, 1, NoWeight, NoWeight, Anchor.WEST, Fill.NONE,
                new Insets(0, 0, 15, 0)));

        JLabel stackTraceLabel = new JLabel("Stack Trace:");
        contentPanel.add(stackTraceLabel, new GridConstraints(0, y++, 1, 1, NoWeight, NoWeight, Anchor.WEST, Fill.NONE,
                new Insets(0, 0, 5, 0)));

        this.textArea = SwingUtils.createTextArea();
        this.textArea.setEditable(false);
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        String stackTraceString = sw.toString();
        // Windows line endings are reduced to single newlines, so both the text area and the
        // copied text use one kind of line ending.
        stackTraceString = stackTraceString.replaceAll("\r\n", "\n");
        this.textArea.setText(Diagnostics.getReportHeader() + "\n" + stackTraceString + "\nMore detail in the log file: " + Natives.getLogFilePath());
        LabeledScrollPane scrollPane = new LabeledScrollPane(this.textArea);
        scrollPane.setPreferredSize(new Dimension(320, 400));

        // Only the scroll pane has weight, so it takes all extra space when the dialog grows.
        contentPanel.add(scrollPane, new GridConstraints(0, y++, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 0)));

        ToolbarAction copyAction = new ToolbarAction()
        {
            {
                setText2("Copy");
            }

            @Override
            public void perform(@NotNull DataContext context)
            {
                // Copies the whole text with leading and trailing whitespace trimmed.
                String s = StackTraceDialog.this.textArea.getText().trim();
                SwingUtils.copyToClipboard(s);
            }
        };
        setExtraActions(new ToolbarAction[]{ copyAction });

        setCloseAction(new ToolbarAction()
        {
            {
                setText2("Close");
            }

            @Override
            public void perform(@NotNull DataContext context)
            {
                // The panel must sit inside a JDialog; otherwise this cast throws.
                JDialog window = (JDialog) SwingUtilities.getWindowAncestor(StackTraceDialog.this);
                window.dispose();
            }
        });

        // Links the label to the text area for accessibility and mnemonic handling.
        stackTraceLabel.setLabelFor(this.textArea);

        add(contentPanel, "Center");
    }

    /**
     * A ProfilerException is a message for the user and is shown as one; any other failure is
     * logged and shown in this dialog, from where it can be copied.
     */
    public static void reportError(@NotNull Throwable e)
    {
        if (e instanceof ProfilerException) {
            MessageDialogs.showError(e.getMessage());
            return;
        }
        // Logged before the dialog is scheduled, so the error reaches the log even if the dialog
        // never appears.
        Log.error(e);
        SwingUtils.invokeLater(() -> new StackTraceDialog(e).showDialog("Error"));
    }
}
