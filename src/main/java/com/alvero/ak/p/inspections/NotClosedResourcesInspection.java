/*
 * Lists resource objects that are waiting for finalization but were never closed, grouped into one
 * row per class. createResults hands the scan to ResourceCloseChecker, whose ResourceNode results
 * fill a table with a Resource column and a sortable Count column. Beside the table, a details
 * pane shows incoming references and allocations for the selected row. Portable Heap Dumps get
 * their own unavailable message instead of the base one.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ak.detailtabs.AllocationsTab;
import com.alvero.ak.detailtabs.IncomingReferencesView;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.inspections.Inspection.InspectionOption;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.export.ReportName;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.MathUtil;

import java.util.Arrays;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class NotClosedResourcesInspection extends HeapInspection {

 private static final String NAME = "Not closed resources pending finalization";
 /**
  * Used as the ReportName of the results table.
  */
 private static final String INSPECTION_TITLE = NAME + " inspection";
 
  public NotClosedResourcesInspection(@NotNull SessionComponent sessionComponent,
                                      @NotNull HeapSnapshot memPart,
                                      @NotNull ObjectNode node,
                                      @NotNull InspectionsPanel inspectionsPanel) {
  super(sessionComponent, NAME, memPart, node, "not-closed-resources", inspectionsPanel);
 }

 /**
  * Builds a new table on each call, so createComponent and createResultsView each get their own
  * instance.
  */
 protected InspectionResultsTable createResultsModel() {
  return new ResourceResultsModel(getMemPart());
 }

 @Override
 protected @NotNull String getUnavailableMessage() {
  // Checked before the base message, so a PHD snapshot always gets this text, whatever the base
  // class would return.
  if (myDb.isPhd()) {
   return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
  }
  String unavailableMessage = super.getUnavailableMessage();
  // The method is declared @NotNull, so a null from the base becomes an IllegalStateException
  // instead of reaching callers.
  if (unavailableMessage == null) {
   throw new IllegalStateException("Method must not return null");
  }
  return unavailableMessage;
 }

 @Override
 protected ResultProvider createResults(ObjectNode node) {
  // The checker does its whole scan in its constructor, so results are ready when this returns; a
  // root node makes it search the finalizer set.
  return new ResourceCloseChecker(node, icons);
 }

 @Override
 protected @NotNull JComponent createComponent() {
  // Stored in resultsView and also wrapped by the pane, so both refer to the same table.
  resultsView = createResultsModel();
  JComponent component = new TabbedDetailsPane(resultsView,
                                               Arrays.asList(
                                                new IncomingReferencesView(session, getMemPart()),
                                                AllocationsTab.create(session, getMemPart())),
                                               session.getSettingsRegistry()).getComponent();
  if (component == null) {
   throw new IllegalStateException("Method must not return null");
  }
  return component;
 }

 @Override
 protected @NotNull String getDescription() {
  return "Find file streams, random access files, sockets, NIO channels pending finalization that have not been closed after use. Problem: resource leak.\n" +
         "Solution: close resources explicitly in finally block or use the " +
         "try-with-resources statement.";
 }

 @Override
 protected InspectionOption[] createOptions() {
  return new InspectionOption[0];
 }

 @Override
 protected ResultsListener createResultsView() {
  return createResultsModel();
 }

 private final class ResourceResultsModel extends InspectionResultsTable {
  public ResourceResultsModel(@NotNull HeapSnapshot memPart) {
   super(NotClosedResourcesInspection.this.session, memPart, new ReportName(INSPECTION_TITLE), "Run inspection to see the results");
   if (memPart == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
  }

  @Override
  protected void addColumns(@NotNull ColumnModel<Item> tm) {
   if (tm == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   // Rows are drawn by ItemNode and ordered by ItemComparator, both bound to the same heap.
   tm.addColumn(new ColumnDefinition<>("Resource", new ItemComparator(heap),
                                       new ItemNode(NotClosedResourcesInspection.this.icons, heap)));

   // Default sort column; two ResourceNodes compare by size (3 against 7 gives a negative result),
   // and any other pair counts as equal.
   tm.addColumnAsSort(new ColumnDefinition<>("Count", (item1, item2) -> {
    if ((item1 instanceof ResourceNode) && (item2 instanceof ResourceNode)) {
     return MathUtil.compare(((ResourceNode)item1).size(), ((ResourceNode)item2).size());
    }
    return 0;
   }, new ColumnCalculator() {
    protected void calculateFor(@NotNull Item value) {
     if (value == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
     }
     // Only ResourceNode rows call setValue; other items leave the calculator untouched.
     if (value instanceof ResourceNode) {
      setValue(((ResourceNode)value).size());
     }
    }

    @Override
    protected void calculate(@NotNull Object value) {
     if (value == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
     }
     calculateFor((Item)value);
    }
   },
                                                      "Resource count"));
  }
 }

 /**
  * One result row per resource class; objects holds the ids of its pending instances.
  */
 static final class ResourceNode extends InspectionResult {
  public ResourceNode(@NotNull ClassRef classRef, int[] objects, @NotNull Icons icons) {
   // The null checks below can only run after super, which already receives classRef and icons.
   super(buildDescription(classRef, icons), objects, 0L, classRef);
   if (classRef == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   if (icons == null) {
    throw new IllegalArgumentException("Parameter 3 must not be null");
   }
  }

  @Override
  protected String describeRange(int from, int to) {
   // The label is built from to alone with the noun "resource"; from is not used.
   return ValueFormatter.formatWithNoun(to, "resource");
  }
 }
}
