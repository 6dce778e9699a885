/*
 * Writes a chart's data as CSV text, with every field wrapped in double quotes. writeTo emits a
 * header row and then one row per record of the chart's time column. Each series becomes a value
 * column whose header carries a unit suffix chosen from the chart's scale for it. Each series that
 * also carries labels gets an extra detail column after all value columns, in both the header and
 * the rows.
 */
package com.alvero.export;

import com.alvero.AppConfig;
import com.alvero.charts.LabelledSeries;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.util.UnexpectedTypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ChartCsvWriter {
  @NotNull
  private final Chart<?> chart;
  @NotNull
  private final ArrayList<LabelledSeries> detailSeries;

  /**
   * Labelled series are collected once, in the chart's series order, so the header and every row
   * list the detail columns in the same order.
   */
  public ChartCsvWriter(@NotNull Chart<?> chart) {
    this.chart = chart;
    this.detailSeries = new ArrayList();
    for (ChartSeries series : chart.getSeries()) {
      if (!(series instanceof LabelledSeries)) continue;
      this.detailSeries.add((LabelledSeries)series);
    }
  }

  public void writeTo(@NotNull Writer writer) throws IOException {
    this.writeHeader(writer);
    this.writeRows(writer);
  }

  private void writeHeader(@NotNull Writer writer) throws IOException {
    writer.append("\"Uptime (ms)\"");
    for (ChartSeries series : this.chart.getSeries()) {
      writer.append(",\"").append(ExportUtils.escapeQuotes(series.name));
      ChartScale scale = this.chart.getScale(series);
      // Picks the unit suffix from the series' scale; for example, a series named Heap with BYTE
      // scale gets the header "Heap (bytes)", and one with ABSOLUTE_PER_SEC gets "Heap/s".
      switch (scale) {
        case ABSOLUTE_SCALABLE:
        case ABSOLUTE: {
          break;
        }
        case ABSOLUTE_SCALABLE_PER_SEC:
        case ABSOLUTE_PER_SEC: {
          writer.append("/s");
          break;
        }
        case MKS: {
          writer.append(" (mks)");
          break;
        }
        case MS: {
          writer.append(" (ms)");
          break;
        }
        case BYTES_PER_SEC: {
          writer.append(" (bytes/s)");
          break;
        }
        case BYTE: {
          writer.append(" (bytes)");
          break;
        }
        case PERCENT: {
          writer.append(" (%)");
          break;
        }
        default: {
          // A scale with no case here aborts the export, possibly after part of the header has
          // already been written.
          throw new UnexpectedTypeException(scale);
        }
      }
      writer.append("\"");
    }
    for (ChartSeries series : this.detailSeries) {
      // Detail headers repeat the series name with a " detail" suffix, so a labelled series named
      // Heap gives the columns "Heap" and "Heap detail".
      writer.append(",\"").append(ExportUtils.escapeQuotes(series.name)).append(" detail\"");
    }
    writer.append(AppConfig.LINE_SEPARATOR);
  }

  private void writeRows(Writer writer) throws IOException {
    List<? extends ChartSeries<?>> series = this.chart.getSeries();
    RecordColumn timeColumn = this.chart.getColumn();
    // The row count comes from the time column alone, and each series is read at the same record
    // index i.
    int recordCount = timeColumn.size();
    for (int i = 0; i < recordCount; ++i) {
      writer.append("\"");
      writer.append(Long.toString(timeColumn.getTimestamp(i)));
      writer.append("\"");
      for (ChartSeries column : series) {
        writer.append(",\"");
        // Values are written as decimal longs and need no escaping, unlike the labels below.
        writer.append(Long.toString(column.valueAt(i)));
        writer.append("\"");
      }
      for (LabelledSeries column : this.detailSeries) {
        writer.append(",\"");
        // Labels are free text and may contain quotes, so they are escaped before quoting.
        writer.append(ExportUtils.escapeQuotes(column.labelAt(i)));
        writer.append("\"");
      }
      writer.append(AppConfig.LINE_SEPARATOR);
    }
  }
}
