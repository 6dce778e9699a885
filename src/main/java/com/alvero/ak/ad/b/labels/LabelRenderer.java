/*
 * Callback through which tooltip code asks a renderer to append label text for a chart's hovered
 * record to a panel builder.
 */
package com.alvero.ak.ad.b.labels;

import com.alvero.ui.PanelBuilder;
import com.alvero.ak.ad.graph.Chart;

import org.jetbrains.annotations.NotNull;

/**
 * Renders label in chart tooltip.
 */
public interface LabelRenderer<RecordType>  {
  void draw(@NotNull Chart<RecordType> model, int index, long time, boolean accurate, @NotNull PanelBuilder builder);
}
