/*
 * A time ruler that rebuilds its label formatter from the builder's record source whenever that
 * source reports a reset. It listens only between addNotify and removeNotify.
 */
package com.alvero.ak.ad.graph;

import com.alvero.snapshot2.RecordSource;
import com.alvero.ak.telemetry.TimeRuler;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.ad.model.Axis;

import org.jetbrains.annotations.NotNull;

class RefreshingTimeRuler extends TimeRuler {

  @NotNull
  private final RecordSource.Visitor listener = new ResetRefresher(this);

  final GraphBuilder builder;

  RefreshingTimeRuler(GraphBuilder builder, Axis axis) {
    super(axis);
    this.builder = builder;
  }

  final void refresh() {
    setLabelFormatter(TimelineUtil.createLabelFormatter(builder.source, this));
  }

  @Override
  public void addNotify() {
    super.addNotify();
    builder.source.acceptStart(listener);
  }

  @Override
  public void removeNotify() {
    builder.source.acceptEnd(listener);
    super.removeNotify();
  }
}
