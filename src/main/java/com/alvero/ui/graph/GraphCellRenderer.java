package com.alvero.ui.graph;

import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Draws the label of a flame graph cell as styled text; subclasses append the parts for one node in
 * render. Links (a part styled as a link) are hot spots: clicking one calls onClick.
 */
public abstract class GraphCellRenderer extends TextBuilder {
  protected GraphCellRenderer() {
    super(LabelKind.RENDERER);
  }

  protected abstract void render(@NotNull CellInfo<?> cellInfo);

  /**
   * Runs when a link of the value's cell is clicked.
   */
  protected void onClick(@NotNull GraphView<?> view, @NotNull Object value, int viewColumn) {
  }

  public void appendIcon(@Nullable Icon icon, @NotNull TextStyles style) {
    appendIcon(icon);
    if (style.isClickable()) addLink(null);
  }

  public void appendHint(@NotNull String s) {
    append(" " + s, TextStyles.HINT);
  }

  public void appendSpace(@NotNull Spacing spacing) {
    appendGap(spacing);
  }
}
