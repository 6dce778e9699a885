package com.alvero.monitor;

import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.table.CellContext;

import org.jetbrains.annotations.NotNull;

/**
 * A line telling the state of a group in place of its applications: connecting, none found, all
 * filtered out.
 */
final class StatusNode extends Node {
  private final @NotNull String text;
  private final @NotNull ProcessGroup owner;

  StatusNode(@NotNull String text, @NotNull ProcessGroup owner) {
    this.text = text;
    this.owner = owner;
  }

  @Override
  @NotNull Node[] getChildNodes(@NotNull ListContext context) {
    return NO_NODES;
  }

  @Override
  void render(@NotNull CellContext<? extends Node> context, @NotNull TextBuilder builder) {
    builder.appendGap(Spacing.GAP_SMALL);
    builder.append(text, TextStyles.SECONDARY);
  }

  @Override
  @NotNull String getId() {
    return owner.getId() + "/" + text;
  }
}
