package com.alvero.ak.dominator;

import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.WebApp;

import org.jetbrains.annotations.NotNull;

/**
 * Static nodes have no children, so a node's size only collects members that map to it through
 * getWebApp.
 */
public final class StaticRetainedSize extends RetainedSizeCalculator<WebApp> {
  public StaticRetainedSize(ObjectNode mem) {
    super(mem);
  }

  @NotNull
  public WebApp staticAt(int i) {
    return memory.getWebApp(i);
  }

  @NotNull
  protected WebApp[] referencesOf(@NotNull final WebApp obj, @NotNull final ObjectNode parent) {
    return WebApp.EMPTY_ARRAY;
  }

  @Override
  @NotNull
  protected WebApp[] children(@NotNull WebApp obj, @NotNull ObjectNode parent) {
    return referencesOf(obj, parent);
  }

  @Override
  @NotNull
  public WebApp nodeAt(int i) {
    return staticAt(i);
  }

}
