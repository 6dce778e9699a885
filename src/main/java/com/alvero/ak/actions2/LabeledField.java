/*
 * Shows a plain text label beside a caller-supplied component in a GridBagLayout. When a help
 * topic is given, a help action button is added in its own cell. The component spans two cells,
 * gets horizontal weight and fills horizontally using the supplied insets. The label reference is
 * kept so the title can be changed later.
 */
package com.alvero.ak.actions2;

import com.alvero.actions.HelpAction;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopic;
import com.alvero.ui.Icons;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LabeledField extends JComponent {
  @NotNull
  private final JLabel label;

  public LabeledField(@NotNull final Icons icons, @NotNull final String titleText, @NotNull final JComponent component, @Nullable final HelpTopic helpTopicRef) {
    // Delegates with default insets of 10 top, 10 left, 0 bottom and 10 right, in java.awt.Insets
    // order.
    this(icons, titleText, component, helpTopicRef, new Insets(10, 10, 0, 10));

    if (icons == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (titleText == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    if (component == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
  }

  private LabeledField(@NotNull final Icons icons,
                       @NotNull final String titleText,
                       @NotNull final JComponent component,
                       @Nullable final HelpTopic helpTopicRef,
                       @NotNull final Insets insets) {
    super();

    if (icons == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (titleText == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    if (component == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }

    if (insets == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }

    setLayout(new GridBagLayout());

    label = SwingUtils.createPlainLabel(titleText);
    add(label, new GridConstraints(0, 0, 1, 1, 0D, 0D, Anchor.WEST, Fill.NONE, new Insets(0, 10, 3, 10)));

    // The help action is created with empty text and only the help icon, and is left out entirely
    // when the topic is null.
    if (helpTopicRef != null) {
      add(HelpAction.createHelpAction(helpTopicRef, icons.helpIcon, ""),
          new GridConstraints(1, 0, 1, 1, 1D, 0D, Anchor.BASELINE_LEADING, Fill.NONE, new Insets(0, 0, 0, 10)));
    }

    add(component, new GridConstraints(0, 2, 2, 1, 1D, 0D, Anchor.WEST, Fill.HORIZONTAL, insets));
  }

  /**
   * Changes only the label text; the layout and the component are untouched.
   */
  public void setTitle(final String text) {
    label.setText(text);
  }
}
