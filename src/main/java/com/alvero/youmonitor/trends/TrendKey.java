package com.alvero.youmonitor.trends;

import com.alvero.youmonitor.repository.Session2;

import org.jetbrains.annotations.NotNull;

/**
 * A value computed from a loaded build, cached per build by TestSummary.getTrend.
 */
public interface TrendKey<T> {
  @NotNull
  T compute(@NotNull Session2 session);
}
