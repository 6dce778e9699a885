package com.alvero.youmonitor.instructions;

import org.jetbrains.annotations.Nullable;

/**
 * What the steps of the new repository wizard share: the way builds are run, once chosen.
 */
public final class IndexedItem {
  @Nullable
  IntegrationOption choice;
}
