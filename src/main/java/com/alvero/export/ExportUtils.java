/*
 * Shared export helpers: a dialog that picks the target file and format, rendering of table cells
 * to HTML or plain text, CSV quote escaping, and image creation. Cell output always starts with
 * collectInto, which loads one value into the column's renderer. The renderer is then read in one
 * of two ways: writeCell and writeRow write its styled parts as HTML, while formatCell turns it
 * into text according to the renderer's kind. validateColumns checks the visible columns' renderer
 * kinds before a table is exported.
 */
package com.alvero.export;

import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.Icons;
import com.alvero.ui.LongText;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.alarms.TimelinePanel;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.EmptyCell;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExportUtils {
  private ExportUtils() {
  }

  @Nullable
  public static File chooseExportFile(@Nullable ReportName fileName, @NotNull ExportFormat[] formats, @NotNull Holder<ExportFormat> out, @NotNull Icons icons, @NotNull SettingsRegistry settings, @NotNull ConfigHolder<?> holder) {
    Checks.checkNotNull(formats);
    DirectoryChooser fc = new DirectoryChooser(DirectoryChooser.InstallDirKind.EXPORT_DIR, icons, settings, holder);
    fc.setTitle("Export to");
    JFileChooser jfc = fc.getFileChooser();
    // The report name becomes the suggested file name, or no name is suggested.
    jfc.setSelectedFile(fileName != null ? new File(fileName.toFileName()) : null);
    StringSetting extSetting = new StringSetting(settings, "export.target.file.extension");
    FormatFileFilter selected = null;
    // The extension last used for an export is stored under this setting and preselects the filter
    // whose format has the same extension.
    String lastExtension = extSetting.getValue();
    ArrayList<FileFilter> filters = new ArrayList<FileFilter>();
    for (ExportFormat format : formats) {
      FormatFileFilter fileFilter = new FormatFileFilter(format);
      if (format.extension.equals(lastExtension)) {
        selected = fileFilter;
      }
      filters.add(fileFilter);
    }
    fc.setFileFilters(filters.toArray(new FileFilter[0]));
    if (selected != null) {
      fc.setFileFilter(selected);
    }
    if (!fc.showDialog("Export")) {
      return null;
    }

    File file = fc.getSelectedFile();
    // The cast relies on the chooser offering only the FormatFileFilter instances set above.
    FormatFileFilter fileFilter = (FormatFileFilter)jfc.getFileFilter();
    String oldFileName = file.getName();
    // Only a name without any dot gets the selected format's extension appended; a name that
    // already has a dot is kept as typed.
    if (!oldFileName.contains(".")) {
      if (fileFilter == null) {
        Checks.fail();
      }
      String filePath = FileUtils.removeExtension(file.getPath());
      file = new File(filePath + fileFilter.getExtension());
    }

    // The format always comes from the selected filter, not from the extension the user typed.
    ExportFormat format = fileFilter.format;
    out.set(format);
    if (file.exists()) {
      // Option 0 is Replace; any other answer, including closing the dialog, cancels the export.
      if (MessageDialogs.showOption("The file " + oldFileName + " already exists.\n" + "Do you want to replace existing file?", "Acme Profiler 2021.6-b257", new String[]{"Replace", "Cancel"}, 0) != 0) {
        return null;
      }
      // An existing file that cannot be written raises ProfilerException rather than returning
      // null.
      if (!file.canWrite()) {
        throw new ProfilerException("You do not have permissions to write in file \"" + file.getName() + "\"");
      }
    }

    // The extension is remembered only once a file has been accepted.
    extSetting.setValue(format.extension);
    return file;
  }

  /**
   * Fills a fresh cell context with the value, not selected, at row -1 and with null as the last
   * argument, and passes it to the renderer's collect. Callers then read the renderer's state, as
   * formatCell does through getText.
   */
  public static <T> void collectInto(@NotNull CellEditorFactory<? super T> renderer, @NotNull T value) {
    CellContext consumer = new CellContext<T>();
    consumer.set(value, false, -1, null);
    renderer.collect(consumer);
  }

  /**
   * When isEmpty is true the td wrapper is left out and only the cell's content is written.
   */
  static <T> void writeCell(Writer out, CellRendererBase<T> renderer, T value, CssGenerator ctx, boolean isEmpty) throws IOException {
    if (!isEmpty) {
      out.append("<td>");
    }
    collectInto(renderer, value);
    writeRow(renderer, out, ctx);
    if (!isEmpty) {
      out.append("</td>");
    }
  }

  static <T> void writeFormattedCell(Writer out, TimelinePanel.TimeRangeRenderer f, T value) throws IOException {
    out.append("<td>");
    out.append(f.formatRange(value));
    out.append("</td>");
  }

  /**
   * Walks the builder's parts in order. Strings and long texts are written with their style,
   * spacing flushes pending text and writes a space, and icons are written as the CSS class text
   * from the generator. Any other part type throws.
   */
  private static void writeRow(TextBuilder reporter, Writer writer, CssGenerator cssGenerator) throws IOException {
    HtmlCellWriter cellWriter = new HtmlCellWriter(cssGenerator);
    for (int i = 0; i < reporter.getPartCount(); ++i) {
      Object part = reporter.getPart(i);
      if (part instanceof String) {
        String s = (String)part;
        TextStyles style = reporter.getStyle(i);
        if (style == null) {
          Checks.fail();
        }
        cellWriter.writeCell(s, style, writer);
        continue;
      }
      if (part instanceof LongText) {
        LongText longText = (LongText)part;
        TextStyles style = reporter.getStyle(i);
        if (style == null) {
          Checks.fail();
        }
        // Long text is passed through truncate with a limit of 500 before it is written.
        cellWriter.writeCell(longText.truncate(500), style, writer);
        continue;
      }
      if (part instanceof Spacing) {
        // Flushing first makes pending styled text come out before the space.
        cellWriter.flush(writer);
        writer.append(" ");
        continue;
      }
      if (part instanceof Icon) {
        cellWriter.writeText(cssGenerator.iconClass((Icon)part), writer);
        continue;
      }
      throw new UnexpectedTypeException(part);
    }
    // Writes whatever styled text is still pending after the last part.
    cellWriter.flush(writer);
  }

  /**
   * Fails when the table's report name is EMPTY. The sort column must have a CellRendererBase;
   * every other visible column may use any of four renderer kinds, and anything else throws.
   */
  static void validateColumns(@NotNull TreeTable<?> table) {
    if (table.getMenuProvider() == ReportName.EMPTY) {
      Checks.fail();
    }
    ColumnDefinition sortColumn = table.getSortColumn();
    for (ColumnDefinition column : table.getVisibleColumns()) {
      CellEditorFactory renderer = column.valueGetter;
      if (sortColumn == column) {
        if (!(renderer instanceof CellRendererBase)) throw new UnexpectedTypeException(renderer);
        continue;
      }
      if (!(renderer instanceof CellRendererBase) && !(renderer instanceof ColumnCalculator) && !(renderer instanceof TimelinePanel.TimeRangeRenderer) && !(renderer instanceof TextExportable))
        throw new UnexpectedTypeException(renderer);
    }
  }

  @NotNull
  public static <ElementType> String formatCell(@NotNull ElementType element, @NotNull ColumnDefinition<ElementType> column, @NotNull ExportFormat format) {
    CellEditorFactory<? super ElementType> renderer = column.valueGetter;
    if (renderer instanceof TextExportable) {
      collectInto(renderer, element);
      StringBuilder sb = new StringBuilder();
      ((TextExportable)renderer).appendTo(format, sb);
      return sb.toString();
    } else if (renderer instanceof CellRendererBase) {
      collectInto(renderer, element);
      return ((CellRendererBase)renderer).getText();
    } else if (renderer instanceof ColumnCalculator) {
      ColumnCalculator calculator = (ColumnCalculator)renderer;
      calculator.setElement(element);
      // An element with no value exports as an empty string in every format.
      if (!calculator.hasValue()) {
        return "";
      }
      StringBuilder builder = new StringBuilder();
      // CSV gets the raw value. TXT gets the prefix, value text, suffix and unit, and any other
      // format throws.
      if (format == ExportFormat.CSV) {
        builder.append(calculator.getValue());
      } else {
        if (format != ExportFormat.TXT) {
          throw new UnexpectedTypeException(format);
        }
        String prefix = calculator.getPrefix();
        if (prefix != null) {
          builder.append(normalizeSymbols(prefix));
        }
        builder.append(calculator.getValueText());
        String suffix = calculator.getSuffix();
        if (suffix != null) {
          builder.append(normalizeSymbols(suffix));
        }
        if (calculator.hasUnit()) {
          builder.append(" ");
          // Spaces inside the unit are removed before it is padded.
          String unit = StringUtils.replace(calculator.getUnit(), " ", "");
          // right-aligns the unit in a fixed-width column
          int padding = (calculator.wideUnit ? 6 : 5) - unit.length();
          // For example, the unit ms in a narrow column gets 5 - 2 = 3 spaces, so the text ends
          // with one space, three padding spaces and then ms.
          StringUtils.appendRepeated(builder, ' ', padding);
          builder.append(unit);
        }
      }
      return builder.toString();
    } else {
      if (renderer instanceof TimelinePanel.TimeRangeRenderer) {
        TimelinePanel.TimeRangeRenderer timeRangeRenderer = (TimelinePanel.TimeRangeRenderer)renderer;
        return timeRangeRenderer.formatRange(element);
      } else {
        // EmptyCell columns export as an empty string.
        if (renderer instanceof EmptyCell) {
          return "";
        }
        throw new UnexpectedTypeException(renderer);
      }
    }
  }

  // Replaces a leading comparison sign with its ASCII form
  private static String normalizeSymbols(String s) {
    // Only the first character is checked; for example, "≤ 5" becomes "<= 5" and "≈3" becomes "~
    // 3".
    if (s.isEmpty()) {
      return s;
    }
    char first = s.charAt(0);
    if (first == '\u2264') {
      return "<=" + s.substring(1);
    }
    if (first == '\u2265') {
      return ">=" + s.substring(1);
    }
    if (first == '\u2248') {
      return "~ " + s.substring(1);
    }
    return s;
  }

  /**
   * The value, or the separator text in place of null, escaped as a whole.
   */
  public static String formatField(@Nullable String value, @NotNull String separator) {
    return escapeQuotes(StringUtils.prefixed(value, separator));
  }

  // Doubles every double quote, as required inside a quoted CSV field
  public static String escapeQuotes(@NotNull String value) {
    // A string without quotes is returned as is; otherwise, for example, a"b becomes a""b.
    if (!value.contains("\"")) {
      return value;
    }
    // A capacity of twice the length covers the worst case, where every character is a quote.
    StringBuilder out = new StringBuilder(value.length() * 2);
    for (int i = 0; i < value.length(); ++i) {
      char ch = value.charAt(i);
      if (ch == '\"') {
        out.append(ch);
      }
      out.append(ch);
    }
    return out.toString();
  }

  @NotNull
  public static BufferedImage createImage(int width, int height) {
    // Both dimensions must be positive, or Checks.fail is called.
    if (width <= 0) {
      Checks.fail();
    }
    if (height <= 0) {
      Checks.fail();
    }
    return new BufferedImage(width, height, 5);
  }

  /**
   * A chooser filter bound to one export format; it lists directories, so the user can navigate,
   * and files with the format's extension.
   */
  private static final class FormatFileFilter extends FileFilter {
    @NotNull
    public final ExportFormat format;

    public FormatFileFilter(@NotNull ExportFormat format) {
      this.format = format;
    }

    @Override
    public boolean accept(@NotNull File f) {
      return f.isDirectory() || FileUtils.hasExtension(f, this.getExtension());
    }

    @Override
    public String getDescription() {
      return this.format.description;
    }

    @NotNull
    public String getExtension() {
      return this.format.extension;
    }
  }
}
