/*
 * Static helpers shared by the UI code. They build labels and buttons whose text may carry a
 * mnemonic, parsed by MnemonicText. They also search and walk component trees, for example to find
 * focus targets or to bring tabs forward. Other helpers bind checkboxes to settings, attach change
 * listeners and run tasks on the event thread. The rest fit text to a pixel width and build
 * convolution kernels. The methods hold no state apart from the shared EXPORT_CAPTION map.
 */
package com.alvero.ui;

import com.alvero.settings.BooleanSetting;
import com.alvero.util.MnemonicKey;
import com.alvero.util.MnemonicText;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;

import com.alvero.util.EdtTask;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.image.Kernel;
import java.lang.reflect.InvocationTargetException;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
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
import java.util.function.Predicate;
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
   * True when the permanent focus owner is the component or lies inside it; false for null or when
   * nothing has focus.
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

  /**
   * Text with a line break gets an EmptyLabel instead of a plain JLabel. The mnemonic is shown
   * only when there is a related component, because pressing it moves focus to that component
   * through setLabelFor.
   */
  @NotNull
  public static JLabel createLabel(@NotNull MnemonicText text, @Nullable Component relatedComponent) {
    final String plainText = text.getText();
    final JLabel label;

    if (plainText.indexOf('\n') != -1) {
      label = new EmptyLabel(plainText);
    } else {
      label = new JLabel(plainText);
    }

    final MnemonicKey mnemonicKey = text.getMnemonic();
    if (relatedComponent != null && mnemonicKey != null) {
      label.setDisplayedMnemonic(mnemonicKey.getMnemonicKey());
      label.setDisplayedMnemonicIndex(mnemonicKey.getMnemonicIndex());
      label.setLabelFor(relatedComponent);
    }
    return label;
  }

  /**
   * Builds the button through the supplier, then shows the parsed text and underlines the mnemonic
   * character, if the text has one.
   */
  @NotNull
  private static <ButtonType extends AbstractButton> ButtonType createButton(
    @NotNull Supplier<ButtonType> constructor, @NotNull String text
  ) {
    final ButtonType button = constructor.get();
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
    // Radio buttons and checkboxes made here never take keyboard focus and paint no background of
    // their own.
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
    panel.add(component, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
    return panel;
  }

  @NotNull
  public static JPanel wrapCentered(@NotNull JComponent component) {
    final JPanel panel = new JPanel(new GridBagLayout());
    panel.add(component, new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.NONE));
    return panel;
  }

  /**
   * Walks up the parents only, never matching the component itself; the unchecked cast holds
   * because the ancestor found is of the given class.
   */
  @Nullable
  public static <T> T findAncestor(@NotNull Class<T> type, @Nullable Component component) {
    //noinspection unchecked
    return (T) SwingUtilities.getAncestorOfClass(type, component);
  }

  @Nullable
  public static <T> T findAncestorOrSelf(@NotNull Class<T> type, @Nullable Component component) {
    if (component == null) return null;
    if (type.isInstance(component)) return type.cast(component);
    return SwingUtils.findAncestor(type, component);
  }

  public static int getLeftInset(@NotNull AbstractButton button) {
    return button.getInsets().left;
  }

  /**
   * The horizontal offset of the text: left inset plus icon width plus icon-text gap, for example
   * 2 + 13 + 4 = 19. Without its own icon, the look-and-feel's RadioButton.icon is used, and a
   * missing icon counts as 0.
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
   * An unparsable edit is dropped, and the spinner's last committed value is returned.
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
      // The component itself is tested first; null comes back when neither it nor any ancestor is
      // opaque.
      if (current.isOpaque()) return current.getBackground();
      current = current.getParent();
    }
    return null;
  }

  /**
   * Uses the toggle's indicator width, 0 for any other or null toggle, as the right inset of every
   * label. The first label is also indented by Spacing.scale(0.3).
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
    // Each text becomes its own monospaced label added to the builder in order; only the first one
    // gets the left indent.
    for (int i = 0; i < texts.length; i++) {
      final String text = texts[i];
      final TextBuilder builder = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
      builder.setFont(Fonts.getDefaultMonoFont());
      builder.append(text, TextStyles.PLAIN);
      final boolean first = i == 0;
      panelBuilder.add(builder).setInsetLeft(first ? indentWidth : 0).setInsetRight(gapWidth);
    }
  }

  @NotNull
  public static FontUIResource toUiResourceFont(@NotNull Font font) {
    // Fonts already marked UIResource come back as they are. Others are wrapped, so a
    // look-and-feel update may replace them like any installed default.
    return font instanceof UIResource ? (FontUIResource) font : new FontUIResource(font);
  }

  @NotNull
  public static Font toPlainFont(@NotNull Font font) {
    // Rebuilding from the attributes drops the UIResource marker, so a look-and-feel update keeps
    // the font.
    return font instanceof UIResource ? new Font(font.getAttributes()) : font;
  }

  /**
   * Calls validate at most five times. If the component is still invalid on the sixth check, it
   * logs a warning and gives up.
   */
  public static void validateWithRetry(@NotNull JComponent component) {
    int attempts = 0;
    while (!component.isValid()) {
      attempts++;
      if (attempts > 5) {
        Log.warn("Cannot validate in 5 attempts; component=" + component);
        break;
      }
      component.validate();
    }
  }

  /**
   * The encoded bytes lie between position and limit of a buffer whose array may be larger, so
   * only that range is copied. Afterwards the password chars and the encoder's array are zeroed.
   * The caller owns the returned copy.
   */
  @NotNull
  public static byte[] getPasswordBytes(@NotNull JPasswordField passwordField) {
    final CharBuffer passwd = CharBuffer.wrap(passwordField.getPassword());
    final ByteBuffer bytes = StringUtils.CHARSET.encode(passwd);
    final byte[] result = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
    Arrays.fill(passwd.array(), ((char) 0));
    Arrays.fill(bytes.array(), (byte) 0);
    return result;
  }

  /**
   * The initial value is set before the listener is attached, so it neither writes back to the
   * setting nor runs the callback. Each later selection change, by the user or by code, does both.
   */
  @NotNull
  public static JCheckBox bindCheckBox(
    @NotNull JCheckBox checkBox, @NotNull BooleanSetting setting,
    @Nullable Consumer<Boolean> valueCallback
  ) {
    checkBox.setSelected(setting.getValue());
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

  /**
   * Caption shown with a component in exported images, when set.
   */
  public static final @NotNull ComponentMap<String> EXPORT_CAPTION = new ComponentMap<>();

  @NotNull
  public static JTextField createTextField() {
    return new JTextField();
  }

  @NotNull
  public static JTextField createTextField(int columns) {
    return new JTextField(columns);
  }

  @NotNull
  public static JTextArea createTextArea() {
    final JTextArea textArea = new JTextArea();
    textArea.setFont(Fonts.getDefaultFont());
    return textArea;
  }

  /**
   * Rows and columns set the area's preferred size, for example 10 by 60 in PathListPanel.
   */
  @NotNull
  public static JTextArea createTextArea(int rows, int columns) {
    final JTextArea textArea = createTextArea();
    textArea.setRows(rows);
    textArea.setColumns(columns);
    return textArea;
  }

  /**
   * Replaces the text and shows its beginning.
   */
  public static void setText(@NotNull JTextComponent component, @Nullable String text) {
    component.setText(text);
    component.setCaretPosition(0);
  }

  /**
   * The content type is set first so the string is parsed as HTML; setting it later would show the
   * tags as plain text.
   */
  public static void setHtml(@NotNull JTextPane pane, @NotNull String html) {
    pane.setContentType("text/html");
    setText(pane, html);
  }

  /**
   * Sets up a text area for editing option lists: fixed-width font, no wrapping.
   */
  public static void setupTextArea(@NotNull JTextArea textArea) {
    // Only the family changes: the size stays that of Fonts.getDefaultFont.
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Fonts.getDefaultFont().getSize()));
    textArea.setLineWrap(false);
  }

  /**
   * The label sits above the scroll pane and its mnemonic focuses the text area. The preferred
   * size goes to the scroll pane, not to the area.
   */
  @NotNull
  public static JComponent createLabeledScrollPane(@NotNull String label, @NotNull JTextArea textArea, @NotNull Dimension size) {
    final JPanel panel = new JPanel(new BorderLayout(0, Spacing.scale(0.5)));
    panel.setOpaque(false);
    panel.add(createLabel(label, textArea), BorderLayout.NORTH);
    final JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setPreferredSize(size);
    panel.add(scrollPane, BorderLayout.CENTER);
    return panel;
  }

  /**
   * A bold label for the title of a page or dialog.
   */
  @NotNull
  public static JLabel createTitle(@NotNull String text) {
    final JLabel label = new JLabel(text);
    final Font font = Fonts.getDefaultFont();
    // The title is 1.4 times the default size, rounded, for example 12 becomes 16.8 and then 17.
    label.setFont(Fonts.deriveStyledFont(font, Font.BOLD, Math.round(font.getSize() * 1.4f)));
    return label;
  }

  /**
   * A bold label for the heading of a section within a page.
   */
  @NotNull
  public static JLabel createSectionLabel(@NotNull String text) {
    final JLabel label = new JLabel(text);
    final Font font = Fonts.getDefaultFont();
    label.setFont(Fonts.deriveStyledFont(font, Font.BOLD, font.getSize()));
    return label;
  }

  /**
   * A panel with a message centered in it, shown where there is no content to show.
   */
  @NotNull
  public static JPanel createMessagePanel(@NotNull String message) {
    final JPanel panel = new JPanel(new GridBagLayout());
    final EmptyLabel label = new EmptyLabel(message);
    // A lone child added to a GridBagLayout without constraints is centered, which places the
    // message in the middle of the panel.
    label.setForeground(TextStyles.SECONDARY.getColor());
    panel.add(label);
    return panel;
  }

  @NotNull
  @SafeVarargs
  public static <T> ComboBox<T> createComboBox(@NotNull T... items) {
    return new ComboBox<>(items);
  }

  @NotNull
  public static JPanel createPanel(@Nullable LayoutManager layoutManager, @Nullable Border border) {
    final JPanel panel = createPanel(layoutManager);
    panel.setBorder(border);
    return panel;
  }

  @NotNull
  public static JButton createButton(@NotNull String text, @Nullable String tooltip, @NotNull ActionListener listener, boolean focusable) {
    final JButton button = createPushButton(text);
    button.setToolTipText(tooltip);
    button.addActionListener(listener);
    button.setFocusable(focusable);
    return button;
  }

  /**
   * Makes a push button compact, as for buttons in a tool strip.
   */
  public static void configureButton(@NotNull AbstractButton button) {
    button.setMargin(new Insets(2, 6, 2, 6));
    button.setOpaque(false);
  }

  /**
   * A combo box fires DESELECTED for the old item and SELECTED for the new one, so filtering on
   * SELECTED runs the listener once per change.
   */
  public static void onSelectionChange(@NotNull JComboBox<?> comboBox, @NotNull Runnable listener) {
    comboBox.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) listener.run();
    });
  }

  /**
   * Runs on both selection and deselection.
   */
  public static void onToggle(@NotNull AbstractButton button, @NotNull Runnable listener) {
    button.addItemListener(e -> listener.run());
  }

  /**
   * Any insert, remove or attribute change runs the listener. A setText replacing existing text
   * usually runs it twice, once for the removal and once for the insertion.
   */
  public static void onTextChange(@NotNull JTextComponent component, @NotNull Runnable listener) {
    component.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        listener.run();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        listener.run();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        listener.run();
      }
    });
  }

  public static void copyToClipboard(@NotNull String text) {
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
  }

  /**
   * Runs the task on the event thread later; an EdtTask gets its own failure passed to onError.
   */
  public static void invokeLater(@NotNull Runnable task) {
    SwingUtilities.invokeLater(wrap(task));
  }

  /**
   * Runs the task on the event thread and waits for it; on the event thread it runs at once.
   */
  public static void invokeAndWait(@NotNull Runnable task) {
    // On the event thread the task runs directly, because SwingUtilities.invokeAndWait throws an
    // Error when called from that thread.
    if (SwingUtilities.isEventDispatchThread()) {
      wrap(task).run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(wrap(task));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      // A task failure reaches the caller as a RuntimeException wrapping the cause. An EdtTask
      // never gets here because wrap hands its failure to onError.
      throw new RuntimeException(e.getCause());
    }
  }

  @NotNull
  private static Runnable wrap(@NotNull Runnable task) {
    // Other runnables are returned as they are, so their exceptions reach whoever runs them.
    if (!(task instanceof EdtTask)) return task;
    return () -> {
      try {
        task.run();
      } catch (Throwable e) {
        ((EdtTask)task).onError(e);
      }
    };
  }

  public static void requestFocus(@Nullable Component component) {
    if (component != null) component.requestFocusInWindow();
  }

  /**
   * Brings the component forward in every tabbed pane that holds it, then focuses it.
   */
  public static void selectComponent(@NotNull Component component) {
    Component child = component;
    // child always holds the direct child of parent, so each enclosing JTabbedPane selects the tab
    // that contains the component. A field in a panel inside a tab thus selects that panel's tab.
    for (Container parent = component.getParent(); parent != null; child = parent, parent = parent.getParent()) {
      if (parent instanceof JTabbedPane) ((JTabbedPane)parent).setSelectedComponent(child);
    }
    final JComponent target = findFocusTarget(component);
    requestFocus(target != null ? target : component);
  }

  /**
   * Shows a field whose value is wrong: brings it forward, focuses it and selects its text.
   */
  public static void highlight(@NotNull JComponent component) {
    selectComponent(component);
    if (component instanceof JTextComponent) ((JTextComponent)component).selectAll();
  }

  /**
   * The component itself when it can take the focus, else its first such descendant; null if
   * there is none.
   */
  @Nullable
  public static JComponent findFocusTarget(@NotNull Component component) {
    // JPanels never count as targets, even when focusable. Children are searched depth-first in
    // their stored order, skipping invisible ones. Disabled containers are still searched.
    if (component instanceof JComponent && !(component instanceof JPanel) && component.isFocusable() && component.isEnabled() && component.isVisible()) {
      return (JComponent)component;
    }
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        if (!child.isVisible()) continue;
        final JComponent target = findFocusTarget(child);
        if (target != null) return target;
      }
    }
    return null;
  }

  /**
   * The first component of the type found in the component's tree, the component included.
   */
  @Nullable
  public static <T> T findComponent(@NotNull Class<T> type, @Nullable Component component) {
    // Depth-first, parents before children, in the order getComponents returns them.
    if (component == null) return null;
    if (type.isInstance(component)) return type.cast(component);
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        final T found = findComponent(type, child);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Visits the component and all its descendants, parents before children.
   */
  public static void forEachComponent(@NotNull Component component, @NotNull Consumer<? super Component> visitor) {
    visitor.accept(component);
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) forEachComponent(child, visitor);
    }
  }

  public static <T> void forEachComponent(@NotNull Component component, @NotNull Class<T> type, @NotNull Consumer<? super T> visitor) {
    forEachComponent(component, c -> {
      if (type.isInstance(c)) visitor.accept(type.cast(c));
    });
  }

  /**
   * Visits the components of the type, parents before children; a visitor returning false skips
   * the component's descendants.
   */
  public static <T> void forEachComponentWhile(@NotNull Component component, @NotNull Class<T> type, @NotNull Predicate<? super T> visitor) {
    // Components of other types are always descended into; only a visitor returning false for a
    // matching component prunes its subtree.
    if (type.isInstance(component) && !visitor.test(type.cast(component))) return;
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) forEachComponentWhile(child, type, visitor);
    }
  }

  /**
   * Lays out and repaints a table after its content changed.
   */
  public static void refreshTable(@NotNull JComponent table) {
    table.revalidate();
    table.repaint();
  }

  public static void scrollToSelection(@NotNull JTable table) {
    final int row = table.getSelectedRow();
    // getSelectedRow gives -1 when nothing is selected. The rectangle of column 0, including
    // spacing, is scrolled into view.
    if (row != -1) table.scrollRectToVisible(table.getCellRect(row, 0, true));
  }

  /**
   * Selects the row, or the last row when there are fewer, and scrolls to it.
   */
  public static void selectRow(@NotNull JTable table, int row) {
    // A row past the end clamps to the last one: row 10 in a 4-row table selects row 3. An empty
    // table gives -1, and a negative row also returns without change.
    final int target = Math.min(row, table.getRowCount() - 1);
    if (target < 0) return;
    table.changeSelection(target, 0, false, false);
    scrollToSelection(table);
  }

  public static void validateNow(@Nullable JComponent component) {
    if (component == null) return;
    // invalidate marks the component and its ancestors. Validating from the top-level ancestor
    // then lays out the whole tree at once, or only the component when it has no such ancestor.
    component.invalidate();
    final Container root = component.getTopLevelAncestor();
    (root != null ? root : component).validate();
  }

  /**
   * Makes the component receive the events of the mask (for example mouse events for tooltips)
   * without handling them itself.
   */
  public static void enableEvents(@NotNull Component component, long mask) {
    // Adding a listener makes AWT deliver that event type to the component. Only the mouse and
    // mouse-motion bits of the mask are acted on.
    if ((mask & AWTEvent.MOUSE_EVENT_MASK) != 0) component.addMouseListener(new MouseAdapterBase());
    if ((mask & AWTEvent.MOUSE_MOTION_EVENT_MASK) != 0) component.addMouseMotionListener(new MouseAdapterBase());
  }

  @NotNull
  public static String toHex(@Nullable Color color) {
    // The alpha byte is masked off and six hex digits are kept. For example, Color(255, 128, 0)
    // gives "ff8000", and null gives "000000".
    if (color == null) return "000000";
    return String.format("%06x", color.getRGB() & 0xFFFFFF);
  }

  @NotNull
  public static String formatKeyStroke(@NotNull KeyStroke keyStroke) {
    // Without modifiers only the key text is returned; otherwise the modifier text and the key are
    // joined with "+".
    final String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
    final String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
    return modifiers.isEmpty() ? key : modifiers + "+" + key;
  }

  /**
   * The text cut at the end to fit the width, with "..." marking the cut.
   */
  @NotNull
  public static String fitText(@NotNull String text, int width, @NotNull FontMetrics metrics) {
    if (metrics.stringWidth(text) <= width) return text;
    final String ellipsis = "...";
    int end = text.length();
    while (end > 0 && metrics.stringWidth(text.substring(0, end)) + metrics.stringWidth(ellipsis) > width) end--;
    return text.substring(0, end) + ellipsis;
  }

  /**
   * A path cut in the middle to fit the width, keeping its beginning and its file name.
   */
  @NotNull
  public static String truncatePath(@NotNull String path, int width, @NotNull FontMetrics metrics) {
    if (metrics.stringWidth(path) <= width) return path;
    final String ellipsis = "...";
    // Starts from an even split, with the extra character going to the tail: 9 characters give
    // head 4 and tail 5. Each pass shortens whichever side is longer, or the head when they are
    // equal. The loop stops when the text fits or the head is empty, and then the tail alone may
    // still be too wide.
    int head = path.length() / 2;
    int tail = path.length() - head;
    while (head > 0 && metrics.stringWidth(path.substring(0, head) + ellipsis + path.substring(path.length() - tail)) > width) {
      if (head >= tail) head--;
      else tail--;
    }
    return path.substring(0, head) + ellipsis + path.substring(path.length() - tail);
  }

  /**
   * The width of the text, at most maxWidth.
   */
  public static int textWidth(@NotNull String text, int maxWidth, @NotNull FontMetrics metrics) {
    return Math.min(metrics.stringWidth(text), maxWidth);
  }

  /**
   * A square convolution kernel: a blur that spreads each pixel evenly over size x size pixels,
   * or a sharpen: twice the center minus that blur.
   */
  @NotNull
  public static Kernel createKernel(int size, boolean blur) {
    // A size below 1 is treated as 1. For n = 3, a blur sets every weight to 1/9. A sharpen sets
    // every weight to -1/9 and adds 2 to index n*n/2, giving the middle cell 17/9. For odd sizes
    // that index is the middle cell, and both kernels sum to 1.
    final int n = Math.max(1, size);
    final float[] data = new float[n * n];
    if (blur) {
      Arrays.fill(data, 1.0f / (n * n));
    } else {
      Arrays.fill(data, -1.0f / (n * n));
      data[n * n / 2] += 2.0f;
    }
    return new Kernel(n, n, data);
  }
}
