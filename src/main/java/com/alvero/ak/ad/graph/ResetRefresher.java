/*
 * A source visitor whose reset callback makes its ruler rebuild its label formatter.
 */
package com.alvero.ak.ad.graph;

import com.alvero.snapshot2.RecordSource;

import org.jetbrains.annotations.NotNull;

class ResetRefresher implements RecordSource.Visitor {

  final RefreshingTimeRuler ruler;

  ResetRefresher(RefreshingTimeRuler ruler) {
    this.ruler = ruler;
  }

  @Override
  public void onReset(@NotNull RecordSource source) {
    ruler.refresh();
  }
}
