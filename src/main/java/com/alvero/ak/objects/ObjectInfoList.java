/*
 * Tree model base built from the empty ObjectInfo array and an optional node filter for
 * auto-expansion.
 */
package com.alvero.ak.objects;

import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.NodeFilter;

import org.jetbrains.annotations.Nullable;

public abstract class ObjectInfoList extends AbstractTreeModel {
  protected ObjectInfoList(final @Nullable NodeFilter<ObjectInfo> autoExpand) {
    super(ObjectInfo.EMPTY, autoExpand);
  }
}
