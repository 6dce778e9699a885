/*
 * Defines the inspection that reports objects with fields referencing the object itself.
 * createResults hands the snapshot and chosen set to ReferrerCountFinder, and the results table
 * shows, per SelfReferenceGroup, the class, the object count and the number of extra self
 * references, sorted on the last column. When a row is a single object or one of its references
 * rather than a group, the self-reference column counts it directly: countSelfReferences for an
 * object, and 1 for an edge that points back to its own object.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.export.ReportName;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.MathUtil;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class SelfReferenceInspection extends HeapInspection {
  private static final String NAME = "Self referencing objects";
  private static final String INSPECTION_TITLE = "Self referencing objects inspection";

  @SuppressWarnings("ConstantConditions")
  public SelfReferenceInspection(@NotNull final SessionComponent component, @NotNull final HeapSnapshot snapshot,
                                 @NotNull final ObjectNode set,
                                 @NotNull final InspectionsPanel panel) {
    // Arguments are checked inline in the super call, in parameter order, before the base
    // constructor runs.
    super(requireNotNull(component, "Parameter 1 must not be null"), NAME,
          requireNotNull(snapshot, "Parameter 2 must not be null"),
          requireNotNull(set, "Parameter 3 must not be null"),
          "self-referencing-objects",
          requireNotNull(panel, "Parameter 4 must not be null"));
  }

  private static <T> T requireNotNull(final T value, final String message) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
    return value;
  }


  @Override
  protected ResultProvider createResults(final ObjectNode set) {
    // The finder works on the inspection's snapshot and the chosen set, with the shared icons.
    return new ReferrerCountFinder(getMemPart(), set, icons);
  }

  protected InspectionResultsTable createProvider() {
    return new SelfReferenceResults(getMemPart());
  }

  @Override
  @NotNull
  protected String getDescription() {
    return "Find objects with fields referencing 'this'.\n" +
           "Problem: possibly incorrect logic and/or memory waste.\n" +
           "Possible solution: remove redundant fields.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    // The inspection offers a single DefaultOption.
    return new Inspection.InspectionOption[]{
        new Inspection.DefaultOption()
    };
  }

  @Override
  protected ResultsListener createResultsView() {
    return createProvider();
  }

  /**
   * A result row for one class: extraReferences is the value shown and sorted in the
   * self-references column, and objectCount feeds the objects column.
   */
  static final class SelfReferenceGroup extends InspectionResult {
    private final int extraReferences;
    private final int objectCount;

    public SelfReferenceGroup(final ClassRef cls, final int[] objectIds, final int extraReferences,
                              @NotNull final Icons icons) {
      super(buildDescription(cls, requireNotNull(icons, "Parameter 4 must not be null")), objectIds, 0L, cls);
      this.extraReferences = extraReferences;
      // The count is taken from the array length once, at construction.
      this.objectCount = objectIds.length;
    }

    @Override
    protected String describeRange(final int start, final int count) {
      // Only the count is formatted, with the noun object; start is ignored.
      return ValueFormatter.formatWithNoun(count, "object");
    }
  }

  private final class SelfReferenceResults extends InspectionResultsTable {
    public SelfReferenceResults(@NotNull final HeapSnapshot heap) {
      super(SelfReferenceInspection.this.session, requireNotNull(heap, "Parameter 1 must not be null"),
            new ReportName(INSPECTION_TITLE),
            "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull final ColumnModel<Item> model) {
      if (model == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      // The class column is added without sort; the self-references column below is the one
      // registered with addColumnAsSort.
      model.addColumn(new ColumnDefinition<Item>("Class", new ItemComparator(heap),
                                                 new ItemNode(SelfReferenceInspection.this.icons, heap)));
      // Orders groups by object count, and other pairs compare equal; no description text is
      // passed (null).
      model.addColumn(new ColumnDefinition<Item>("Objects", new Comparator<Item>() {
        @Override
        public int compare(final Item item1, final Item item2) {
          if (item1 instanceof SelfReferenceGroup && item2 instanceof SelfReferenceGroup) {
            return MathUtil.compare(((SelfReferenceGroup)item1).objectCount, ((SelfReferenceGroup)item2).objectCount);
          }
          return 0;
        }
      }, new ColumnCalculator() {
        protected void computeCount(@NotNull final Item item) {
          if (item == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          if (item instanceof SelfReferenceGroup) {
            final SelfReferenceGroup group = (SelfReferenceGroup)item;
            setValue(group.objectCount);
          }
        }

        @Override
        protected void calculate(@NotNull final Object o) {
          if (o == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          computeCount((Item)o);
        }
      }, null));

      model.addColumnAsSort(new ColumnDefinition<Item>("Self References", new Comparator<Item>() {
        @Override
        public int compare(final Item o1, final Item o2) {
          // Groups compare by extraReferences; object rows are recounted with countSelfReferences
          // on every comparison, and mixed pairs compare equal.
          if (o1 instanceof SelfReferenceGroup && o2 instanceof SelfReferenceGroup) {
            return MathUtil.compare(((SelfReferenceGroup)o1).extraReferences, ((SelfReferenceGroup)o2).extraReferences);
          } else if (o1 instanceof NodeRef && o2 instanceof NodeRef) {
            final int id1 = ((NodeRef)o1).getNodeId();
            final int id2 = ((NodeRef)o2).getNodeId();
            final int count1 = ReferrerCountFinder.countSelfReferences(heap, id1);
            final int count2 = ReferrerCountFinder.countSelfReferences(heap, id2);
            return MathUtil.compare(count1, count2);
          } else {
            return 0;
          }
        }
      }, new SelfReferenceCountColumn(), "Number of extra references to 'this'"));
    }

    /**
     * Fills the self-references column by row kind, always against the same total; a row of any
     * other kind goes to MathUtil.assertionFailed.
     */
    private final class SelfReferenceCountColumn extends ColumnCalculator {
      protected void computeCount(@NotNull final Item item) {
        if (item == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Every row is scaled against the same maximum, the heap's object count minus one; for
        // example, 1000 objects give 999.
        int maxCount = SelfReferenceResults.this.heap.getObjectCount() - 1;
        if (item instanceof SelfReferenceGroup) {
          final SelfReferenceGroup group = (SelfReferenceGroup)item;
          setValue(group.extraReferences);
          setTotal(maxCount);
        } else if (item instanceof NodeRef) {
          NodeRef ref = (NodeRef)item;
          final int id = ref.getNodeId();
          // Edge index -1 marks a row for the object itself, whose value is its full
          // self-reference count.
          if (ref.getEdgeIndex() == -1) {
            setValue(ReferrerCountFinder.countSelfReferences(SelfReferenceResults.this.heap, id));
            setTotal(maxCount);
          } else {
            // A reference row is expected to point back to its own object and counts as 1; for
            // example, object 42 whose edge 3 refers to 42 shows 1.
            final int targetId = SelfReferenceResults.this.heap.referenceAt(id, ref.getEdgeIndex());
            if (id == targetId) {
              setValue(1L);
              setTotal(maxCount);
            } else {
              MathUtil.assertionFailed();
            }
          }
        } else {
          MathUtil.assertionFailed();
        }
      }

      @Override
      protected void calculate(@NotNull final Object o) {
        if (o == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        computeCount((Item)o);
      }
    }

  }
}
