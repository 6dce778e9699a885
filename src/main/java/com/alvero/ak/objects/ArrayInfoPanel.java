/*
 * Swing panel that shows a text slice of one heap object, with fields to choose which slice. The
 * constructor requires a positive length from getStringLength, builds an ElementRangePanel
 * starting from QUICK_INFO_DEFAULT, and shows the first slice at once. The Update button and Enter
 * in either field share one listener: it validates the fields with applyInput and then calls
 * refresh, which reads the current range into a read-only, wrapping text area.
 */
package com.alvero.ak.objects;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.util.Assertions;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public final class ArrayInfoPanel extends JPanel {
  private final JTextArea textArea;
  private final ElementRangePanel rangePanel;
  private final HeapSnapshot heap;
  private final int objectId;

  public ArrayInfoPanel(final HeapSnapshot heap, final int objectId) {
    super(new GridBagLayout());
    // A length of zero would make the range panel reject every start index, since its check needs
    // offset < length.
    final int length = heap.getStringLength(objectId);
    if (length <= 0) {
      Assertions.fail();
    }
    this.heap = heap;
    this.objectId = objectId;

    {
      this.textArea = SwingUtils.createTextArea();
      this.textArea.setEditable(false);
      this.textArea.setLineWrap(true);
    }

    {
      this.rangePanel = new ElementRangePanel(length, ElementRange.QUICK_INFO_DEFAULT);
      add(this.rangePanel, new GridConstraints(0, 1, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL));
    }

    {
      final JButton button = SwingUtils.createPushButton("Update{U}");
      // applyInput runs before refresh, so refresh reads the new range; if applyInput throws,
      // refresh is skipped and the old text stays.
      final ActionListener listener = (e) -> {
        this.rangePanel.applyInput();
        refresh();
      };
      button.addActionListener(listener);
      add(button, new GridConstraints(5, 1, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 10, 0, 0)));
      this.rangePanel.addActionListener(listener);
    }

    {
      final LabeledScrollPane scrollPane = new LabeledScrollPane(this.textArea);
      scrollPane.setPreferredSize(new Dimension(100, 150));
      add(scrollPane, new GridConstraints(0, 3, 6, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH, new Insets(10, 5, 5, 5)));
    }

    setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    refresh();
  }

  private void refresh() {
    final ElementRange range = this.rangePanel.getRange();
    // Reads range.count elements from range.offset; a null result fails the assertion.
    final String describeElements = this.heap.readStringPart(this.objectId, range.offset, range.count, false);
    if (describeElements == null) {
      Assertions.fail();
    }
    SwingUtils.setText(this.textArea, describeElements);
  }
}
