/*
 * Lists serializable classes whose superclass is not serializable, with one ClassNode row per
 * class. Results come from RetainerGroupFinder. The table has a single name column, and the
 * details pane holds one HierarchyView. For the selected class, that view opens a
 * DominatorInstancesView whose classes SerializableRenderer labels as Serializable,
 * Non-Serializable, or Non-Serializable with non-transient fields. HPROF and PHD snapshots are
 * refused with their own messages.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.TreeTable;
import com.alvero.ui.ClassInfoText;
import com.alvero.ui.Icons;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.Spacing;
import com.alvero.ui.StyledText;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.detailtabs.ClassHierarchyView;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.heapview.DominatorInstancesView;
import com.alvero.ak.inspections.Inspection.InspectionOption;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.export.ReportName;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.util.Assertions;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class SerializableSuperInspection extends HeapInspection {

 private static final String NAME = "Serializable classes extending non-serializable";
 private static final String INSPECTION_TITLE = NAME + " inspection";

 /**
  * Looked up once; the renderer leaves this class unlabelled.
  */
 private final int objectClassId;

 public SerializableSuperInspection(@NotNull SessionComponent sessionComponent,
                                    @NotNull HeapSnapshot memPart,
                                    @NotNull ObjectNode node,
                                    @NotNull InspectionsPanel inspectionsPanel) {
  super(sessionComponent, NAME, memPart, node, "non-serializable-super", inspectionsPanel);
  objectClassId = memPart.findClassId("java.lang.Object");
 }

 protected InspectionResultsTable createResultsModel() {
  return new ClassResultsModel(getMemPart());
 }

 @Override
 protected ResultProvider createResults(ObjectNode node) {
  return new RetainerGroupFinder(node, icons);
 }

 @Override
 protected @NotNull JComponent createComponent() {
  resultsView = createResultsModel();

  // The hierarchy view is the only details tab.
  JComponent component = new TabbedDetailsPane(resultsView, List.of(new HierarchyView(session)), session.getSettingsRegistry()).getComponent();
  if (component == null) {
   throw new IllegalStateException("Method must not return null");
  }
  return component;
 }

 @Override
 protected @NotNull String getUnavailableMessage() {
  // HPROF is checked before PHD, and both before the base message.
  if (myDb.isHprofVanilla()) {
   return "This inspection is not available for HPROF snapshots. Find detail in the Help.";
  }
  if (myDb.isPhd()) {
   return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
  }
  String unavailableMessage = super.getUnavailableMessage();
  if (unavailableMessage == null) {
   throw new IllegalStateException("Method must not return null");
  }
  return unavailableMessage;
 }

 @Override
 protected String getDescription() {
  return "Find serializable classes with non-serializable super class.\n" +
         "Problem: fields declared in non-serializable super class are not serialized automatically.";
 }

 @Override
 protected InspectionOption[] createOptions() {
  return new InspectionOption[0];
 }

 @Override
 protected ResultsListener createResultsView() {
  return createResultsModel();
 }

 private final class ClassResultsModel extends InspectionResultsTable {

  public ClassResultsModel(HeapSnapshot memPart) {
   super(SerializableSuperInspection.this.session, memPart, new ReportName(INSPECTION_TITLE), "Run inspection to see the results");
   // With root handles hidden, the class rows show as a flat list.
   tree.setRootHandlesVisible(false);
  }

  @Override
  protected void addColumns(@NotNull ColumnModel<Item> tm) {
   if (tm == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   // The name column is both the only column and the sort column.
   tm.addColumnAsSort(nameColumn());
  }
 }

 /**
  * A row standing for one class: its objects array holds just the class id, getCount reports 1,
  * and size 0 means it has no child items.
  */
 static final class ClassNode extends InspectionResult {
  private final int classId;

  public ClassNode(@NotNull HeapSnapshot memPart, @NotNull ClassRef classRef, int classId, @NotNull Icons icons) {
   super(describeClass(memPart, classRef, classId, icons), new int[]{classId}, 0L, classRef);
   if (memPart == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   if (classRef == null) {
    throw new IllegalArgumentException("Parameter 2 must not be null");
   }
   if (icons == null) {
    throw new IllegalArgumentException("Parameter 4 must not be null");
   }
   this.classId = classId;
  }

  private static StyledText describeClass(@NotNull HeapSnapshot memPart,
                                          @NotNull ClassRef classRef,
                                          int classId,
                                          @NotNull Icons icons) {
   if (memPart == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   if (classRef == null) {
    throw new IllegalArgumentException("Parameter 2 must not be null");
   }
   if (icons == null) {
    throw new IllegalArgumentException("Parameter 4 must not be null");
   }
   StyledText result = new StyledText();
   // The header uses the full class name; class details from ClassInfoText follow it.
   appendHeader(result, classRef.getFullName(), icons);
   ClassInfoText.appendClassInfo(result, memPart, classId);
   return result;
  }

  @Override
  public int getCount() {
   return 1;
  }

  @Override
  public int size() {
   return 0;
  }

  @Override
  public @NotNull Item getElement(int index) {
   // Not reached while callers respect size, which is 0.
   throw new UnsupportedOperationException();
  }

  @Override
  protected String describeRange(int index, int count) {
   // index and count are ignored; the label is "Class" plus the simple name of the row's ClassRef.
   ClassRef classRef = getDetails();
   if (classRef == null) {
    Assertions.fail();
   }
   return "Class " + classRef.getSimpleName();
  }
 }

 public class HierarchyView extends ClassHierarchyView {
  public HierarchyView(@NotNull SessionComponent sessionComponent) {
   // Built over the snapshot's full objects set, not the node the inspection ran on.
   super(sessionComponent, SerializableSuperInspection.this.getMemPart(), SerializableSuperInspection.this.getMemPart().getObjectsSet());
   if (sessionComponent == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
  }

  @Override
  public boolean isApplicable(@NotNull DataContext dataContext) {
   if (dataContext == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   // Applicability only checks that the context holds data, not that a class row is selected.
   return DataAccessors.hasData(dataContext);
  }

  @Override
  public @NotNull JComponent createComponent(@NotNull DataContext dataContext) {
   if (dataContext == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   // null when the selection lies outside any class row; Assertions.fail handles that case.
   ClassNode classNode = findNodeFor(dataContext);
   if (classNode == null) {
    Assertions.fail();
   }
   HeapSnapshot memPart = SerializableSuperInspection.this.getMemPart();
   // Shows the selected class across the full objects set, with each class labelled by a new
   // SerializableRenderer.
   return new DominatorInstancesView(session, memPart, classNode.classId, memPart.getObjectsSet(),
                                     new ReportName("Class hierarchy"),
                                     new SerializableRenderer(), "").getComponent();
  }

  private ClassNode findNodeFor(@NotNull DataContext dataContext) {
   if (dataContext == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   JComponent component = dataContext.getComponent();
   if (!(component instanceof TreeTable)) {
    return null;
   }
   TreeTable<Item> treeTable = (TreeTable<Item>)component;
   Object selectedObject = treeTable.getSelectedObject();
   // walk up from the selection to the enclosing class node
   while (!(selectedObject instanceof ClassNode)) {
    if (selectedObject == null) {
     return null;
    }
    // Moves to the parent row; reaching the top without finding a ClassNode yields null and ends
    // the walk.
    selectedObject = treeTable.getTreeModel().getParent((Item) selectedObject);
   }
   return (ClassNode)selectedObject;
  }
 }

 public class SerializableRenderer implements ReferenceFilter {
  @Override
  public void decorate(@NotNull TextBuilder builder,
                          @NotNull HeapSnapshot memPart,
                          int classId) {
   if (builder == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   if (memPart == null) {
    throw new IllegalArgumentException("Parameter 2 must not be null");
   }
   if (objectClassId == classId) {
    return;
   }
   // A small gap first, then the label; Serializable and plain Non-Serializable use HINT, and the
   // non-transient case uses ERROR.
   builder.append(Spacing.GAP_SMALL);
   if (memPart.getSerializationAnalyzer().isSerializable(classId)) {
    builder.append("[Serializable]", TextStyles.HINT);
   }
   else {
    if (hasNonTransientFields(memPart, classId)) {
     builder.append("[Non-Serializable, has non-transient fields]", TextStyles.ERROR);
    }
    else {
     builder.append("[Non-Serializable]", TextStyles.HINT);
    }
   }
  }

  /**
   * Checks only members the class declares itself, found by index range above the superclass's
   * counts; a class without a superclass returns false.
   */
  boolean hasNonTransientFields(@NotNull HeapSnapshot memPart, int classId) {
   if (memPart == null) {
    throw new IllegalArgumentException("Parameter 1 must not be null");
   }
   ClassInfo classInfo = memPart.getClassInfo(classId);
   int superIndex = classInfo.getSuperIndex();
   if (superIndex == 0) {
    return false;
   }
   ClassInfo superClassInfo = memPart.getClassInfo(superIndex);
   int fieldCount = classInfo.getInstanceFieldCount();
   int superFieldCount = superClassInfo.getInstanceFieldCount();
   // only members declared in this class itself, not inherited ones
   for (int fieldIndex = superFieldCount; fieldIndex < fieldCount; fieldIndex++) {
    // Any declared field without the transient flag is enough; with 2 inherited and 4 total
    // fields, only indices 2 and 3 are checked.
    if (!ClassInfo.transientFlag.covers(classInfo.getInstanceFieldFlags(fieldIndex))) {
     return true;
    }
   }
   // The same check over declared primitive fields, from the superclass's primitive field count up
   // to this class's.
   int superMethodCount = superClassInfo.getPrimitiveFieldCount();
   int methodCount = classInfo.getPrimitiveFieldCount();
   for (int methodIndex = superMethodCount; methodIndex < methodCount; methodIndex++) {
    if (!ClassInfo.transientFlag.covers(classInfo.getPrimitiveFieldFlags(methodIndex))) {
     return true;
    }
   }
   // Reached when every declared field of both kinds is transient, or the class declares none.
   return false;
  }
 }
}
