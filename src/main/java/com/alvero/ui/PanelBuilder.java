package com.alvero.ui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A panel of running text: texts, icons and components flow along the current line; newLine
 * starts the next one. Stretched components and gaps take lines of their own.
 */
public class PanelBuilder extends JPanel {
  private @NotNull JPanel line;
  private int row;
  private int indent;
  private int gap;
  private boolean afterComponent;

  public PanelBuilder() {
    super(new GridBagLayout());
    setOpaque(false);
    line = createLine();
  }

  private @NotNull JPanel createLine() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.setOpaque(false);
    placeRow(panel, false);
    afterComponent = false;
    return panel;
  }

  private void placeRow(@NotNull Component component, boolean stretch) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = row++;
    c.weightx = 1;
    c.anchor = GridBagConstraints.WEST;
    c.fill = stretch ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
    c.weighty = stretch ? 1 : 0;
    c.insets = new Insets(c.gridy > 0 ? gap : 0, indent, 0, 0);
    add(component, c);
  }

  public @NotNull PanelBuilder addText(@NotNull String text) {
    // A line break in the text starts the next line; an empty line keeps its height.
    String[] lines = text.split("\n", -1);
    // a word right after a component on the line is set apart from it
    if (afterComponent && !lines[0].isEmpty() && Character.isLetterOrDigit(lines[0].charAt(0))) lines[0] = " " + lines[0];
    afterComponent = false;
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) newLine();
      JLabel label = new JLabel(lines[i].isEmpty() && lines.length > 1 ? " " : lines[i]);
      label.setFont(Fonts.getDefaultFont());
      line.add(label);
    }
    return this;
  }

  /**
   * Adds the text and ends the line.
   */
  public @NotNull PanelBuilder addLine(@NotNull String text) {
    return addText(text).newLine();
  }

  /**
   * Puts the component on a line of its own.
   */
  public @NotNull PanelBuilder addLine(@NotNull JComponent component) {
    if (line.getComponentCount() > 0) newLine();
    line.add(component);
    return newLine();
  }

  /**
   * Horizontal space on the current line, in pixels.
   */
  public @NotNull PanelBuilder appendGap(int pixels) {
    line.add(Box.createHorizontalStrut(pixels));
    return this;
  }

  /**
   * Starts the entry on the current line with a swatch of the color.
   */
  public @NotNull PanelBuilder setColor(@NotNull ColorProvider color) {
    return addIcon(color);
  }

  /**
   * Keeps the width free on the current line.
   */
  public @NotNull PanelBuilder reserveWidth(int width) {
    line.add(Box.createHorizontalStrut(width));
    return this;
  }

  public @NotNull PanelBuilder addIcon(@NotNull Icon icon) {
    line.add(new JLabel(icon));
    return this;
  }

  public @NotNull PanelBuilder addComponent(@NotNull JComponent component) {
    line.add(component);
    afterComponent = true;
    return this;
  }

  /**
   * With stretch, the component takes a line of its own and the whole width (and the remaining
   * height); otherwise it flows on the current line.
   */
  public @NotNull PanelBuilder addComponent(@NotNull JComponent component, boolean stretch) {
    if (!stretch) return addComponent(component);
    placeRow(component, true);
    line = createLine();
    return this;
  }

  /**
   * A horizontal rule over the whole width, on a line of its own.
   */
  public @NotNull PanelBuilder addRule(@NotNull RuleLine rule, boolean stretch) {
    placeRow(rule, false);
    line = createLine();
    return this;
  }

  public @NotNull PanelBuilder newLine() {
    line = createLine();
    return this;
  }

  /**
   * An empty line of one character height.
   */
  public @NotNull PanelBuilder addGap() {
    return addGap(Spacing.GAP_UNIT_Y);
  }

  public @NotNull PanelBuilder addGap(@NotNull Spacing gap) {
    placeRow(Box.createVerticalStrut(gap.size), false);
    line = createLine();
    return this;
  }

  /**
   * A gap of the given number of character heights.
   */
  public @NotNull PanelBuilder addGap(double lines) {
    placeRow(Box.createVerticalStrut((int)Math.round(Spacing.GAP_UNIT_Y.size * lines)), false);
    line = createLine();
    return this;
  }

  /**
   * The left indent of the lines added from now on.
   */
  public @NotNull PanelBuilder setIndent(int indent) {
    this.indent = indent;
    line = createLine();
    return this;
  }

  /**
   * The space between the lines added from now on, in pixels.
   */
  public @NotNull PanelBuilder setGap(int gap) {
    this.gap = gap;
    return this;
  }

  public @NotNull PanelBuilder setPadding(int padding) {
    setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
    return this;
  }

  /**
   * Aligns the current line: 0 left, 0.5 centered, 1 right.
   */
  public @NotNull PanelBuilder alignX(double alignment) {
    ((FlowLayout)line.getLayout()).setAlignment(alignment <= 0.25 ? FlowLayout.LEFT : alignment >= 0.75 ? FlowLayout.RIGHT : FlowLayout.CENTER);
    return this;
  }

  /**
   * Replaces the content by one line of text.
   */
  public void setText(@NotNull String text) {
    reset();
    addText(text);
  }

  public void reset() {
    removeAll();
    row = 0;
    line = createLine();
    revalidate();
    repaint();
  }

  public @NotNull PanelBuilder build() {
    revalidate();
    return this;
  }

  /**
   * The text shown, line by line, as it would be copied.
   */
  public @NotNull String getText() {
    StringBuilder sb = new StringBuilder();
    for (Component rowComponent : getComponents()) {
      int length = sb.length();
      collectText(rowComponent, sb);
      if (sb.length() > length) sb.append('\n');
    }
    return sb.toString();
  }

  private static void collectText(@NotNull Component component, @NotNull StringBuilder sb) {
    if (component instanceof JLabel) {
      String text = ((JLabel)component).getText();
      if (text != null) sb.append(text);
    } else if (component instanceof TextBuilder) {
      sb.append(((TextBuilder)component).getText());
    } else if (component instanceof JTextComponent) {
      sb.append(((JTextComponent)component).getText());
    } else if (component instanceof javax.swing.AbstractButton) {
      String text = ((javax.swing.AbstractButton)component).getText();
      if (text != null) sb.append(text);
    } else if (component instanceof java.awt.Container) {
      for (Component child : ((java.awt.Container)component).getComponents()) collectText(child, sb);
    }
  }
}
