package com.alvero.ui.laf.styles;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;

import org.jetbrains.annotations.NotNull;

/**
 * Per-tree settings of the tree UI. They are kept as client properties, which the look and feel's
 * tree UI reads again when it is installed.
 */
public abstract class TreeStyles<V> {
  public static final String EXPAND_ICON_KEY = "TreeStyles.expandIcon";
  public static final String COLLAPSE_ICON_KEY = "TreeStyles.collapseIcon";
  /**
   * Metal's tree UI reads this client property for its lines: "Angled" or "None".
   */
  public static final String LINE_STYLE_KEY = "JTree.lineStyle";

  public static final @NotNull TreeStyles<Boolean> treeLinesVisible = new TreeStyles<Boolean>() {
    @Override
    public void apply(final @NotNull JTree tree, final @NotNull Boolean value) {
      tree.putClientProperty(LINE_STYLE_KEY, value ? "Angled" : "None");
      // The tree UI reads the line style when it is installed.
      tree.updateUI();
    }
  };

  /**
   * The icon of an expanded node.
   */
  public static final @NotNull TreeStyles<Icon> expandIcon = new TreeStyles<Icon>() {
    @Override
    public void apply(final @NotNull JTree tree, final @NotNull Icon value) {
      tree.putClientProperty(EXPAND_ICON_KEY, value);
      final TreeUI ui = tree.getUI();
      if (ui instanceof BasicTreeUI) ((BasicTreeUI)ui).setExpandedIcon(value);
    }
  };

  /**
   * The icon of a collapsed node.
   */
  public static final @NotNull TreeStyles<Icon> collapseIcon = new TreeStyles<Icon>() {
    @Override
    public void apply(final @NotNull JTree tree, final @NotNull Icon value) {
      tree.putClientProperty(COLLAPSE_ICON_KEY, value);
      final TreeUI ui = tree.getUI();
      if (ui instanceof BasicTreeUI) ((BasicTreeUI)ui).setCollapsedIcon(value);
    }
  };

  public abstract void apply(@NotNull JTree tree, @NotNull V value);
}
