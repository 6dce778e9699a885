/*
 * Renders a table cell as a label with a small bar to its right whose filled part shows a value as
 * a share of a maximum. One panel holding both is built once and reused for every cell:
 * createComponent has the subclass fill the label and bar through updateCell, then returns that
 * same panel. Exports read the label's text, so they see whatever the last updateCell wrote.
 */
package com.alvero.ui.table.renderers;

import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.export.ExportFormat;
import com.alvero.export.TextExportable;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A cell of text followed by a bar that shows the value as a share of a maximum.
 */
public abstract class TextWithBarRenderer<T> implements CellEditorFactory<T>, TextExportable {
  @NotNull
  protected final JLabel label = new JLabel();
  @NotNull
  protected final Bar bar = new Bar();
  @NotNull
  private final JPanel panel = new JPanel(new BorderLayout());

  protected TextWithBarRenderer() {
    panel.setOpaque(false);
    panel.add(label, BorderLayout.CENTER);
    // The label takes the centre and so gets the spare width, while the bar keeps its preferred
    // 50-pixel width at the east.
    panel.add(bar, BorderLayout.EAST);
  }

  protected abstract void updateCell(@NotNull CellContext<? extends T> context);

  @NotNull
  @Override
  public JComponent createComponent(@NotNull CellContext<? extends T> context) {
    updateCell(context);
    return panel;
  }

  /**
   * Exports and copies give the text, in HTML as a cell of its own.
   */
  @Override
  public void appendTo(@NotNull ExportFormat format, @NotNull StringBuilder builder) {
    builder.append(format == ExportFormat.HTML ? "<td>" + StringUtils.encodeHtml(label.getText()) + "</td>" : label.getText());
  }

  @Override
  public int getColumnWidth() {
    return 1;
  }

  public static final class Bar extends JComponent {
    private long value;
    private long max;

    Bar() {
      setPreferredSize(new Dimension(50, 8));
    }

    public void setValue(long value, long max) {
      this.value = value;
      this.max = max;
      repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
      int width = getWidth() - 2;
      int height = getHeight() - 2;
      g.setColor(getForeground());
      g.drawRect(0, 0, width, height);
      if (max > 0) {
        // The filled width is capped at the whole bar: value 30, max 120 on a 50-pixel-wide bar
        // (inner width 48) fills 12 pixels, and a value above max fills all 48; nothing is filled
        // when max is zero or negative.
        g.fillRect(0, 0, (int) (width * Math.min(1.0, (double) value / max)), height);
      }
    }
  }
}
