package com.alvero.ak.objects;

import com.alvero.heap.stats.Item;
import com.alvero.ui.StyledText;
import com.alvero.ak.table.TableMarker;

import org.jetbrains.annotations.NotNull;

/**
 * Table marker row whose only content is the given name as styled text, built with a null first
 * argument and Item.EMPTY.
 */
public class NamedObjectsView extends ObjectArrayValue implements TableMarker {
  public NamedObjectsView(@NotNull String name) {
    super(null, Item.EMPTY, new StyledText(name));
  }
}
