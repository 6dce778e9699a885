/*
 * Makes a Swing button look like a text link or a balloon menu item: frame, fill and focus
 * painting are off and a mouse listener tracks hover. For the link kind, hover swaps the text
 * between the palette's two colors and paints an underline; for the balloon kind, hover fills the
 * background. Subclasses choose the kind and padding through getKind and createPadding.
 */
package com.alvero.ui;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.theme.style.button.ButtonPalette;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button drawn as a hyperlink (or as a balloon menu item): no frame, link color, hand cursor,
 * underlined while the mouse is over it.
 */
public class ActionButton extends JButton {
  /**
   * A ColorPair, so each read follows the theme current when the hover fill is painted.
   */
  private static final @NotNull Color BALLOON_HOVER = new ColorPair(new Color(0xDD, 0xE8, 0xF6), new Color(0x3A, 0x4A, 0x60));
  /**
   * True between mouseEntered and mouseExited; drives the text color and the hover painting.
   */
  private boolean hovered;
  private @NotNull ButtonPalette palette = new ButtonPalette();

  public ActionButton(@NotNull String text) {
    this(text, null, null, null);
  }

  public ActionButton(@NotNull String text, @Nullable ActionListener listener) {
    this(text, null, null, listener);
  }

  public ActionButton(@NotNull String text, @Nullable String tooltip, @Nullable ActionListener listener) {
    this(text, null, tooltip, listener);
  }

  /**
   * Each shorter constructor delegates here with null for what it omits, and a null tooltip or
   * listener is skipped.
   */
  public ActionButton(@NotNull String text, @Nullable Icon icon, @Nullable String tooltip, @Nullable ActionListener listener) {
    super(text, icon);
    if (tooltip != null) setToolTipText(tooltip);
    if (listener != null) addActionListener(listener);
    setBorderPainted(false);
    setContentAreaFilled(false);
    setFocusPainted(false);
    setOpaque(false);
    setHorizontalAlignment(LEFT);
    setBorder(BorderFactory.createEmptyBorder());
    // createPadding is called from the constructor, so an override runs before the subclass's own
    // fields are set; the default null keeps the empty border.
    Padding padding = createPadding();
    if (padding != null) setBorder(BorderFactory.createEmptyBorder(padding.toInsets().top, padding.toInsets().left, padding.toInsets().bottom, padding.toInsets().right));
    setPalette(palette);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        hovered = true;
        updateForeground();
      }

      @Override
      public void mouseExited(MouseEvent e) {
        hovered = false;
        updateForeground();
      }
    });
  }

  /**
   * A link button that performs the action with the button's data context.
   */
  public static @NotNull ActionButton create(@NotNull String text, @NotNull ToolbarAction action) {
    return new ActionButton(text, action);
  }

  /**
   * The text colors of a link button, normal and hovered.
   */
  public final void setPalette(@NotNull ButtonPalette palette) {
    // init runs before the palette is stored and read by updateForeground.
    palette.init();
    this.palette = palette;
    updateForeground();
  }

  private void updateForeground() {
    // Only the link kind changes its foreground; balloon items just repaint so the hover fill
    // appears or goes.
    if (getKind() == ButtonKind.LINK) setForeground(hovered ? palette.activeTextColor : palette.textColor);
    repaint();
  }

  protected @Nullable Padding createPadding() {
    return null;
  }

  protected @NotNull ButtonKind getKind() {
    return ButtonKind.LINK;
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (hovered && isEnabled() && getKind() == ButtonKind.BALLOON) {
      g.setColor(BALLOON_HOVER);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    super.paintComponent(g);
    // The underline is drawn after the label so it lies over the painted text, and only for
    // enabled link buttons with non-empty text.
    if (hovered && isEnabled() && getKind() == ButtonKind.LINK && getText() != null && !getText().isEmpty()) {
      // underline the text under the label's baseline
      java.awt.FontMetrics fm = g.getFontMetrics(getFont());
      java.awt.Rectangle text = new java.awt.Rectangle();
      // Lays out icon and text inside the insets as the label does, filling text with the bounds
      // of the text.
      javax.swing.SwingUtilities.layoutCompoundLabel(this, fm, getText(), getIcon(), getVerticalAlignment(), getHorizontalAlignment(),
          getVerticalTextPosition(), getHorizontalTextPosition(), new java.awt.Rectangle(getInsets().left, getInsets().top,
              getWidth() - getInsets().left - getInsets().right, getHeight() - getInsets().top - getInsets().bottom),
          new java.awt.Rectangle(), text, getIconTextGap());
      g.setColor(getForeground());
      // One pixel below the baseline: the text top plus the font ascent plus 1.
      int y = text.y + fm.getAscent() + 1;
      g.drawLine(text.x, y, text.x + text.width - 1, y);
    }
  }
}
