/*
 * Heap inspection that reports dictionaries whose entries are unevenly spread among buckets,
 * showing maximum and average bucket sizes per group and per object. createOptions builds three
 * numeric options, and createResults(ObjectNode) passes their values to a ReferenceCountFinder,
 * which does the scan and provides the results. The finder's per-object statistics are stored in
 * statsByIndex, which the table's comparators and cell calculators read by node id. statsByIndex
 * is assigned only in createResults(ObjectNode), so table lookups rely on that call having run
 * first. Group rows aggregate the per-object statistics over the group's indices.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class DictionaryHashCodeInspection extends HeapInspection {
  private static final String NAME = "Dictionary hash code distribution";
  private static final String INSPECTION_NAME = "Dictionary hash code distribution inspection";

  private NumberOption maxDictionaries;
  private NumberOption minElements;
  private NumberOption bucketSizeThreshold;

  /**
   * Per-dictionary bucket statistics keyed by node id, replaced by each call to
   * createResults(ObjectNode).
   */
  private IntKeyedMap<ReferenceCountFinder.ReferenceStats> statsByIndex;

  public DictionaryHashCodeInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart, @NotNull ObjectNode scope, @NotNull InspectionsPanel panel) {
    super(session, NAME, memPart, scope, "dictionary_hashcode", panel);
  }

  /**
   * Builds the results table; createResultsView returns this same kind of table.
   */
  protected InspectionResultsTable createResults() {
    return new DictionaryResults(session, getMemPart());
  }

  @Override
  protected ResultProvider createResults(ObjectNode scope) {
    // Option values are passed in this order: how many dictionaries to show, the minimum element
    // count, then the bucket-size threshold.
    ReferenceCountFinder candidates = new ReferenceCountFinder(getMemPart(), scope, maxDictionaries.getValue(), minElements.getValue(), bucketSizeThreshold.getValue(), icons);

    // Kept so the table columns can look up statistics for any node id the finder recorded.
    statsByIndex = candidates.candidatesByObject;

    return candidates;
  }

  @Override
  protected @NotNull String getDescription() {
    return "Find Dictionaries with non-uniformly distributed hash codes.\n" +
        "\n" +
        "To achieve good Dictionary performance, hash codes of objects used as keys should be uniformly distributed. Otherwise, collection access performance degrades due to hash collisions. " +
        "The inspection finds Dictionaries with entries most unevenly distributed among buckets.\n" +
        "\n" +
        "Possible solution: consider better GetHashCode() implementation for objects used as keys, or use wrappers with properly implemented GetHashCode().";
  }

  @Override
  protected InspectionOption[] createOptions() {
    // Defaults are 100 dictionaries, 15 elements and a bucket size of 2; the last argument of each
    // option is its key.
    maxDictionaries = new MaxDictionariesOption(this, "Show up to ", 100, " dictionaries with biggest buckets", "max-object-count");
    minElements = new MinSizeOption(this, "Skip dictionaries with less than ", 15, " elements", "min-size");
    bucketSizeThreshold = new BucketSizeThresholdOption(this, "Skip dictionaries with less than ", 2, " elements in any bucket", "bucket-size-threshold");

    return new InspectionOption[] {maxDictionaries, minElements, bucketSizeThreshold};
  }

  /**
   * Returns -1 for ids with no recorded statistics, so such rows get a value below any real bucket
   * size.
   */
  private double averageBucketSizeAt(int targetId) {
    ReferenceCountFinder.ReferenceStats stats = statsByIndex.get(targetId);
    return stats != null ? stats.averageRefs : -1;
  }

  private int maxBucketSizeAt(int targetId) {
    ReferenceCountFinder.ReferenceStats stats = statsByIndex.get(targetId);
    return stats != null ? stats.maxRefs : -1;
  }

  /**
   * Takes an unweighted mean of each member's own average, so members averaging 2.0 and 4.0 give
   * 3.0 whatever their sizes. Unlike averageBucketSizeAt, this expects every index to have an
   * entry in statsByIndex.
   */
  private double averageBucketSize(DictionaryGroup group) {
    int[] indices = group.indices;
    // An empty group is treated as an assertion failure rather than divided by zero.
    if (indices.length == 0) {
      Assertions.fail();
    }
    double sum = 0;
    for (int id : indices) {
      sum += statsByIndex.get(id).averageRefs;
    }
    return sum / indices.length;
  }

  private int maxBucketSize(DictionaryGroup group) {
    int[] indices = group.indices;
    if (indices.length == 0) {
      Assertions.fail();
    }
    // Starting at 0 is enough because the result is the largest member value; members with maxima
    // 3, 7 and 5 give 7.
    int maxSize = 0;
    for (int id : indices) {
      maxSize = Math.max(maxSize, statsByIndex.get(id).maxRefs);
    }
    return maxSize;
  }

  @Override
  protected ResultsListener createResultsView() {
    return createResults();
  }

  /**
   * Result row for a set of dictionaries; the ids are kept as indices so the group columns can
   * aggregate their statistics.
   */
  static final class DictionaryGroup extends InspectionResult {
    final int[] indices;

    public DictionaryGroup(ClassRef classRef, int[] ids, @NotNull Icons icons) {
      super(buildDescription(classRef, icons), ids, 0L, classRef);

      indices = ids;
    }

    @Override
    protected String describeRange(int fromI, int toI) {
      // Only toI is used, as the count for the singular or plural noun; fromI is ignored.
      return ValueFormatter.formatWithSingularPlural(toI, "dictionary", "dictionaries");
    }
  }

  private final class DictionaryResults extends InspectionResultsTable {
    public DictionaryResults(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart) {
      super(session, memPart, new ReportName(INSPECTION_NAME), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull ColumnModel<Item> model) {
      model.addColumn(new ColumnDefinition<>("Class Name", new ItemComparator(heap), new ItemNode(DictionaryHashCodeInspection.this.session.getIcons(), heap)));
      // This is the sort column. Groups compare by maximum bucket size with average as the
      // tie-breaker, single objects compare by their own maximum, and mixed pairs count as equal.
      model.addColumnAsSort(new ColumnDefinition<>("Max. Bucket Size", (item1, item2) -> {
        if (item1 instanceof DictionaryGroup && item2 instanceof DictionaryGroup) {
          int maxCompare = compareMaxBucket((DictionaryGroup)item1, (DictionaryGroup)item2);
          return maxCompare == 0 ? compareAverage((DictionaryGroup)item1, (DictionaryGroup)item2) : maxCompare;
        }
        if (item1 instanceof NodeRef && item2 instanceof NodeRef) {
          int id1 = ((NodeRef)item1).getNodeId();
          int id2 = ((NodeRef)item2).getNodeId();

          return MathUtil.compare(maxBucketSizeAt(id1), maxBucketSizeAt(id2));
        }
        return 0;
      }, new ColumnCalculator() {
        protected void fillCell(@NotNull Item item) {
          if (item instanceof DictionaryGroup) {
            setValue(maxBucketSize((DictionaryGroup)item));
          }
          else if (item instanceof NodeRef && ((NodeRef)item).getEdgeIndex() == -1) {
            setValue(maxBucketSizeAt(((NodeRef)item).getNodeId()));
          }
        }

        @Override
        protected void calculate(@NotNull Object obj) {
          fillCell((Item)obj);
        }
      }, "Maximum number of dictionary elements in a single bucket"));
      // Mirrors the maximum column with the keys reversed: average first, then maximum to break
      // ties.
      model.addColumn(new ColumnDefinition<>("Avg. Bucket Size", (item1, item2) -> {
        if (item1 instanceof DictionaryGroup && item2 instanceof DictionaryGroup) {
          int avgCompare = compareAverage((DictionaryGroup)item1, (DictionaryGroup)item2);
          return avgCompare == 0 ? compareMaxBucket((DictionaryGroup)item1, (DictionaryGroup)item2) : avgCompare;
        }
        if (item1 instanceof NodeRef && item2 instanceof NodeRef) {
          int id1 = ((NodeRef)item1).getNodeId();
          int id2 = ((NodeRef)item2).getNodeId();

          return MathUtil.compareDoubles(averageBucketSizeAt(id1), averageBucketSizeAt(id2));
        }
        return 0;
      }, new AverageBucketColumn(), "Average number of dictionary elements per bucket"));
      // Only two groups are ordered, by member count; any other pair compares as equal.
      model.addColumn(new ColumnDefinition<>("Dictionaries", (item1, item2) -> {
            if (item1 instanceof DictionaryGroup && item2 instanceof DictionaryGroup) {
              return MathUtil.compare(((DictionaryGroup)item1).size(), ((DictionaryGroup)item2).size());
            } else {
              return 0;
            }
      }, new ColumnCalculator() {
        protected void fillCell(@NotNull Item item) {
          if (item instanceof DictionaryGroup) {
            setValue(((DictionaryGroup)item).size());
          }
        }

        @Override
        protected void calculate(@NotNull Object obj) {
          fillCell((Item)obj);
        }
      }, "Dictionary count"));
    }

    private int compareAverage(DictionaryGroup group1, DictionaryGroup group2) {
      return MathUtil.compareDoubles(averageBucketSize(group1), averageBucketSize(group2));
    }

    private int compareMaxBucket(DictionaryGroup group1, DictionaryGroup group2) {
      return MathUtil.compare(maxBucketSize(group1), maxBucketSize(group2));
    }

    /**
     * Shows a double in two parts, the truncated integer as the value and the fraction as a
     * suffix; for example, 2.75 is shown as 2 followed by "." and the formatted fraction of 2.75.
     */
    private final class AverageBucketColumn extends ColumnCalculator {
      protected void fillAverageCell(@NotNull Item item) {
        double avg;
        if (item instanceof DictionaryGroup) {
          DictionaryGroup group = (DictionaryGroup)item;
          avg = averageBucketSize(group);
        }
        else if (item instanceof NodeRef && ((NodeRef)item).getEdgeIndex() == -1) {
          avg = averageBucketSizeAt(((NodeRef)item).getNodeId());
        }
        else {
          // Rows that are neither groups nor NodeRefs with edge index -1 get no value or suffix.
          return;
        }

        setValue((long)avg);
        setSuffix("." + MathUtil.formatFraction(avg));
      }

      @Override
      protected void calculate(@NotNull Object obj) {
        fillAverageCell((Item)obj);
      }
    }
  }
}
