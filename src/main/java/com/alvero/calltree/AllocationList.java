/*
 * Builds a two-level table of object allocations from the snapshot database. The top level groups
 * allocation events by the class of the created objects, and each event under it names the
 * allocating method and line. buildRootRows runs each time the model asks for its elements. It
 * rebuilds the rows and resets sessionDuration and totalObjects, which the per-second and total
 * columns read while filling cells. So those columns reflect the latest build only. Rows are
 * ranked by name or by object count.
 */
package com.alvero.calltree;

import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.SortOrder;
import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.LongIds;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AllocationList extends AbstractTreeModel {
  @NotNull protected final SnapshotDatabase myDb;
  @NotNull private final Icons icons;
  /**
   * Allocation recording length in seconds, at least 1 after a build; package-visible and read by
   * AveragePerSecondColumn.
   */
  long sessionDuration;
  /**
   * Sum of object counts over all events of the latest build, used as the total for the Objects
   * Created column.
   */
  private long totalObjects;

  public AllocationList(@NotNull SnapshotDatabase db, @NotNull Icons icons) {
    super(AllocationNode.EMPTY);
    myDb = db;
    this.icons = icons;
    ColumnDefinition<AllocationNode> col = new ColumnDefinition<>("Allocation",
        Comparator.comparing(AllocationNode::getDisplayName), new NameRenderer(),
        "Classes of created objects and methods where the objects were created");
    col.stretchFlag = 1;
    col.setSortOrder(SortOrder.ASC);
    addColumn(col);
    // Shared by both numeric columns, so the per-second column sorts the same way as the raw
    // count.
    Comparator<AllocationNode> comparator =
        (n1, n2) -> MathUtil.compareLongs(n1.countObjects(db), n2.countObjects(db));
    addColumn(new ColumnDefinition<>("Object/s (avg.)", comparator,
        new AveragePerSecondColumn(),
        "Average number of objects created per second during this allocation recording session\n"
            + "(i.e. the number of objects divided by the session duration)"));
    addSortedColumn(new ColumnDefinition<>("Objects Created", comparator,
        new ObjectsCreatedColumn(), "Number of objects created"));
  }

  @NotNull protected AllocationNode[] buildRootRows() {
    // Clamped to 1 so a zero-length session cannot divide by zero in the average column, e.g. 0
    // seconds becomes 1.
    sessionDuration = Math.max(1L, myDb.getAllocationDurationSec());
    // Reset before summing because the rows are rebuilt on every call.
    totalObjects = 0;

    final ArrayList<AllocationEvent> events = new ArrayList<>();
    myDb.allocObjectCounts.forEach((objectId, objectCount) -> {
      // The allocation point packs two ints in one long: the high int is the string id of the
      // class name, the low int is the method id.
      long rawAllocPoint = myDb.allocPoints.get(objectId);
      // An id with no recorded allocation point (value 0) is left out of the table and of the
      // total.
      if (rawAllocPoint == 0) return true;
      // A class name that cannot be resolved is shown as "unknown".
      String className = StringUtils.orDefault(myDb.getString(LongIds.highInt(rawAllocPoint)), "unknown");
      ClassRef cls = new ClassRef(myDb, className);
      int methodId = LongIds.lowInt(rawAllocPoint);
      AllocationEvent event =
          new AllocationEvent(objectId, cls, myDb.getMethod(methodId), myDb.getLine(methodId));
      events.add(event);
      // The total includes every event kept, so it equals the sum of all group counts.
      totalObjects += event.countObjects(myDb);
      return true;
    });

    // group the allocation events by the class of the created objects
    Map<ClassRef, AllocationGroup> classToTypeNode = new HashMap<>();
    for (AllocationEvent event : events) {
      ClassRef cls = event.classInfo;
      // Grouping relies on ClassRef equality, so two refs to the same class name share one group.
      AllocationGroup typeNode = classToTypeNode.get(cls);
      if (typeNode == null) {
        typeNode = new AllocationGroup(cls);
        classToTypeNode.put(cls, typeNode);
      }
      typeNode.children.add(event);
      // The group count is summed once here, and the group's countObjects returns this cached sum.
      typeNode.objectCount += event.countObjects(myDb);
    }
    // HashMap order is arbitrary; the table's sort decides the shown order.
    return classToTypeNode.values().toArray(AllocationNode.EMPTY);
  }

  /**
   * Only groups have children; events are leaves.
   */
  @NotNull protected final AllocationNode[] getChildren(@NotNull AllocationNode r) {
    return r instanceof AllocationGroup
        ? ((AllocationGroup) r).children.toArray(AllocationNode.EMPTY)
        : AllocationNode.EMPTY;
  }

  /**
   * One allocation site: an object id whose count is looked up in the database on each call.
   */
  static class AllocationEvent implements AllocationNode {
    public final int objectId;
    @NotNull public final ClassRef classInfo;
    @NotNull public final MethodInfo method;
    public final int line;

    public AllocationEvent(int objectId, @NotNull ClassRef classInfo, @NotNull MethodInfo method,
        int line) {
      this.objectId = objectId;
      this.classInfo = classInfo;
      this.method = method;
      this.line = line;
    }

    @Override public long countObjects(@NotNull SnapshotDatabase db) {
      return db.getAllocObjectCount(objectId);
    }

    @Override @NotNull public String getDisplayName() {
      // Shown as class.method plus its descriptor, and also used by the name column's sort.
      return method.getClassRef() + "." + method.getName() + method.getSignatureRef().getDescriptor();
    }

    @Override @NotNull public ClassRef getClassInfo() {
      return classInfo;
    }

    @Override @NotNull public MethodInfo getMethod() {
      return method;
    }

    @Override public int getLine() {
      return line;
    }

    /**
     * Identity is the object id alone, so the class, method and line fields do not affect
     * equality.
     */
    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      return objectId == ((AllocationEvent) o).objectId;
    }

    @Override public int hashCode() {
      return objectId;
    }
  }

  static class AllocationGroup implements AllocationNode {
    @NotNull final ClassRef classInfo;
    @NotNull final ArrayList<AllocationEvent> children = new ArrayList<>();
    long objectCount;

    public AllocationGroup(@NotNull ClassRef cls) {
      classInfo = cls;
    }

    @Override public long countObjects(@NotNull SnapshotDatabase db) {
      return objectCount;
    }

    @Override @NotNull public String getDisplayName() {
      return classInfo.getFullName();
    }

    @Override @NotNull public ClassRef getClassInfo() {
      return classInfo;
    }

    /**
     * Groups stand for a class, not a site, so they have no method (null) and no line (0).
     */
    @Override public MethodInfo getMethod() {
      return null;
    }

    @Override public int getLine() {
      return 0;
    }

    /**
     * Equality by class matches the map key used when grouping.
     */
    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      return classInfo.equals(((AllocationGroup) o).classInfo);
    }

    @Override public int hashCode() {
      return classInfo.hashCode();
    }
  }

  public interface AllocationNode {
    AllocationNode[] EMPTY = new AllocationNode[0];

    long countObjects(@NotNull SnapshotDatabase db);

    @NotNull String getDisplayName();

    @Nullable ClassRef getClassInfo();

    @Nullable MethodInfo getMethod();

    int getLine();
  }

  @Override @NotNull protected Object[] childrenOf(@NotNull Object r) {
    return getChildren((AllocationNode) r);
  }

  @Override @NotNull protected Object[] getElements() {
    return buildRootRows();
  }

  private final class AveragePerSecondColumn extends ColumnCalculator {
    public AveragePerSecondColumn() {
      super(false);
    }

    /**
     * Count divided by session seconds, e.g. 500 objects over 10 seconds gives 50 per second.
     */
    protected void fillCell(@NotNull AllocationNode r) {
      setAverage(r.countObjects(myDb), sessionDuration);
    }

    @Override protected void calculate(@NotNull Object r) {
      fillCell((AllocationNode) r);
    }
  }

  private final class ObjectsCreatedColumn extends ColumnCalculator {
    public ObjectsCreatedColumn() {
      super(false);
    }

    protected void fillCell(@NotNull AllocationNode r) {
      setValue(r.countObjects(myDb));
      // The total lets the cell show this row's share of all created objects.
      setTotal(totalObjects);
    }

    @Override protected void calculate(@NotNull Object r) {
      fillCell((AllocationNode) r);
    }
  }

  private final class NameRenderer extends CellRendererBase<AllocationNode> {
    @Override protected final void render(@NotNull CellContext<? extends AllocationNode> ctx) {
      AllocationNode r = ctx.value;
      // Groups show a class icon and the full class name; events show a method icon, the qualified
      // method name and, if known, the source file.
      if (r instanceof AllocationGroup) {
        AllocationGroup g = (AllocationGroup) r;
        appendIcon(AllocationList.this.icons.classIcon);
        appendGap(Spacing.GAP_SMALL);
        appendText(g.classInfo.getFullName());
      } else {
        AllocationEvent evt = (AllocationEvent) r;
        MethodInfo method = evt.method;
        appendIcon(AllocationList.this.icons.methodIcon);
        appendGap(Spacing.GAP_SMALL);
        CallTreeRenderer.appendQualifiedName(this, method, true);
        String filename = method.getExtraInfo();
        if (filename != null) {
          int line = evt.line;
          appendGap(Spacing.GAP_SMALL);
          append(filename, TextStyles.SECONDARY);
          // Native methods get "(native)" in place of a line number, and a line of 0 or less is
          // omitted, giving e.g. "Foo.java:42".
          if (method.isNativeIn(AllocationList.this.myDb)) {
            append(" (native)", TextStyles.SECONDARY);
          } else if (line > 0) {
            append(":", TextStyles.SECONDARY);
            append(Integer.toString(line), TextStyles.SECONDARY);
          }
          appendGap(Spacing.GAP_SMALL);
        }
      }
    }
  }
}
