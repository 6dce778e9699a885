/*
 * A log event whose title is the text of its "query" attribute, and whose KIND marks it for the
 * query metric.
 */
package com.alvero.youmonitor.timing;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A database query made by the build or its tests.
 */
public class QueryEvent extends LogEvent {
  public QueryEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public static final MetricKind KIND = MetricKind.QUERIES;

  @NotNull
  public String getQuery() {
    return attributes.getStringOrDefault("query", "");
  }

  @NotNull
  @Override
  public String getTitle() {
    // The title is the query text itself, so an event without a "query" attribute has an empty
    // title.
    return getQuery();
  }
}
