/*
 * Shows a primitive array's contents as text. The user picks an element range and a charset, and
 * refreshText decodes that slice through an ArrayTextDecoder into a read-only text area. The
 * chosen charset name is stored in a string setting and restored when the panel opens. For an
 * empty array, or one whose values are absent from the snapshot, the constructor returns early and
 * leaves the text area, range panel, decoder and selector null. In that case no update control or
 * selector is added, so refreshText only runs on a fully built panel.
 */
package com.alvero.ak.objects;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.ComboBox;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.util.Assertions;
import com.alvero.util.StringUtils;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

public final class ArrayTextPanel extends JPanel {
    private final int objectId;
    private final HeapSnapshot snapshot;
    private final JTextArea textArea;
    private final ElementRangePanel rangePanel;
    /**
     * These two fields are not final because they are assigned only after the early-return checks
     * below.
     */
    private ArrayTextDecoder transcoder;
    private ComboBox<String> encodingSelector;

    @NotNull
    private final StringSetting encodingPrefs;

    public ArrayTextPanel(@NotNull final HeapSnapshot snapshot, final int objectId, @NotNull final SettingsRegistry settings) {
        super(new GridBagLayout());

        // A non-primitive array id aborts here, before any setting or layout work is done.
        if (!snapshot.isPrimitiveArray(objectId))
            Assertions.fail();

        // Persists the charset under this key, using the platform default charset name as the
        // initial value.
        encodingPrefs = new StringSetting(settings, "prim-array-text.encoding", Charset.defaultCharset().name());

        this.snapshot = snapshot;
        this.objectId = objectId;
        int length = this.snapshot.getArrayLength(objectId, 0);

        // An empty array leaves the panel blank; no message is shown.
        if (length == 0) {
            textArea = null;
            rangePanel = null;
            return;
        }

        if (!snapshot.hasPrimitiveData(objectId)) {
            textArea = null;
            rangePanel = null;
            add(new JLabel("Values of this array are not available in the snapshot"), new GridConstraints(0, 0, 1, 1, 1, 0, Anchor.NORTHWEST, Fill.NONE, new Insets(0, 5, 0, 0)));
            return;
        }

        // The 1 << 20 byte buffer caps how much of any chosen range is shown, so a longer range is
        // cut to its first 1,048,576 elements.
        transcoder = new ArrayTextDecoder(snapshot, 1 << 20);

        textArea = SwingUtils.createTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        rangePanel = new ElementRangePanel(length, ElementRange.QUICK_INFO_DEFAULT);
        add(rangePanel, new GridConstraints(0, 1, 1, 1, 1, 0, Anchor.WEST, Fill.HORIZONTAL));
        final JButton updateButton = SwingUtils.createPushButton("Update{U}");
        // applyInput runs before refreshText so that getRange returns the values the user typed.
        final ActionListener updateAction = event -> {
            rangePanel.applyInput();
            refreshText();
        };
        updateButton.addActionListener(updateAction);
        add(updateButton, new GridConstraints(5, 1, 1, 1, 1, 0, Anchor.WEST, Fill.NONE, new Insets(0, 10, 0, 0)));
        // Actions from the range panel run the same update as the button.
        rangePanel.addActionListener(updateAction);
        rangePanel.addActionListener(updateAction);

        final GridBagPanelBuilder encodingsPanel = new GridBagPanelBuilder(2);
        encodingSelector = ArrayTextDecoder.getEncodings();
        encodingsPanel.add(SwingUtils.createLabel("Encoding: {E}", encodingSelector));
        encodingsPanel.add(encodingSelector);
        // A new selection is saved to the setting first, then the text is redrawn in that charset.
        SwingUtils.onSelectionChange(encodingSelector, () -> {
            encodingPrefs.setValue(encodingSelector.getSelectedValue());
            refreshText();
        });
        add(encodingsPanel.createPanel(), new GridConstraints(0, 2, 6, 1, 1, 0, Anchor.WEST, Fill.NONE, new Insets(10, 5, 5, 5)));

        final JScrollPane textPanel = new LabeledScrollPane(textArea);
        textPanel.setPreferredSize(new Dimension(100, 150));
        add(textPanel, new GridConstraints(0, 3, 6, 1, 1, 1, Anchor.CENTER, Fill.BOTH, new Insets(10, 5, 5, 5)));

        setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        // Restores the saved charset before the first refresh so the initial text uses it.
        encodingSelector.setSelectedItem(encodingPrefs.getValue());
        refreshText();
    }

    private void refreshText() {
        ElementRange range = rangePanel.getRange();
        // Clamps the end index to the array length. For example, offset 100, count 500 and length
        // 300 give an end of 300, so 200 elements are requested, further capped by the buffer
        // size. The decoder also rejects arrays that are not byte arrays, which makes it return
        // null.
        final String decodedText = transcoder.decodeText((String) encodingSelector.getSelectedItem(), objectId, range.offset, Math.min(range.offset + range.count, snapshot.getArrayLength(objectId, 0)));
        // A null result, from an unsupported charset or a non-byte array, is shown as "<Encoding
        // failed>".
        SwingUtils.setText(textArea, StringUtils.defaultIfNull(decodedText, "<Encoding failed>"));
    }
}
