/*
 * When a tree node is expanded, walks down the chain of single children that the filter accepts
 * and expands the last one reached, so a run of one-child levels opens at once. install attaches
 * the listener to the table's tree, and maxDepth and expandFilter are read afresh on each
 * expansion. The expanding flag makes any treeExpanded call that arrives while expandObject runs
 * return at once. Nothing happens while the table reports that it cannot update.
 */
package com.alvero.ak.table;

import com.alvero.util.Checks;
import com.alvero.util.Settings;

import java.util.function.Predicate;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AutoExpandListener<ElementType> implements TreeExpansionListener {
  /**
   * Read once when the class loads; 5 is the default handed to Settings.getInt.
   */
  public static final int AUTO_EXPAND_DEPTH = Settings.getInt("yk.autoExpandDepth", 5);

  @NotNull private final TreeTable<ElementType> table;
  private boolean expanding;
  private int maxDepth = AUTO_EXPAND_DEPTH;
  @NotNull private Predicate<ElementType> expandFilter = o -> true;

  public AutoExpandListener(@NotNull TreeTable<ElementType> table) {
    this.table = table;
  }

  public final void install() {
    table.getTree().addTreeExpansionListener(this);
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public void setMaxDepth(int maxDepth) {
    // With maxDepth 1 the search loop never runs, so auto-expansion is in effect off; values of
    // zero or less go to Checks.fail.
    if (maxDepth <= 0) {
      Checks.fail();
    }
    this.maxDepth = maxDepth;
  }

  public final @NotNull Predicate<ElementType> getExpandFilter() {
    return expandFilter;
  }

  public final void setExpandFilter(@NotNull Predicate<ElementType> expandFilter) {
    this.expandFilter = expandFilter;
  }

  // Follows a chain of single accepted children, at most maxDepth - 1 levels down.
  private @Nullable ElementType findAutoExpandTarget(@Nullable ElementType fromObject) {
    final TreeModel2<ElementType> model = table.getTreeModel();
    ElementType currentObject = fromObject;
    ElementType preTargetObject = null;

    // Example with maxDepth 5: the expanded node has only A, A has only B, B has only C, and C has
    // two children; the walk takes A, B and C, stops at C and returns C.
    for (int depth = 1; depth < maxDepth; ++depth) {
      ElementType[] childNodes = model.getChildren(currentObject);
      if (childNodes.length != 1 || !acceptsElement(childNodes[0])) {
        break;
      }
      preTargetObject = childNodes[0];
      currentObject = preTargetObject;
    }

    return preTargetObject;
  }

  private boolean acceptsElement(@Nullable ElementType object) {
    // A null child is accepted without asking the filter.
    return object == null || expandFilter.test(object);
  }

  @Override
  public void treeExpanded(TreeExpansionEvent event) {
    if (expanding || !table.canUpdate()) {
      return;
    }

    TreePath changePath = event.getPath();
    ElementType object = table.getTreeModel().getElement(changePath);
    ElementType childObject = findAutoExpandTarget(object);
    if (childObject != null) {
      try {
        // Reset in finally so that an exception from expandObject does not leave every later
        // expansion ignored.
        expanding = true;
        table.expandObject(childObject);
      } finally {
        expanding = false;
      }
    }
  }

  @Override
  public void treeCollapsed(TreeExpansionEvent event) {
  }
}
