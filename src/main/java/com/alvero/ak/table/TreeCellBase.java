package com.alvero.ak.table;

import com.alvero.ui.TextBuilder;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The editor of a check box column: the check box and the text of the edited element. Its key is
 * the value being edited, the check box state.
 */
public abstract class TreeCellBase<T> implements CellRenderer<T> {
  protected final @NotNull JCheckBox checkBox = new JCheckBox();
  protected final @NotNull TextBuilder textBuilder = new TextBuilder(TextBuilder.LabelKind.RENDERER);
  private final @NotNull JPanel panel = new JPanel(new BorderLayout()) {
    // Renderer panes outside a window stamp it without laying it out (validate() needs a peer).
    @Override
    public void paint(Graphics g) {
      doLayout();
      super.paint(g);
    }
  };

  protected TreeCellBase() {
    checkBox.setOpaque(false);
    panel.setOpaque(false);
    panel.add(checkBox, BorderLayout.WEST);
    panel.add(textBuilder, BorderLayout.CENTER);
  }

  protected abstract void renderValue(@NotNull T value);

  @Override
  public final @NotNull JComponent createComponent(final @NotNull T rowObject) {
    textBuilder.reset();
    renderValue(rowObject);
    return panel;
  }

  @Override
  public final @NotNull Object getKey() {
    return checkBox.isSelected();
  }
}
