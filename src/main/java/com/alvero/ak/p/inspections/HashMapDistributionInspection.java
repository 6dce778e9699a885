/*
 * Lists hash maps grouped by class, showing the largest and the average number of elements per
 * chunk as computed by ArrayWasteCalculator. createOptions must run before createResults, because
 * createResults reads the three option values and passes them to the calculator. createResults
 * then keeps the calculator's groups map in chunkStats, keyed by node id. The two chunk size
 * columns in HashMapResultsProvider read chunkStats through four helper methods, so they only work
 * after a run has set that field. A group row is measured over all of its maps, while a single
 * node row reads only that node's stats.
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
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.util.Checks;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class HashMapDistributionInspection extends HeapInspection {
   private static final String DISPLAY_NAME = "Hash map hash code distribution";
   private static final String INSPECTION_NAME = "Hash map hash code distribution inspection";
   private Inspection.NumberOption maxObjectCountOption;
   private Inspection.NumberOption minSizeOption;
   private Inspection.NumberOption minMaxChunkSizeOption;
   /**
    * Per-map stats from the last run, keyed by node id. It is null until createResults runs, so
    * calling any of the lookup helpers before then would throw.
    */
   private IntKeyedMap<ArrayWasteCalculator.SizeStats> chunkStats;

   public HashMapDistributionInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart, @NotNull ObjectNode fromNode, @NotNull InspectionsPanel inspectionsPanel) {
      super(session, "Hash map hash code distribution", memPart, fromNode, "hash-map", inspectionsPanel);
   }

   protected InspectionResultsTable createProvider() {
      return new HashMapDistributionInspection.HashMapResultsProvider(this.getMemPart());
   }

   @Override
   @NotNull
   protected String getUnavailableMessage() {
      // Portable Heap Dumps get their own message; any other unavailable case uses the base class
      // text.
      if (this.myDb.isPhd()) {
         return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
      } else {
         return super.getUnavailableMessage();
      }
   }

   @Override
   protected ResultProvider createResults(ObjectNode fromNode) {
      // The three limits are passed in the order the options are declared, and their defaults are
      // 100, 15 and 2.
      ArrayWasteCalculator calc = new ArrayWasteCalculator(this.getMemPart(), fromNode, this.maxObjectCountOption.getValue(), this.minSizeOption.getValue(), this.minMaxChunkSizeOption.getValue(), this.icons);
      // Kept after the calculator is returned, so that sorting and cell rendering can look up each
      // map's stats later.
      this.chunkStats = calc.groups;
      return calc;
   }

   @Override
   @NotNull
   protected String getDescription() {
      return "Find hash maps with non-uniformly distributed hash codes.\n\nTo achieve good hash map performance, hash codes of objects used as keys should be uniformly distributed. Otherwise, map access performance degrades due to hash collisions. The inspection finds maps with entries most unevenly distributed among chunks.\n\nPossible solution: consider better hashCode() implementation for objects used as keys, or use wrappers with properly implemented hashCode().";
   }

   @Override
   protected Inspection.InspectionOption[] createOptions() {
      // Each option keeps this inspection as its owner. MinSizeOption rejects values under 5 and
      // MinMaxChunkSizeOption rejects values under 1.
      this.maxObjectCountOption = new MaxObjectCountOption(this, "Show up to ", 100, " maps with biggest number of elements in one chunk", "max-object-count");
      this.minSizeOption = new MinSizeOption(this, "Skip maps with less than ", 15, " elements", "min-size");
      this.minMaxChunkSizeOption = new MinMaxChunkSizeOption(this, "Skip maps with less than ", 2, " elements in any chunk", "min-max-chunk-size");
      return new Inspection.InspectionOption[]{this.maxObjectCountOption, this.minSizeOption, this.minMaxChunkSizeOption};
   }

   /**
    * Returns the sentinel -1.0 for an id with no stats instead of failing, so node rows without a
    * recorded map still sort and render.
    */
   private double averageChunkOf(int id) {
      ArrayWasteCalculator.SizeStats chunkStats = this.chunkStats.get(id);
      return chunkStats != null ? chunkStats.average : -1.0D;
   }

   /**
    * Same lookup as averageChunkOf, but for the largest chunk, with -1 when the id has no stats.
    */
   private int maxChunkOf(int id) {
      ArrayWasteCalculator.SizeStats chunkStats = this.chunkStats.get(id);
      return chunkStats != null ? chunkStats.max : -1;
   }

   /**
    * Mean of the per-map averages, not a weighted average over all entries: maps averaging 1.5 and
    * 2.5 give (1.5 + 2.5) / 2 = 2.0. Every id in chunkIndices must have stats, because get(id) is
    * dereferenced without a null check.
    */
   private double averageChunkSize(MapNode node) {
      int[] nodeIds = node.chunkIndices;
      // An empty group is reported through Checks.failEmpty before any averaging.
      if (nodeIds.length == 0) {
         Checks.failEmpty();
      }

      double sum = 0.0D;
      for (int id : nodeIds) {
         sum += this.chunkStats.get(id).average;
      }

      return sum / nodeIds.length;
   }

   /**
    * Largest of the per-map maxima, starting from 0, so maps with maxima 3 and 7 give 7. Like
    * averageChunkSize, it needs stats for every id.
    */
   private int maxChunkSize(MapNode node) {
      int[] nodeIds = node.chunkIndices;
      if (nodeIds.length == 0) {
         Checks.failEmpty();
      }

      int max = 0;
      for (int id : nodeIds) {
         max = Math.max(max, this.chunkStats.get(id).max);
      }

      return max;
   }

   @Override
   protected ResultsListener createResultsView() {
      // The results table also serves as the listener that receives the run's results.
      return this.createProvider();
   }

   /**
    * One class group of maps. The map node ids are stored in chunkIndices for the stats lookups
    * and are also handed to the base class as the group's ids.
    */
   static final class MapNode extends InspectionResult {
      final int[] chunkIndices;

      public MapNode(@NotNull ClassRef classRef, int[] chunkIndices, @NotNull Icons icons) {
         super(buildDescription(classRef, icons), chunkIndices, 0L, classRef);
         this.chunkIndices = chunkIndices;
      }

      @Override
      protected String describeRange(int from, int to) {
         // Only the upper bound is used, as a count of maps.
         return ValueFormatter.formatWithNoun(to, "map");
      }
   }

   private final class HashMapResultsProvider extends InspectionResultsTable {
      public HashMapResultsProvider(HeapSnapshot memPart) {
         super(HashMapDistributionInspection.this.session, memPart, new ReportName("Hash map hash code distribution inspection"), "Run inspection to see the results");
      }

      /**
       * Orders two groups by their mean chunk average. It is the primary key of the average column
       * and the tie-breaker of the max column.
       */
      private int compareChunks(MapNode n1, MapNode n2) {
         double avg1 = HashMapDistributionInspection.this.averageChunkSize(n1);
         double avg2 = HashMapDistributionInspection.this.averageChunkSize(n2);
         return MathUtil.compareDoubles(avg1, avg2);
      }

      /**
       * Orders two groups by their largest chunk. It is the primary key of the max column and the
       * tie-breaker of the average column.
       */
      private int compareMaxChunks(MapNode n1, MapNode n2) {
         int m1 = HashMapDistributionInspection.this.maxChunkSize(n1);
         int m2 = HashMapDistributionInspection.this.maxChunkSize(n2);
         return MathUtil.compare(m1, m2);
      }

      @Override
      protected void addColumns(@NotNull ColumnModel<Item> model) {
         model.addColumn(new ColumnDefinition<>("Class Name", new ItemComparator(this.heap), new ItemNode(HashMapDistributionInspection.this.session.getIcons(), this.heap)));
         // Default sort column. Two groups that both have a largest chunk of 5 are then ordered by
         // average. Single node rows compare their own maxima, and mixed row kinds compare equal.
         model.addColumnAsSort(new ColumnDefinition<>("Max. Chunk Size", (n1, n2) -> {
            if (n1 instanceof MapNode && n2 instanceof MapNode) {
               int max = this.compareMaxChunks((MapNode)n1, (MapNode)n2);
               return max == 0 ? this.compareChunks((MapNode)n1, (MapNode)n2) : max;
            } else if (n1 instanceof NodeRef && n2 instanceof NodeRef) {
               int id1 = ((NodeRef)n1).getNodeId();
               int id2 = ((NodeRef)n2).getNodeId();
               return MathUtil.compare(HashMapDistributionInspection.this.maxChunkOf(id1), HashMapDistributionInspection.this.maxChunkOf(id2));
            } else {
               return 0;
            }
         }, new ColumnCalculator() {
            protected void setCellValue(@NotNull Item item) {
               if (item instanceof MapNode) {
                  this.setValue(HashMapDistributionInspection.this.maxChunkSize((MapNode)item));
               } else if (item instanceof NodeRef && ((NodeRef)item).getEdgeIndex() == -1) {
                  this.setValue(HashMapDistributionInspection.this.maxChunkOf(((NodeRef)item).getNodeId()));
               }
            }

            @Override
            protected void calculate(@NotNull Object item) {
               this.setCellValue((Item)item);
            }
         }, "Maximum number of map elements in a single chunk"));
         // Mirror of the max column: average first, then largest chunk as the tie-breaker, with
         // each node row using its own average.
         model.addColumn(new ColumnDefinition<>("Avg. Chunk Size", (n1, n2) -> {
            if (n1 instanceof MapNode && n2 instanceof MapNode) {
               int avg = this.compareChunks((MapNode)n1, (MapNode)n2);
               return avg == 0 ? this.compareMaxChunks((MapNode)n1, (MapNode)n2) : avg;
            } else if (n1 instanceof NodeRef && n2 instanceof NodeRef) {
               int id1 = ((NodeRef)n1).getNodeId();
               int id2 = ((NodeRef)n2).getNodeId();
               return MathUtil.compareDoubles(HashMapDistributionInspection.this.averageChunkOf(id1), HashMapDistributionInspection.this.averageChunkOf(id2));
            } else {
               return 0;
            }
         }, new HashMapDistributionInspection.HashMapResultsProvider.AverageChunkColumn(), "Average number of map elements per chunk"));
         // Only two group rows are compared, by size(); any other pair compares equal.
         model.addColumn(new ColumnDefinition<>("Maps", (n1, n2) -> {
            return n1 instanceof MapNode && n2 instanceof MapNode ? MathUtil.compare(((MapNode)n1).size(), ((MapNode)n2).size()) : 0;
         }, new ColumnCalculator() {
            protected void setCellValue(@NotNull Item item) {
               if (item instanceof MapNode) {
                  this.setValue(((MapNode)item).size());
               }
            }

            @Override
            protected void calculate(@NotNull Object item) {
               this.setCellValue((Item)item);
            }
         }, "Map count"));
      }

      /**
       * Fills the average column for group rows and for node rows with edge index -1. Any other
       * row returns early and stays blank.
       */
      private final class AverageChunkColumn extends ColumnCalculator {
         protected void setCellValue(@NotNull Item item) {
            double avg;
            if (item instanceof MapNode) {
               avg = HashMapDistributionInspection.this.averageChunkSize((MapNode)item);
            } else {
               if (!(item instanceof NodeRef) || ((NodeRef)item).getEdgeIndex() != -1) {
                  return;
               }

               avg = HashMapDistributionInspection.this.averageChunkOf(((NodeRef)item).getNodeId());
            }

            // integer part as the value, fractional digits as a suffix
            this.setValue((long)avg);
            this.setSuffix("." + MathUtil.formatDecimal(avg));
         }

         @Override
         protected void calculate(@NotNull Object item) {
            this.setCellValue((Item)item);
         }
      }
   }
}
