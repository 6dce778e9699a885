/*
 * Presents duplicate-string results as an inspection. createOptions builds the minimum-duplicates
 * and size options, createResults passes their values to DuplicateStringsCalculator, and the
 * results tab shows the outcome as a tree. The single top-level DuplicateStringsGroup holds one
 * DuplicateStringEntry per repeated text. Columns show the text, the duplicate count and the
 * wasted bytes, sorted by waste. Phd heap databases get an explanatory unavailable message
 * instead.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.StyledText;
import com.alvero.export.ReportName;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.heapview.ObjectRange;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class DuplicateStringsInspection extends HeapInspection {

  private static final String NAME = "Duplicate strings",
      DISPLAY_NAME = NAME + " inspection";
  /**
   * Both options are assigned in createOptions and read by createResults, so the options must be
   * created before any results are.
   */
  private NumberOption minDuplicatesOption;
  private NumberOption sharedOption;

  public DuplicateStringsInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot mem, @NotNull ObjectNode nodes, @NotNull InspectionsPanel parent) {
    super(session, NAME, mem, nodes, "duplicate-strings", parent);
  }

  @Override
  protected boolean isAsyncUpdate() {
    return true;
  }

  protected HeapInspection.InspectionResultsTable createPresenter() {
    return new DuplicateStringsResultsTab(getMemPart());
  }

  @Override
  @NotNull
  protected String getUnavailableMessage() {
    if (myDb.isPhd()) {
      return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    }

    return super.getUnavailableMessage();
  }

  @Override
  protected ResultProvider createResults(ObjectNode nodes) {
    // minDuplicatesOption supplies minDuplicates, and sharedOption supplies minSize, which the
    // calculator compares against each group's waste in bytes.
    return new DuplicateStringsCalculator(getMemPart(), nodes, minDuplicatesOption.getValue(), sharedOption.getValue());
  }

  @NotNull
  @Override
  protected String getDescription() {
    return "Find java.lang.String with identical text values.\nProblem: duplicate strings waste memory.\nPossible solution: share string instances via pooling or using intern().";
  }

  @Override
  protected InspectionOption[] createOptions() {
    minDuplicatesOption = new NumberOption("Minimum number of duplicates:", 2, null, "min-duplicates") {
      @Override
      protected String validate(int number) {
        // Rejects values below 2 by returning a message; returning null accepts the value. The
        // default is 2.
        if (number < 2) return "The value must be 2 or bigger";
        return null;
      }
    };

    sharedOption = new SizeOption();

    return new InspectionOption[]{minDuplicatesOption, sharedOption};
  }

  @Override
  protected ResultsListener<Item> createResultsView() {
    return createPresenter();
  }


  /**
   * Leaf row for one repeated text. size is 0, so the row shows no children, while getCount
   * reports how many strings share the text; getElement therefore is never meant to be reached.
   */
  final static class DuplicateStringEntry extends InspectionResult {
    private final long wastedBytes;
    private final int stringCount;

    public DuplicateStringEntry(String string, int[] nodes, long bytes) {
      // The total size is passed as 0; the waste is kept separately in wastedBytes for the Waste
      // column.
      super(createDescription(string), nodes, 0, null);
      this.wastedBytes = bytes;
      stringCount = nodes.length;
    }

    @Override
    protected String describeRange(int start, int count) {
      return count + " strings";
    }

    @Override
    public int getCount() {
      return stringCount;
    }

    @Override
    public int size() {
      return 0;
    }

    @Override
    @NotNull
    public Item getElement(int index) {
      throw new UnsupportedOperationException();
    }

    /**
     * Wraps the text in double quotes for the String column.
     */
    private static StyledText createDescription(String string) {
      StyledText description = new StyledText();
      description.append("\"").append(string).append("\"");
      return description;
    }
  }

  /**
   * Root row whose children are the entries. getCount is the number of strings across all kept
   * groups, not the number of entries.
   */
  final static class DuplicateStringsGroup extends InspectionResult {
    private final ObjectRange[] groups;
    private final long wastedBytes;
    private final int stringCount;

    public DuplicateStringsGroup(int[] nodes, @NotNull ObjectRange[] children, long waste) {
      super(createDescription(), nodes, 0, null);
      groups = children;
      stringCount = nodes.length;
      wastedBytes = waste;
    }

    @Override
    public int size() {
      return groups.length;
    }

    @Override
    @NotNull
    public Item getElement(int index) {
      return groups[index];
    }

    @Override
    protected String describeRange(int start, int count) {
      return ValueFormatter.formatWithNoun(count, "string");
    }

    @Override
    public int getCount() {
      return stringCount;
    }

    private static StyledText createDescription() {
      StyledText description = new StyledText();
      description.append("<All duplicate strings>");
      return description;
    }
  }

  private final class DuplicateStringsResultsTab extends InspectionResultsTable {
    public DuplicateStringsResultsTab(HeapSnapshot mem) {
      super(DuplicateStringsInspection.this.session, mem, new ReportName(DISPLAY_NAME), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull ColumnModel<Item> columns) {
      columns.addColumn(new ColumnDefinition<>("String",
          new ItemComparator(heap),
          new ItemNode(DuplicateStringsInspection.this.session.getIcons(), heap)));
      columns.addColumn(new ColumnDefinition<>("Duplicates",
          (a, b) -> {
            if (a instanceof DuplicateStringEntry && b instanceof DuplicateStringEntry) {
              return MathUtil.compare(((DuplicateStringEntry) a).stringCount, ((DuplicateStringEntry) b).stringCount);
            } else {
              return 0;
            }
          },
          new ColumnCalculator<Item>() {
            @Override
            protected void calculate(@NotNull Item element) {
              if (element instanceof InspectionResult) {
                long count = ((InspectionResult) element).getCount();
                // The count is shown only when it is positive; for zero the cell stays empty.
                if (count > 0) {
                  setValue(count);
                }
              }
            }
          },
          "Duplicate string count"));
      // This is the default sort column. The group and each entry show their own wastedBytes when
      // it is positive, but only entries are ordered against each other.
      columns.addColumnAsSort(new ColumnDefinition<>("Waste",
          (a, b) -> {
            if (a instanceof DuplicateStringEntry && b instanceof DuplicateStringEntry) {
              return MathUtil.compareLong(((DuplicateStringEntry) a).wastedBytes, ((DuplicateStringEntry) b).wastedBytes);

            } else {
              return 0;
            }
          },
          new ColumnCalculator<Item>() {
            @Override
            protected void calculate(@NotNull Item element) {
              if (element instanceof DuplicateStringEntry) {
                long wastedBytes = ((DuplicateStringEntry) element).wastedBytes;
                if (wastedBytes > 0) {
                  setValue(wastedBytes);
                }

              } else if (element instanceof DuplicateStringsGroup) {
                long wastedBytes = ((DuplicateStringsGroup) element).wastedBytes;
                if (wastedBytes > 0) {
                  setValue(wastedBytes);
                }
              }
            }
          },
          "Memory waste (in bytes)"));
    }
  }
}
