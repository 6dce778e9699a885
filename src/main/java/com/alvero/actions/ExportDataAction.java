/*
 * Exports the raw contents of one heap object, either a string or a primitive array, to a file.
 * getExportOptions checks the snapshot to list the options that apply to an object. exportValue
 * opens a file chooser limited to the chosen option's single format, writes the data, then offers
 * to open the result. The action is never performed itself; prepare enables it only for an
 * exportable tree table or chart, found by findExportableComponent, which begins with an
 * event-thread guard check.
 */
package com.alvero.actions;

import com.alvero.AppConfig;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.FileOpener;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.export.ExportFormat;
import com.alvero.export.ExportUtils;
import com.alvero.export.ReportName;
import com.alvero.ui.objects.heapview.ValueFormatter;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.util.Checks;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.FileUtils;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.WrappedException;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExportDataAction extends ToolbarAction {
  @Override
  public void perform(@NotNull DataContext context) {
    // Reaching perform is treated as a programming error.
    Checks.unreachable();
  }

  public enum ExportOption {
    BYTES_TO_BINARY_FILE(ExportFormat.BINARY, "Export bytes to binary file..."),
    TEXT_TO_UTF8(ExportFormat.TXT, "Export entire string to text file (UTF-8)..."),
    VALUES_AS_TEXT(ExportFormat.TXT, "Export array elements to text file (one element per line)...");

    /**
     * format limits the file chooser, and label is the text shown for the option.
     */
    @NotNull public final ExportFormat format;
    @NotNull public final String label;

    ExportOption(@NotNull ExportFormat format, @NotNull String label) {
      this.format = format;
      this.label = label;
    }
  }

  public static ExportOption[] getExportOptions(@NotNull HeapSnapshot snapshot, int objectId) {
    // An object id of 0 is treated as a caller error.
    if (objectId == 0) Checks.unreachable();

    ArrayList<ExportOption> result = new ArrayList<>();

    // Only strings of positive length get the text option; an empty string gets none.
    if (snapshot.getStringLength(objectId) > 0) {
      result.add(ExportOption.TEXT_TO_UTF8);
    }
    // Both array options need primitive data and a nonzero length; the byte and primitive checks
    // are separate, so one array can get both options. The result keeps the order text, binary,
    // per-line.
    if (snapshot.hasPrimitiveData(objectId)) {
      if (snapshot.getArrayLength(objectId, 0) > 0) {
        if (snapshot.isByteArray(objectId)) {
          result.add(ExportOption.BYTES_TO_BINARY_FILE);
        }
        if (snapshot.isPrimitiveArray(objectId)) {
          result.add(ExportOption.VALUES_AS_TEXT);
        }
      }
    }

    // Returns an empty array when no option applies.
    return result.toArray(new ExportOption[0]);
  }

  public static void exportValue(@NotNull SessionComponent session, @NotNull HeapSnapshot snapshot, int objectId, @NotNull ExportOption option) {
    if (objectId == 0) Checks.unreachable();

    Holder<ExportFormat> formatHolder = new Holder<>();
    // The chooser is given just one format, so the format it returns must match the option, which
    // checkFormat verifies below.
    File chosenFile = ExportUtils.chooseExportFile(new ReportName("Object " + snapshot.getDisplayName(objectId)),
        new ExportFormat[] {option.format},
        formatHolder,
        session.getIcons(),
        session.getSettingsRegistry(),
        session.getSettingsController());

    // Nothing is written and no dialog is shown when no file was chosen.
    if (chosenFile == null) return;

    Checks.checkFormat(formatHolder.requireValue(), option.format);

    try {
      switch (option) {
        case BYTES_TO_BINARY_FILE:
          // try-with-resources closes the stream even when the copy fails.
          try (BufferedOutputStream o = new BufferedOutputStream(new FileOutputStream(chosenFile))) {
            snapshot.copyArrayTo(objectId, o);
          }
          break;

        case TEXT_TO_UTF8:
          FileUtils.writeText(chosenFile, snapshot.readString(objectId, true));
          break;

        case VALUES_AS_TEXT:
          try (OutputStreamWriter w = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(chosenFile)),
              StringUtils.UTF_8)) {
            // The element type letter selects the formatting below; 'C' marks char arrays.
            char letter = snapshot.getClassInfoOf(objectId).getElementType();

            // Visits elements from index 0 up to the array length, writing one value per line.
            snapshot.processValues(objectId, (value, i) -> {
              try {
                if (letter == 'C') {
                  w.write("\\u");
                  w.write(StringUtils.toHex((short) (int) value));
                } else {
                  w.write(ValueFormatter.formatRaw(letter, value, false));
                }

                w.write(AppConfig.LINE_SEPARATOR);
              } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so it is wrapped, and it passes
                // the outer catch, which only handles IOException.
                throw new WrappedException(e);
              }
            }, 0L, snapshot.getArrayLength(objectId, 0));
          }
          break;

        default:
          break;
      }
    } catch (IOException e) {
      // Write failures in the binary and string branches become a ProfilerException.
      throw new ProfilerException("Cannot export", e);
    }

    // Text output can be opened in the editor; binary output uses the generic open action.
    if (option.format == ExportFormat.TXT) {
      if (MessageDialogs.showOption("Output file " + FileUtils.getPath(chosenFile) + " has been created",
          "Acme Insight 2021.6-b257", new String[] {"Open in Editor{O}", "Close"}, 0) == 0) {
        FileOpener.openInEditor(chosenFile);
      }
    } else {
      if (MessageDialogs.showOption("Output file " + FileUtils.getPath(chosenFile) + " has been created",
          "Acme Insight 2021.6-b257", new String[] {FileOpener.OPEN_LABEL, "Close"}, 0) == 0) {
        FileOpener.open(chosenFile);
      }
    }
  }

  @Nullable
  private static Component findExportableComponent(@NotNull DataContext context) {
    EventThreadGuard.checkOffEventThread();

    JComponent component = context.getComponent();

    if (component instanceof TreeTable) {
      TreeTable table = (TreeTable) component;
      // The check is by reference: a table whose menu provider is the shared ReportName.EMPTY is
      // not exportable.
      return ReportName.EMPTY != table.getMenuProvider() ? table : null;
    } else if (component instanceof Chart) {
      return component;
    } else {
      // Any other component qualifies only when it sits inside a Chart; otherwise findAncestor
      // yields the null that disables the action.
      return SwingUtils.findAncestor(Chart.class, component);
    }
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    Component component = findExportableComponent(context);
    setEnabled(component != null);
  }
}
