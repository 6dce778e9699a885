package com.alvero.ui;

import com.alvero.settings.BooleanSetting;
import com.alvero.util.MnemonicKey;
import com.alvero.util.MnemonicText;
import com.alvero.util.StringUtils;
import com.alvero.util.log.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.text.ParseException;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwingUtils {

  /**
   * Uses the permanent focus owner, so a temporary focus change, such as an open popup, does not
   * count as leaving the component.
   */
  public static boolean hasFocusWithin(@Nullable Component component) {
    if (component == null) return false;
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    return focused != null && SwingUtilities.isDescendingFrom(focused, component);
  }

  public static void grabDefaultFocus(@NotNull JComponent component) {
    component.requestDefaultFocus();
  }

  @NotNull
  public static JLabel createPlainLabel(@NotNull String text) {
    return createLabel(text, null);
  }

  @NotNull
  public static JLabel createLabel(@NotNull String text, @Nullable Component relatedComponent) {
    return createLabel(MnemonicText.parse(text), relatedComponent);
  }

  @NotNull
  public static JLabel createLabel(@NotNull MnemonicText text, @Nullable Component relatedComponent) {
    final String plainText = text.getText();
    final JLabel label;

    // Text that contains a line break gets an EmptyLabel instead of a plain JLabel.
    if (plainText.indexOf('\n') != -1) {
      label = new EmptyLabel(plainText);
    } else {
      label = new JLabel(plainText);
    }

    final MnemonicKey mnemonicKey = text.getMnemonic();
    // The mnemonic is set only when there is a component to move focus to. Otherwise it is dropped
    // and only the stripped text is shown.
    if (relatedComponent != null && mnemonicKey != null) {
      label.setDisplayedMnemonic(mnemonicKey.getMnemonicKey());
      label.setDisplayedMnemonicIndex(mnemonicKey.getMnemonicIndex());
      label.setLabelFor(relatedComponent);
    }
    return label;
  }

  @NotNull
  private static <ButtonType extends AbstractButton> ButtonType createButton(
    @NotNull Supplier<ButtonType> constructor, @NotNull String text
  ) {
    final ButtonType button = constructor.get();
    // Any mnemonic marker in the text is removed from the visible text and becomes the button's
    // mnemonic key and underline index.
    final MnemonicText mnemonicText = MnemonicText.parse(text);
    button.setText(mnemonicText.getText());

    final MnemonicKey mnemonicKey = mnemonicText.getMnemonic();
    if (mnemonicKey != null) {
      button.setMnemonic(mnemonicKey.getMnemonicKey());
      button.setDisplayedMnemonicIndex(mnemonicKey.getMnemonicIndex());
    }
    return button;
  }

  @NotNull
  public static JRadioButton createRadioButton(@NotNull String text) {
    final JRadioButton button = createButton(JRadioButton::new, text);
    // Radio buttons and check boxes made here never take keyboard focus and let the parent
    // background show through.
    button.setFocusable(false);
    button.setOpaque(false);
    return button;
  }

  @NotNull
  public static JCheckBox createCheckBox(@NotNull String text) {
    final JCheckBox button = createButton(JCheckBox::new, text);
    button.setFocusable(false);
    button.setOpaque(false);
    return button;
  }

  @NotNull
  public static JButton createPushButton(@NotNull String text) {
    return createButton(JButton::new, text);
  }

  @NotNull
  public static JPanel createPanel(@Nullable LayoutManager layoutManager) {
    return createTransparentPanel(() -> new JPanel(layoutManager));
  }

  @NotNull
  public static JPanel createTransparentPanel(@NotNull Supplier<JPanel> supplier) {
    final JPanel panel = supplier.get();
    panel.setOpaque(false);
    return panel;
  }

  @NotNull
  public static JPanel wrapFilled(@NotNull JComponent component) {
    final JPanel panel = new JPanel(new GridBagLayout());
    // Compared with wrapCentered, only the weights (1 instead of 0) and the fill (BOTH instead of
    // NONE) are different.
    panel.add(component, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
    return panel;
  }

  @NotNull
  public static JPanel wrapCentered(@NotNull JComponent component) {
    final JPanel panel = new JPanel(new GridBagLayout());
    panel.add(component, new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.NONE));
    return panel;
  }

  @Nullable
  public static <T> T findAncestor(@NotNull Class<T> type, @Nullable Component component) {
    //noinspection unchecked
    return (T) SwingUtilities.getAncestorOfClass(type, component);
  }

  @Nullable
  public static <T> T findAncestorOrSelf(@NotNull Class<T> type, @Nullable Component component) {
    if (component == null) return null;
    // The component itself is tested first, unlike findAncestor.
    if (type.isInstance(component)) return type.cast(component);
    return SwingUtils.findAncestor(type, component);
  }

  public static int getLeftInset(@NotNull AbstractButton button) {
    return button.getInsets().left;
  }

  /**
   * Offset from the button's left edge to where its text starts. For example, left inset 4, icon
   * 13 and gap 4 give 21. The look-and-feel icon is used when none is set, and width 0 when
   * neither exists.
   */
  public static int getRadioButtonWidth(@NotNull JRadioButton radioButton) {
    final Insets insets = radioButton.getInsets();
    final int gap = radioButton.getIconTextGap();
    Icon icon = radioButton.getIcon();
    if (icon == null) {
      icon = UIManager.getIcon("RadioButton.icon");
    }
    final int iconWidth = icon != null ? icon.getIconWidth() : 0;

    return insets.left + iconWidth + gap;
  }

  public static int getCheckBoxWidth(@NotNull JCheckBox checkBox) {
    final Insets insets = checkBox.getInsets();
    final int gap = checkBox.getIconTextGap();
    Icon icon = checkBox.getIcon();
    if (icon == null) {
      icon = UIManager.getIcon("CheckBox.icon");
    }
    final int iconWidth = icon != null ? icon.getIconWidth() : 0;

    return insets.left + iconWidth + gap;
  }

  /**
   * Text that cannot be parsed is ignored, and the spinner's last committed value is returned.
   */
  public static Object commitAndGetValue(@NotNull JSpinner spinner) {
    try {
      spinner.commitEdit();
    } catch (ParseException ignored) {
    }
    return spinner.getValue();
  }

  /**
   * Finds opaque background that lies underneath the component.
   */
  @Nullable
  public static Color findOpaqueBackground(@Nullable Component component) {
    Component current = component;
    while (current != null) {
      if (current.isOpaque()) return current.getBackground();
      current = current.getParent();
    }
    return null;
  }

  /**
   * A null toggle, or one that is neither a check box nor a radio button, gives a gap of 0.
   */
  public static void addLabelsForToggle(
    @NotNull GridBagPanelBuilder panelBuilder,
    @Nullable JToggleButton toggleButton,
    @NotNull String... texts
  ) {
    final int gapWidth;

    if (toggleButton instanceof JCheckBox) {
      gapWidth = getCheckBoxWidth((JCheckBox) toggleButton);

    } else if (toggleButton instanceof JRadioButton) {
      gapWidth = getRadioButtonWidth((JRadioButton) toggleButton);

    } else {
      gapWidth = 0;
    }

    addLabelsWithGap(panelBuilder, gapWidth, Spacing.scale(0.3), texts);
  }

  public static void addLabels(@NotNull GridBagPanelBuilder panelBuilder, int gapWidth, @NotNull String... texts) {
    addLabelsWithGap(panelBuilder, gapWidth, Spacing.scale(0.3), texts);
  }

  public static void addLabelsWithGap(
    @NotNull GridBagPanelBuilder panelBuilder, int gapWidth, int indentWidth, @NotNull String... texts
  ) {
    // Only the first label gets the indent before it; every label gets gapWidth after it.
    for (int i = 0; i < texts.length; i++) {
      final String text = texts[i];
      final TextBuilder builder = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
      builder.setFont(Fonts.getDefaultMonoFont());
      builder.append(text, TextStyles.BODY);
      final boolean first = i == 0;
      panelBuilder.add(builder).setGapBefore(first ? indentWidth : 0).setGapAfter(gapWidth);
    }
  }

  @NotNull
  public static FontUIResource toUiResourceFont(@NotNull Font font) {
    return font instanceof UIResource ? (FontUIResource) font : new FontUIResource(font);
  }

  @NotNull
  public static Font toPlainFont(@NotNull Font font) {
    // A font rebuilt from its attributes is no longer a UIResource, so a look-and-feel update will
    // not replace it.
    return font instanceof UIResource ? new Font(font.getAttributes()) : font;
  }

  public static void validateWithRetry(@NotNull JComponent component) {
    int attempts = 0;
    // Calls validate at most 5 times. After that it logs a warning and leaves the component
    // invalid.
    while (!component.isValid()) {
      attempts++;
      if (attempts > 5) {
        Log.warn("Cannot validate in 5 attempts; component=" + component);
        break;
      }
      component.validate();
    }
  }

  @NotNull
  public static byte[] getPasswordBytes(@NotNull JPasswordField passwordField) {
    final CharBuffer passwd = CharBuffer.wrap(passwordField.getPassword());
    final ByteBuffer bytes = StringUtils.CHARSET.encode(passwd);
    // Only the range from position to limit holds encoded bytes; the backing array can be longer.
    final byte[] result = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
    // Both temporary buffers are zeroed so the password survives only in the returned array, which
    // the caller owns.
    Arrays.fill(passwd.array(), ((char) 0));
    Arrays.fill(bytes.array(), (byte) 0);
    return result;
  }

  @NotNull
  public static JCheckBox bindCheckBox(
    @NotNull JCheckBox checkBox, @NotNull BooleanSetting setting,
    @Nullable Consumer<Boolean> valueCallback
  ) {
    // The initial value is set before the listener is added, so loading it neither writes the
    // setting nor runs the callback.
    checkBox.setSelected(setting.getValue());
    // Fires on every selection change, including later calls to setSelected.
    checkBox.addItemListener(e -> {
      final boolean selected = checkBox.isSelected();
      setting.setValue(selected);
      if (valueCallback != null) valueCallback.accept(selected);
    });
    return checkBox;
  }

  @NotNull
  public static JCheckBox bindCheckBox(@NotNull JCheckBox checkBox, @NotNull BooleanSetting setting) {
    return bindCheckBox(checkBox, setting, null);
  }
}
