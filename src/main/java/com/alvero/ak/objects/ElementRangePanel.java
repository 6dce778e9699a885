/*
 * Input panel for the start index and count of elements to show, holding the last accepted
 * ElementRange. The fields are prefilled from the initial range. applyInput parses both fields and
 * replaces the range only when both are valid; otherwise it throws a ProfilerException whose
 * callback focuses the bad field. getRange returns the last accepted range, so callers run
 * applyInput before reading it.
 */
package com.alvero.ak.objects;

import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.util.Assertions;
import com.alvero.util.ProfilerException;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public final class ElementRangePanel extends JPanel {
  private final JTextField startIndexField;
  private final JTextField countField;
  private final long arrayLength;
  private ElementRange range;

  public ElementRangePanel(long arrayLength, final @NotNull ElementRange range) {
    super(new GridBagLayout());
    this.arrayLength = arrayLength;
    this.range = range;
    {
      this.startIndexField = SwingUtils.createTextField(7);
      add(
        SwingUtils.createLabel("Show elements starting from index: {f}", this.startIndexField),
        new GridConstraints(0, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 5, 0, 0))
      );
      this.startIndexField.setText(Long.toString(range.offset));
      add(
        this.startIndexField,
        new GridConstraints(1, 1, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL)
      );
    }

    {
      this.countField = SwingUtils.createTextField(5);
      add(
        SwingUtils.createLabel("Show up to {p}", this.countField),
        new GridConstraints(2, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 10, 0, 0))
      );
      this.countField.setText(Integer.toString(range.count));
      add(
        this.countField,
        new GridConstraints(3, 1, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL)
      );
    }

    {
      add(
        new JLabel("filled elements"),
        new GridConstraints(4, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 5, 0, 0))
      );
    }
  }

  public void applyInput() {
    long offset;
    // The range checks sit inside the try, so anything they throw is reported with the same
    // message as a parse error. For array length 10, input 10 gives "Begin index should be in
    // range [0..9]".
    try {
      offset = Long.parseLong(this.startIndexField.getText());
      if (offset < 0) {
        Assertions.fail();
      }
      if (offset >= this.arrayLength) {
        Assertions.fail();
      }
    }
    catch (Throwable e) {
      throw new ProfilerException(
        "Begin index should be in range [0.." + (this.arrayLength - 1) + ']', null, () -> SwingUtils.requestFocus(this.startIndexField)
      );
    }

    int count;
    try {
      // Only positivity is checked; the count is not bounded by the remaining length.
      count = Integer.parseInt(this.countField.getText());
      if (count <= 0) {
        Assertions.fail();
      }
    }
    catch (Throwable e) {
      throw new ProfilerException("Elements to show should be a number greater than 0", null, () -> SwingUtils.requestFocus(this.countField));
    }
    // Reached only after both fields pass, so a failure in either leaves the previous range in
    // place.
    this.range = new ElementRange(offset, count);
  }

  public void addActionListener(final @NotNull ActionListener listener) {
    // Enter in either field fires the same listener, just as a button press does in the enclosing
    // panel.
    this.startIndexField.addActionListener(listener);
    this.countField.addActionListener(listener);
  }

  public ElementRange getRange() {
    return this.range;
  }

  public JComponent getInputComponent() {
    return this.startIndexField;
  }
}
