/*
 * Finds arrays whose elements are all the same and lists them by class with the bytes they waste.
 * createResults first records the byte size of the whole inspected set in baseBytes. It then runs
 * UniformArrayGroups with the minimum length option, which createOptions must already have
 * created. The Waste column shows each group's stored wastedBytes, and for a single array row it
 * uses UniformArrayGroups.estimateSize. Both kinds of row use baseBytes as the total.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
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
import com.alvero.ui.StyledText;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class SameElementArrayInspection extends HeapInspection {
   private static final String DISPLAY_NAME = "Arrays with all the same elements";
   private static final String INSPECTION_NAME = "Arrays with all the same elements inspection";
   private Inspection.NumberOption minLengthOption;
   /**
    * Byte size of the set under fromNode from the last run; it stays zero until createResults
    * runs.
    */
   private long baseBytes;

   public SameElementArrayInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart, @NotNull ObjectNode fromNode, @NotNull InspectionsPanel inspectionsPanel) {
      super(session, "Arrays with all the same elements", memPart, fromNode, "arrays-with-all-same-elements-arrays", inspectionsPanel);
   }

   protected InspectionResultsTable createProvider() {
      return new SameElementArrayInspection.ArrayResultsProvider(this.getMemPart());
   }

   @Override
   protected ResultProvider createResults(ObjectNode fromNode) {
      // Computed before the scan, so every Waste cell of this run shares the same total.
      this.baseBytes = fromNode.getMemPart().getSizeCalculator().sizeOfSet(fromNode);
      return new UniformArrayGroups(this.getMemPart(), fromNode, this.minLengthOption.getValue(), this.icons);
   }

   @Override
   @NotNull
   protected String getDescription() {
      return "Find arrays such that all their elements are the same.\nProblem: possible memory waste.\nPossible solution: use alternate data structures e.g. maps or rework algorithms.";
   }

   @Override
   protected Inspection.InspectionOption[] createOptions() {
      // The only option of this inspection; its default of 100 is passed to UniformArrayGroups as
      // the minimum length.
      this.minLengthOption = new Inspection.NumberOption(100);
      return new Inspection.InspectionOption[]{this.minLengthOption};
   }

   @Override
   protected ResultsListener createResultsView() {
      return this.createProvider();
   }

   /**
    * One class group of matching arrays, with the waste precomputed for the whole group. The base
    * class gets 0 as its third argument.
    */
   static final class ArrayNode extends InspectionResult {
      private final long wastedBytes;

      public ArrayNode(StyledText context, int[] sorted, long wastedBytes, @NotNull ClassRef classRef) {
         super(context, sorted, 0L, classRef);
         this.wastedBytes = wastedBytes;
      }

      @Override
      protected String describeRange(int from, int to) {
         // Only the upper bound is used, as an array count.
         return ValueFormatter.formatWithNoun(to, "array");
      }
   }

   private final class ArrayResultsProvider extends InspectionResultsTable {
      public ArrayResultsProvider(@NotNull HeapSnapshot memPart) {
         super(SameElementArrayInspection.this.session, memPart, new ReportName("Arrays with all the same elements inspection"), "Run inspection to see the results");
      }

      @Override
      protected void addColumns(@NotNull ColumnModel<Item> model) {
         model.addColumn(new ColumnDefinition<>("Name", new ItemComparator(this.heap), new ItemNode(SameElementArrayInspection.this.session.getIcons(), this.heap)));
         // Compares group rows by size(); any other pair compares equal.
         model.addColumn(new ColumnDefinition<>("Arrays", (n1, n2) -> {
            return n1 instanceof SameElementArrayInspection.ArrayNode && n2 instanceof SameElementArrayInspection.ArrayNode ? MathUtil.compare(((SameElementArrayInspection.ArrayNode)n1).size(), ((SameElementArrayInspection.ArrayNode)n2).size()) : 0;
         }, new ColumnCalculator() {
            protected final void setCellValue(@NotNull Item item) {
               if (item instanceof SameElementArrayInspection.ArrayNode) {
                  this.setValue(((SameElementArrayInspection.ArrayNode)item).size());
               }
            }

            @Override
            protected void calculate(@NotNull Object item) {
               this.setCellValue((Item)item);
            }
         }, "Array count"));
         // Default sort column. Group rows compare their stored waste. Node rows compare estimated
         // sizes only when both nodes are array-like, and any other pair compares equal.
         model.addColumnAsSort(new ColumnDefinition<>("Waste", (n1, n2) -> {
            if (n1 instanceof SameElementArrayInspection.ArrayNode && n2 instanceof SameElementArrayInspection.ArrayNode) {
               return MathUtil.compareLongs(((SameElementArrayInspection.ArrayNode)n1).wastedBytes, ((SameElementArrayInspection.ArrayNode)n2).wastedBytes);
            } else if (n1 instanceof NodeRef && n2 instanceof NodeRef) {
               int nodeId1 = ((NodeRef)n1).getNodeId();
               int nodeId2 = ((NodeRef)n2).getNodeId();
               return !this.heap.isArrayLike(nodeId1) || !this.heap.isArrayLike(nodeId2) ? 0 : MathUtil.compareLongs(UniformArrayGroups.estimateSize(this.heap, nodeId1), UniformArrayGroups.estimateSize(this.heap, nodeId2));
            } else {
               return 0;
            }
         }, new SameElementArrayInspection.ArrayResultsProvider.WasteColumn(), "Memory waste (in bytes)"));
      }

      /**
       * Group rows and array rows with edge index -1 get a value plus the set total baseBytes.
       * Node rows with another edge index stay blank, and any other item kind reaches
       * MathUtil.unreachable.
       */
      private final class WasteColumn extends ColumnCalculator {
         protected void setCellValue(@NotNull Item item) {
            if (item instanceof SameElementArrayInspection.ArrayNode) {
               this.setValue(((SameElementArrayInspection.ArrayNode)item).wastedBytes);
               this.setTotal(SameElementArrayInspection.this.baseBytes);
            } else if (item instanceof NodeRef) {
               if (((NodeRef)item).getEdgeIndex() == -1) {
                  this.setValue(UniformArrayGroups.estimateSize(ArrayResultsProvider.this.heap, ((NodeRef)item).getNodeId()));
                  this.setTotal(SameElementArrayInspection.this.baseBytes);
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
