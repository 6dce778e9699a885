/*
 * Reports objects that have at least a chosen number of referrers, grouped by class. createResults
 * passes the minimum from minParentCountOption to ReferencedObjectsBuilder, which yields one
 * HighlyReferencedNode per class. For that reason createOptions must have run first. The results
 * list shows each group's object count and a reference count. For a single object row, it asks the
 * heap graph for that object's referrer count directly.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ak.heapview.ReferenceTreeNode;
import com.alvero.ak.inspections.Inspection;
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
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class HighlyReferencedInspection extends HeapInspection {
   private static final String DISPLAY_NAME = "Highly referenced objects";
   private static final String INSPECTION_NAME = "Highly referenced objects inspection";
   /**
    * Created in createOptions and read again each time createResults runs.
    */
   private Inspection.NumberOption minParentCountOption;

   public HighlyReferencedInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart, @NotNull ObjectNode fromNode, @NotNull InspectionsPanel inspectionsPanel) {
      super(session, "Highly referenced objects", memPart, fromNode, "highly-referenced", inspectionsPanel);
   }

   protected InspectionResultsList createProvider() {
      return new HighlyReferencedInspection.HighlyReferencedResultsProvider(this.getMemPart());
   }

   @Override
   protected ResultProvider createResults(ObjectNode fromNode) {
      return new ReferencedObjectsBuilder(this.getMemPart(), fromNode, this.minParentCountOption.getValue(), this.icons);
   }

   @Override
   @NotNull
   protected String getDescription() {
      return "Find objects referenced by a large number of other objects.\nPossible problem: incorrect relations between objects in memory, logical errors, non optimal data structures.";
   }

   @Override
   protected Inspection.InspectionOption[] createOptions() {
      // Defaults to 100, and MinParentCountOption rejects values under 2. A DefaultOption follows
      // it in the returned array.
      this.minParentCountOption = new MinParentCountOption(this, "Show objects with at least ", 100, " back references", "min-parent-count");
      return new Inspection.InspectionOption[]{this.minParentCountOption, new Inspection.DefaultOption()};
   }

   @Override
   protected ResultsListener createResultsView() {
      // The results list also serves as the listener for the run's results.
      return this.createProvider();
   }

   /**
    * One class group whose ids are the qualifying objects of that class. The third constructor
    * argument is forwarded to the base class.
    */
   static final class HighlyReferencedNode extends InspectionResult {
      private final int parentCount;

      public HighlyReferencedNode(ClassRef classRef, int[] ids, long maxSlot, @NotNull Icons icons) {
         super(buildDescription(classRef, icons), ids, maxSlot, classRef);
         // Holds the number of objects in the group, not a referrer count: a group of 3 objects
         // stores 3, and the Objects column shows that value.
         this.parentCount = ids.length;
      }

      @Override
      protected String describeRange(int from, int to) {
         // Only the upper bound is used, counted as objects.
         return ValueFormatter.formatWithNoun(to, "object");
      }
   }

   private final class HighlyReferencedResultsProvider extends InspectionResultsList {
      public HighlyReferencedResultsProvider(HeapSnapshot memPart) {
         super(HighlyReferencedInspection.this.session, memPart, new ReportName("Highly referenced objects inspection"), "Run inspection to see the results");
      }

      @Override
      protected void addColumns(@NotNull ColumnModel<Item> model) {
         model.addColumn(new ColumnDefinition<>("Name", new ItemComparator(this.heapGraph), new ReferenceTreeNode(HighlyReferencedInspection.this.icons, this.heapGraph, null)));
         // Compares group rows by the stored object count; any other pair compares equal.
         model.addColumn(new ColumnDefinition<>("Objects", (n1, n2) -> {
            return n1 instanceof HighlyReferencedInspection.HighlyReferencedNode && n2 instanceof HighlyReferencedInspection.HighlyReferencedNode ? MathUtil.compare(((HighlyReferencedInspection.HighlyReferencedNode)n1).parentCount, ((HighlyReferencedInspection.HighlyReferencedNode)n2).parentCount) : 0;
         }, new ColumnCalculator() {
            protected void setCellValue(@NotNull Item item) {
               if (item instanceof HighlyReferencedInspection.HighlyReferencedNode) {
                  this.setValue(((HighlyReferencedInspection.HighlyReferencedNode)item).parentCount);
               }
            }

            @Override
            protected void calculate(@NotNull Object item) {
               this.setCellValue((Item)item);
            }
         }, null));
         // Default sort column. Group rows compare by getTotalSize(), which the tooltip describes
         // as the largest referrer count among the group's instances. Object rows compare live
         // referrer counts by the sign of their difference, so 120 against 150 gives -30 and the
         // first row sorts lower.
         model.addColumnAsSort(new ColumnDefinition<>("Reference Count (Max)", (n1, n2) -> {
            if (n1 instanceof HighlyReferencedInspection.HighlyReferencedNode) {
               return MathUtil.compareLongs(((HighlyReferencedInspection.HighlyReferencedNode)n1).getTotalSize(), ((HighlyReferencedInspection.HighlyReferencedNode)n2).getTotalSize());
            } else if (n1 instanceof NodeRef && n2 instanceof NodeRef) {
               int referrers1 = this.heapGraph.getReferrerCount(((NodeRef)n1).getNodeId());
               int referrers2 = this.heapGraph.getReferrerCount(((NodeRef)n2).getNodeId());
               return referrers1 - referrers2;
            } else {
               return 0;
            }
         }, new HighlyReferencedInspection.HighlyReferencedResultsProvider.ReferenceCountColumn(), "Number of objects referencing given object;\nfor class grouping node - the maximum value among its instances"));
      }

      /**
       * Group rows show getTotalSize(), and an object row with edge index -1 shows its referrer
       * count from the heap graph. Any other row reaches MathUtil.unreachable, so this column
       * expects no other row kinds.
       */
      private final class ReferenceCountColumn extends ColumnCalculator {
         protected void setCellValue(@NotNull Item item) {
            if (item instanceof HighlyReferencedInspection.HighlyReferencedNode) {
               this.setValue(((HighlyReferencedInspection.HighlyReferencedNode)item).getTotalSize());
            } else if (item instanceof NodeRef) {
               if (((NodeRef)item).getEdgeIndex() == -1) {
                  this.setValue(HighlyReferencedResultsProvider.this.heapGraph.getReferrerCount(((NodeRef)item).getNodeId()));
               } else {
                  MathUtil.unreachable();
               }
            } else {
               MathUtil.unreachable();
            }
         }

         @Override
         protected void calculate(@NotNull Object item) {
            this.setCellValue((Item)item);
         }
      }
   }
}
