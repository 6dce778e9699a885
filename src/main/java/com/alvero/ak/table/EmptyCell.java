package com.alvero.ak.table;

import com.alvero.ui.TextBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A cell made of a check box and a text; subclasses set both in render. It has no text of its
 * own for export.
 */
public abstract class EmptyCell<T> implements CellEditorFactory<T> {
  protected final @NotNull JCheckBox checkBox = new JCheckBox();
  protected final @NotNull TextBuilder textBuilder = new TextBuilder(TextBuilder.LabelKind.RENDERER);
  private final @NotNull JPanel panel = new JPanel(new BorderLayout()) {
    // The renderer colors the cell through its component: the text takes the color (the theme's).
    @Override
    public void setForeground(Color fg) {
      super.setForeground(fg);
      textBuilder.setForeground(fg);
    }

    // Renderer panes outside a window stamp it without laying it out (validate() needs a peer).
    @Override
    public void paint(Graphics g) {
      doLayout();
      super.paint(g);
    }
  };

  protected EmptyCell() {
    checkBox.setOpaque(false);
    panel.setOpaque(false);
    panel.add(checkBox, BorderLayout.WEST);
    panel.add(textBuilder, BorderLayout.CENTER);
  }

  protected abstract void render(@NotNull CellContext<? extends T> context);

  @Override
  public final @NotNull JComponent createComponent(final @NotNull CellContext<? extends T> context) {
    textBuilder.reset();
    render(context);
    return panel;
  }
}
