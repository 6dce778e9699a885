/*
 * Writes table cells as HTML divs and buffers icon classes, so that a run of the same icon
 * collapses into one empty div with a width class. Fixed classes and value classes are queued as
 * two separate pending runs, each with a repeat count. Both runs are written together as one div
 * when a different class, a count limit, text or a flush arrives. A text cell opens a div with a
 * colour class from the shared CssGenerator and stays inside it while the style object is
 * unchanged; queuing a class closes that div.
 */
package com.alvero.export;

import com.alvero.ui.TextStyles;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HtmlCellWriter {
  @NotNull
  private final CssGenerator css;
  /**
   * Style of the text div that is open, or null when no text div is open.
   */
  @Nullable
  TextStyles currentStyle;
  /**
   * Pending ::before class and how many times in a row it has been queued.
   */
  @Nullable
  String pendingFixed;
  int fixedCount;
  @Nullable
  String pendingValue;
  int valueCount;

  public HtmlCellWriter(@NotNull CssGenerator css) {
    this.css = css;
  }

  /**
   * Queued icons are written before the text so that they come first in the output.
   */
  void writeCell(@NotNull String text, @NotNull TextStyles textStyles, @NotNull Writer writer) throws IOException {
    writeClassDiv(writer);
    // Styles are compared by reference; a lone dot stays in the current div and does not start a
    // new style.
    if (currentStyle != textStyles && !text.equals(".")) {
      flush(writer);

      int flags = textStyles.styleFlags;
      // lowest bit marks bold text
      boolean isBold = (flags & 1) != 0;

      Color color;
      // Plain style maps to no colour, so at most a bold class is requested.
      if (textStyles.equals(TextStyles.PLAIN)) {
        color = null;
      } else {
        color = textStyles.getColor();
      }

      String className = css.colorClass(isBold, color);
      if (className.isEmpty()) {
        writer.append("<div>");
      } else {
        writer.append("<div class=\"").append(className).append("\">");
      }
      currentStyle = textStyles;
    }

    writeEscaped(writer, text);
  }

  private void writeEscaped(@NotNull Writer writer, @NotNull String text) throws IOException {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':
          writer.append("&amp;");
          break;
        case '<':
          writer.append("&lt;");
          break;
        case '>':
          writer.append("&gt;");
          break;
        default:
          writer.append(c);
          break;
      }
    }
  }

  void writeText(@NotNull String javaName, @NotNull Writer writer) throws IOException {
    queueClass(javaName, writer, false);
  }

  void writeBoldText(@NotNull String className, @NotNull Writer writer) throws IOException {
    queueClass(className, writer, true);
  }

  /**
   * Any open text div is closed first. A non-value call writes the run as soon as one class is
   * pending, so that run never repeats. A value call extends the run until the count exceeds
   * MAX_CELLS: the 34th equal class flushes a count of 33, whose suffix 31 is the widest rule.
   */
  private void queueClass(@NotNull String className, @NotNull Writer writer, boolean isValue) throws IOException {
    closeGroup(writer);

    if (css.fixedClasses.contains(className)) {
      // A fixed class arriving after a pending value writes that value first, since a fixed image
      // must come before the value in its own div.
      if (pendingValue != null) {
        writeClassDiv(writer);
      }

      if (pendingFixed != null && !className.equals(pendingFixed) ||
          isValue && fixedCount - 1 == CssGenerator.MAX_CELLS ||
          !isValue && fixedCount == 1) {
        writeClassDiv(writer);
      }
      pendingFixed = className;
      fixedCount++;
    } else {
      if (pendingValue != null && !className.equals(pendingValue) ||
          isValue && valueCount - 1 == CssGenerator.MAX_CELLS ||
          !isValue && valueCount == 1) {
        writeClassDiv(writer);
      }
      pendingValue = className;
      valueCount++;
    }
  }

  void flush(@NotNull Writer writer) throws IOException {
    closeGroup(writer);
    writeClassDiv(writer);
  }

  private void closeGroup(@NotNull Writer writer) throws IOException {
    if (currentStyle != null) {
      writer.append("</div>");
      currentStyle = null;
    }
  }

  private void writeClassDiv(@NotNull Writer writer) throws IOException {
    // When nothing is pending, no empty div is written.
    if (pendingValue == null && pendingFixed == null) {
      return;
    }

    writer.append("<div class=\"");

    // Example: fixed class c queued 3 times and value d queued once give <div class="c w1
    // d"></div>.
    boolean two = pendingFixed != null;

    if (pendingFixed != null) {
      writeClassName(pendingFixed, fixedCount, CssGenerator.WIDTH_CLASS_PREFIX, writer);
      pendingFixed = null;
      fixedCount = 0;
    }

    if (pendingValue != null) {
      if (two) {
        writer.append(" ");
      }
      writeClassName(pendingValue, valueCount, CssGenerator.VALUE_CLASS_PREFIX, writer);
      pendingValue = null;
      valueCount = 0;
    }

    writer.append("\"></div>");
  }

  private void writeClassName(@NotNull String className, int count, @NotNull String type, @NotNull Writer writer) throws IOException {
    writer.append(className);
    // A single image needs no width class; n repeats get suffix n - 2, which matches the width
    // rules.
    if (count > 1) {
      writer.append(" ");
      writer.append(type);
      writer.append(Integer.toString(count - 2));
    }
  }
}
