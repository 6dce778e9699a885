/*
 * Writes one text line for each captioned label in a summary panel: the export caption, prefixed
 * by the title of the enclosing group box if there is one, then a space and the label's text.
 * Components without a caption, and those that are neither JLabel nor SelectableLabel, are
 * skipped.
 */
package com.alvero.export;

import com.alvero.AppConfig;
import com.alvero.ak.telemetry.SummaryPanel;
import com.alvero.ui.SelectableLabel;
import com.alvero.ui.GroupBox;
import com.alvero.ui.SwingUtils;
import com.alvero.util.WrappedException;

import java.io.IOException;
import java.io.Writer;

import javax.swing.JLabel;

public final class LabelExport {
    private final SummaryPanel root;

    public LabelExport(SummaryPanel root) {
        this.root = root;
    }

    public final void writeLabels(final Writer w) {
        SwingUtils.forEachComponent(root, c -> {
            final String tip = SwingUtils.EXPORT_CAPTION.get(c);
            if (tip == null) {
                return;
            }
            String title = null;
            GroupBox gb = SwingUtils.findAncestor(GroupBox.class, c);
            if (gb != null) {
                title = gb.getTitle();
            }
            // For example, title "Memory" and caption "Used" give "Memory: Used", followed by a
            // space and the label text.
            String t = title == null ? tip : (title + ": " + tip);

            final String text;
            if (c instanceof JLabel) {
                text = ((JLabel) c).getText();
            } else if (c instanceof SelectableLabel) {
                text = ((SelectableLabel) c).getText();
            } else {
                return;
            }

            // Writer failures are rethrown as WrappedException, so callers see that unchecked type
            // instead of IOException.
            try {
                w.write(t);
                w.write(" ");
                w.write(text);
                w.write(AppConfig.LINE_SEPARATOR);
            } catch (IOException e) {
                throw new WrappedException(e);
            }
        });
    }
}
