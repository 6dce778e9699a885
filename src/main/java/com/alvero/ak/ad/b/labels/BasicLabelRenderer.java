/*
 * Adds one tooltip text line per chart series, each in that series' color and taken from the
 * view's tooltip text for the hovered record index. The `time` and `accurate` arguments are
 * ignored.
 */
package com.alvero.ak.ad.b.labels;

import com.alvero.ui.ColorProvider;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.TimelineView;

import java.awt.FontMetrics;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Renders label tooltip for a chart.
 */
public class BasicLabelRenderer<RecordType> implements LabelRenderer<RecordType> {
  @Override
  public void draw(@NotNull Chart<RecordType> model, int index, long time, boolean accurate, @NotNull PanelBuilder builder) {
    TimelineView<RecordType> view = model.getView();
    FontMetrics fm = builder.getFontMetrics(builder.getFont());
    List<ChartSeries<RecordType>> series = model.getSeries();
    // Walks the series list from last to first, so the last series is the top line of the tooltip.
    for (int i = series.size() - 1; i >= 0; i--) {
      ChartSeries s = series.get(i);
      builder.setColor(new ColorProvider(s.color));
      String str = " " + view.buildTooltip(s, index);
      // Each line is cut to a width of 50 scaled units measured with the builder's current font,
      // so long series text cannot widen the tooltip.
      str = SwingUtils.fitText(str, Spacing.scale(50.0), fm);
      builder.addText(str);
    }
  }
}
