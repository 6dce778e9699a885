/*
 * Reports primitive fields and primitive arrays whose values would fit a narrower type, and shows
 * each finding with the memory it wastes. createOptions builds the type choice and two filter
 * options. createResults reads those option fields, so it relies on createOptions having run
 * first. Results form a tree of SharedArrayNode groups, one per field or for arrays held
 * elsewhere, each owning FieldNode findings. ResultsTable shows Objects and Waste columns for this
 * tree and exposes the selected group's field through the context. The Object Explorer tab marks
 * the selected finding's objects in a fresh marker and renders and sorts them through
 * ValueComparator with that group's ColumnDescriptor.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ui.objects.heapview.ValueFormatter;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.FieldRef;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntProcedure;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.StyledText;
import com.alvero.ui.Icons;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.AllocationsTab;
import com.alvero.ak.detailtabs.PathsFromGcRootsTab;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.objects.ArrayFormatter;
import com.alvero.ak.heapview.OutgoingRefsView;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.export.ReportName;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PrimitiveTypeInspection extends HeapInspection {
  private static final String NAME = "Inefficient primitive data type usage";
  private static final String FULL_NAME = NAME + " inspection";

  /**
   * The three option fields are assigned only in createOptions and stay null until it runs.
   */
  private Inspection.ValueOption typeOption;
  private Inspection.DefaultOption filterPrimitiveOption;
  private Inspection.DefaultOption filterArrayOption;

  public PrimitiveTypeInspection(@NotNull final SessionComponent session, @NotNull final HeapSnapshot memPart, @NotNull final ObjectNode filter,
                                 @NotNull final InspectionsPanel panel) {
    super(session, NAME, memPart, filter, "inefficient-data-type", panel);
  }

  protected ResultsTable createResultsTable() {
    return new ResultsTable(getMemPart());
  }

  @Override
  @NotNull
  protected String getUnavailableMessage() {
    // Portable Heap Dumps get their own message; every other case defers to the base class.
    if (myDb.isPhd()) {
      return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    }
    return super.getUnavailableMessage();
  }

  @Override
  protected ResultProvider createResults(final ObjectNode filter) {
    // The provider receives the session icons, the filter, the chosen type value and the two
    // ignore flags, in that order.
    return new PrimitiveTypeResultProvider(session.getIcons(), filter, typeOption.getValue(),
                     filterPrimitiveOption.isSelected(), filterArrayOption.isSelected());
  }

  @Override
  protected final int getCount(final boolean all) {
    // The all argument is ignored; the count is always taken from the base class with false.
    return super.getCount(false);
  }

  @Override
  @NotNull
  protected JComponent createComponent() {
    // resultsView is replaced by a new table each time the component is built; createResultsView
    // makes another, separate table.
    resultsView = createResultsTable();
    final JComponent component =
        new TabbedDetailsPane(resultsView, Arrays.asList(new ObjectExplorerTab(getMemPart()),
                                                         new PathsFromGcRootsTab(session, getMemPart()),
                                                         AllocationsTab.create(session, getMemPart())),
                              session.getSettingsRegistry())
            .getComponent();

    return component;
  }

  @Override
  @NotNull
  protected String getDescription() {
    return "Find situations when unnecessarily large primitive data type is used to store values that might fit a smaller data type instead," +
           " e.g. when long is used instead of int" +
           " or int instead of byte. Such usage might result in memory waste.\n" +
           "\nThe inspection analyzes long, int, short as well as long[], int[], short[] instance fields per class," +
           " as well as standalone long[], int[], short[] arrays.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    typeOption = new Inspection.ValueOption();
    filterPrimitiveOption = new Inspection.DefaultOption("filter-primitive-fields", "Ignore primitive fields of filtered classes", true);
    filterArrayOption = new Inspection.DefaultOption("filter-array-fields", "Ignore array fields of filtered classes", false);
    return new Inspection.InspectionOption[] {
      typeOption,
      filterPrimitiveOption,
      filterArrayOption
    };
  }

  @Nullable
  private static SharedArrayNode findSharedArrayNode(@NotNull DataContext context) {
    final JComponent component = context.getComponent();
    // Only a TreeTable has a tree selection to walk; any other component yields no group.
    if (!(component instanceof TreeTable)) {
      return null;
    }
    TreeTable table = (TreeTable) component;

    // walk up from the selection until a shared array group is found
    Object o = table.getSelectedObject();
    while (true) {
      if (o instanceof SharedArrayNode) {
        return (SharedArrayNode) o;
      }
      // A null object ends the walk, either because nothing is selected or because the parent
      // chain ran out before a group was found.
      if (o == null) {
        return null;
      }
      o = table.getTreeModel().getParent(o);
    }
  }

  @Override
  protected ResultsListener createResultsView() {
    return createResultsTable();
  }

  private final class ResultsTable extends InspectionResultsTable {
    public ResultsTable(final HeapSnapshot heap) {
      super(PrimitiveTypeInspection.this.session, heap, new ReportName(FULL_NAME),
            "Run inspection to see the results");

      // Both context values are method references, so they are worked out from the selection at
      // the moment they are looked up, not when the table is built.
      ContextUtil.putValue(tree, DataKeys.TextKey, this::getSelectedFieldName);
      ContextUtil.putValue(tree, DataKeys.LocationKey, this::selectedGroup);
    }

    @Override
    protected void addColumns(@NotNull final ColumnModel<Item> columnModel) {
      columnModel.addColumn(new ColumnDefinition<>("Field", new ItemComparator(heap),
                                                   new ItemNode(PrimitiveTypeInspection.this.session.getIcons(), heap)));
      columnModel.addColumn(new ColumnDefinition<>("Objects", (o1, o2) -> {
        // Rows that are not ResultNode compare as equal, which leaves their relative order to the
        // table's sort.
        if (o1 instanceof ResultNode && o2 instanceof ResultNode) {
          return MathUtil.compare(((ResultNode) o1).objectCount, ((ResultNode) o2).objectCount);
        }
        return 0;
      }, new ColumnCalculator() {
        protected void calculateItem(@NotNull final Item item) {
          if (item instanceof ResultNode) {
            final long count = ((ResultNode) item).objectCount;
            // A count of zero leaves the cell without a value instead of showing 0.
            if (count > 0) {
              setValue(count);
              if (item instanceof SharedArrayNode) {
                // Group rows hide the percentage, because a group's count is itself the total that
                // its field rows are measured against.
                setShowPercent(false);
              }
              final SharedArrayNode group = getSharedArrayNode(item);
              // A field row inside a group is measured against the group's objectCount, the sum of its
              // fields' counts.
              if (item instanceof FieldNode) {
                if (group != null) {
                  // For example, a group whose two fields hold 30 and 10 objects has objectCount
                  // 40, so the first field shows 75 percent.
                  setTotal(group.objectCount);
                }
              }
            }
          }
        }

        @Override
        protected void calculate(@NotNull final Object value) {
          calculateItem((Item) value);
        }
      }, null));
      // Waste is added as the sort column and compares rows by wastedBytes as long values.
      columnModel.addColumnAsSort(new ColumnDefinition<>("Waste", (o1, o2) -> {
        if (o1 instanceof ResultNode && o2 instanceof ResultNode) {
          return MathUtil.compareLong(((ResultNode) o1).wastedBytes, ((ResultNode) o2).wastedBytes);
        }
        return 0;
      }, new ColumnCalculator() {
        protected void calculateItem(@NotNull final Item item) {
          if (item instanceof ResultNode) {
            setValue(((ResultNode) item).wastedBytes);
          }
        }

        @Override
        protected void calculate(@NotNull final Object value) {
          calculateItem((Item) value);
        }
      }, "Memory waste (in bytes)"));
    }

    @Nullable
    SharedArrayNode getSharedArrayNode(@NotNull Item item) {
      if (item instanceof SharedArrayNode) {
        return (SharedArrayNode) item;
      }
      if (item instanceof FieldNode) {
        return ((FieldNode) item).sharedArray;
      }
      return null;
    }

    @Nullable
    private ColumnDescriptor findSelectedGroup() {
      final SharedArrayNode group = findSharedArrayNode(new DataContext(tree));
      if (group != null) {
        return group.descriptor;
      }
      return null;
    }

    @Nullable
    private String getSelectedFieldName() {
      final ColumnDescriptor group = findSelectedGroup();
      // The text value is the signature of the selected group's field.
      return group == null ? null : group.field.getSignature();
    }

    @Nullable
    private FieldRef selectedGroup() {
      final ColumnDescriptor group = findSelectedGroup();
      // The location value is the field reference that the group's descriptor reports as its type.
      return group != null ? group.getFieldType() : null;
    }
  }

  /**
   * The base result carries no object indices (EMPTY_INTS, 0L). Objects reach a filter only
   * through markObjects, and objectCount is the number shown.
   */
  static abstract class ResultNode extends InspectionResult {
    /**
     * One shared empty array is used for every node, so the base result never holds object indices
     * of its own.
     */
    static final int[] EMPTY_INTS = {};
    final long wastedBytes;
    final int objectCount;

    public ResultNode(@NotNull final StyledText description, final long wastedBytes, final int objectCount) {
      super(description, EMPTY_INTS, 0L, null);
      this.wastedBytes = wastedBytes;
      this.objectCount = objectCount;
    }

    /**
     * Both indices are accepted but only endIndex reaches the formatter.
     */
    @Override
    protected String describeRange(final int startIndex, final int endIndex) {
      // Only endIndex is used; the title passes objectCount, so it reads as objectCount with the noun
      // "object".
      return com.alvero.ak.telemetry.ValueFormatter.formatWithNoun(endIndex, "object");
    }

    @Override
    public IncomingRef createDescriptor() {
      return new IncomingRef() {
        @Override
        public String getTitle() {
          // The title is built as describeRange(0, objectCount); with objectCount 3,
          // formatWithNoun receives 3 and "object".
          return describeRange(0, objectCount);
        }

        @Override
        public String getDescription() {
          return getTitle();
        }

        @Override
        public void collect(@NotNull final ObjectNode filter) {
          // Collecting a reference hands the filter to the subclass, which marks its own object
          // indices.
          markObjects(filter);
        }
      };
    }

    protected abstract void markObjects(ObjectNode filter);
  }

  /**
   * One finding for a field or array kind. objectCount is taken from references.size() at construction,
   * so later list changes do not update it.
   */
  static final class FieldNode extends ResultNode {
    @NotNull
    final IntList referenceSet;
    public SharedArrayNode sharedArray;

    public FieldNode(@NotNull final StyledText description, @NotNull final IntList references, final long wastedBytes) {
      super(description, wastedBytes, references.size());
      // The list is kept as given, not copied, and markObjects reads it at call time.
      this.referenceSet = references;
    }

    @NotNull
    public static StyledText buildMessage(@NotNull String simpleType,
                                                  @NotNull String betterSimpleType,
                                                  @NotNull String minValue,
                                                  @NotNull String maxValue,
                                                  @Nullable Integer arraysShared,
                                                  int referencersShared,
                                                  boolean isField) {
      final StyledText message = new StyledText();
      if (isField) {
        boolean sameType = simpleType.equals(betterSimpleType);
        if (minValue.equals(maxValue)) {
          message.appendText("Field value " + maxValue + (sameType ? " requires capacity of " : " fits "));
        } else {
          message.appendText("Field values in range [" + minValue + " ... " + maxValue + "]" + (sameType ? " require capacity of " : " fit "));
        }
        message.append(betterSimpleType, TextStyles.EMPHASIS);
        if (arraysShared != null) {
          message.append(" (" + StringUtils.pluralize(arraysShared.intValue(), "array") + " shared between "
                         + StringUtils.pluralize(referencersShared, "object") + ")", TextStyles.SECONDARY);
        }
      } else {
        message.append(simpleType, TextStyles.EMPHASIS);
        if (minValue.equals(maxValue)) {
          message.appendText(" value " + maxValue + " fits ");
        } else {
          message.appendText(" values in range [" + minValue + " ... " + maxValue + "] fit ");
        }
        message.append(betterSimpleType, TextStyles.EMPHASIS);
      }

      return message;
    }

    @Override
    public int size() {
      // A size of 0 makes a field finding a leaf with no child rows.
      return 0;
    }

    @Override
    protected void markObjects(@NotNull final ObjectNode filter) {
      // Every index in the reference list is marked in the filter.
      referenceSet.forEach((IntProcedure) objectIndex -> {
        filter.mark(objectIndex);
        return true;
      });
    }
  }

  static final class SharedArrayNode extends ResultNode {
    @NotNull
    final ArrayList<FieldNode> fields;
    @Nullable
    final ColumnDescriptor descriptor;

    public SharedArrayNode(@NotNull final Icons icons, @NotNull final ArrayList<FieldNode> fields, @Nullable final ColumnDescriptor descriptor) {
      // The header, total waste and total count come from static helpers because they must be
      // computed before the super call, ahead of the field assignments.
      super(buildHeader(icons, descriptor), totalWaste(fields), totalObjectCount(fields));

      this.fields = fields;
      this.descriptor = descriptor;
      // Each field gets a back link to this group; a FieldNode passed to two groups keeps the link
      // to the last one built.
      for (FieldNode node : fields) {
        node.sharedArray = this;
      }
    }

    private static StyledText buildHeader(@NotNull final Icons icons, @Nullable final ColumnDescriptor descriptor) {
      final StyledText builder = new StyledText();
      if (descriptor != null) {
        builder.appendIcon(icons.fieldIcon);
        builder.appendGap(Spacing.GAP_SMALL);
        builder.appendText(descriptor.field.getSignature());
        builder.appendText(" : ");
        builder.append(descriptor.typeName, TextStyles.EMPHASIS);
        builder.appendText(" ");
        builder.appendText(descriptor.getFieldType().getName());
      } else {
        builder.appendText(
            "Arrays not referenced from particular instance field, e.g. static fields, local variables, elements of collections, etc.");
      }
      return builder;
    }

    private static long totalWaste(final ArrayList<FieldNode> fields) {
      // Adds up every field's waste; for example, fields wasting 8 and 16 bytes give 24.
      long max = 0;
      for (FieldNode node : fields) {
        max += node.wastedBytes;
      }
      return max;
    }

    private static int totalObjectCount(final ArrayList<FieldNode> fields) {
      int count = 0;
      for (FieldNode node : fields) {
        // Sums the current list sizes, which equals the sum of the fields' objectCount values as
        // long as no list has changed since those nodes were built.
        count += node.referenceSet.size();
      }
      return count;
    }

    @Override
    public int size() {
      return fields.size();
    }

    @Override
    @NotNull
    public Item getElement(final int index) {
      // The group's children are its field findings, in list order.
      return fields.get(index);
    }

    @Override
    protected void markObjects(@NotNull final ObjectNode filter) {
      // Marks the objects of all fields in the group into one filter.
      for (FieldNode node : fields) {
        node.referenceSet.forEach((IntProcedure) objectIndex -> {
          filter.mark(objectIndex);
          return true;
        });
      }
    }
  }

  private class ObjectExplorerTab extends Tab {
    private final HeapSnapshot memPart;

    public ObjectExplorerTab(final HeapSnapshot memPart) {
      super("Object Explorer");
      this.memPart = memPart;
    }

    @Override
    public boolean isApplicable(@NotNull final DataContext context) {
      // The tab is offered only when the context holds a selected reference.
      return context.hasValue(DataKeys.SelectionKey);
    }

    @Override
    @NotNull
    public JComponent createComponent(@NotNull final DataContext context) {
      final IncomingRef ref = context.requireValue(DataKeys.SelectionKey);
      // A fresh marker is filled with the objects of the selected row, so the view shows only that
      // row's objects.
      final ObjectNode filter = memPart.acquireMarker();
      ref.collect(filter);

      final SharedArrayNode group = findSharedArrayNode(context);
      // The descriptor comes from the selected row's enclosing group; with none, ValueComparator
      // neither decorates nor sorts.
      final ColumnDescriptor descriptor = group != null ? group.descriptor : null;
      final ValueComparator comparator = new ValueComparator(descriptor, filter);
      return new OutgoingRefsView(PrimitiveTypeInspection.this.session, memPart, filter, comparator).getComponent();
    }

    @Override
    @NotNull
    public String getEmptyMessage() {
      return "No objects are selected in the upper table";
    }

    @Override
    @NotNull
    public String getDescription() {
      return "Objects selected in the upper table";
    }
  }

  private static class ValueComparator implements ReferenceFilter {
    @Nullable
    private final ColumnDescriptor descriptor;
    @NotNull
    private final ObjectNode filter;

    public ValueComparator(@Nullable final ColumnDescriptor descriptor, @NotNull final ObjectNode filter) {
      this.descriptor = descriptor;
      this.filter = filter;
    }

    @Override
    public void decorate(@NotNull final TextBuilder text, @NotNull final HeapSnapshot memPart, final int objectIndex) {
      // Objects outside the marked selection, and any view without a descriptor, are left
      // undecorated.
      if (descriptor == null) {
        return;
      }
      if (!filter.isSetSafe(objectIndex)) {
        return;
      }
      descriptor.renderCell(text, memPart, objectIndex);
    }

    @Override
    public int compare(@NotNull final HeapSnapshot memPart, final int index1, final int index2) {
      if (descriptor == null) {
        return 0;
      }
      // Pairs where either object is unmarked compare as equal, so only selected objects are
      // ordered by value.
      if (!filter.isSetSafe(index1) || !filter.isSetSafe(index2)) {
        return 0;
      }

      final Comparable o1 = descriptor.getSortValue(memPart, index1);
      final Comparable o2 = descriptor.getSortValue(memPart, index2);
      // Values of different classes compare as equal; two values of the same class use their
      // natural order.
      if (o1.getClass().equals(o2.getClass())) {
        return o1.compareTo(o2);
      }
      return 0;
    }
  }

  abstract static class ColumnDescriptor {
    /**
     * field is the class that owns the described field, and index is the field's position within
     * that class.
     */
    final ClassInfo field;
    final int index;
    final String typeName;

    protected ColumnDescriptor(final ClassInfo field, final int index, final String typeName) {
      this.index = index;
      this.field = field;
      this.typeName = typeName;
    }

    public abstract void renderCell(@NotNull final TextBuilder cell, @NotNull final HeapSnapshot memPart, final int objectIndex);

    @NotNull
    public abstract Comparable<?> getSortValue(final HeapSnapshot memPart, final int objectIndex);

    public abstract FieldRef getFieldType();
  }

  static class InstanceFieldColumn extends ColumnDescriptor {
    protected InstanceFieldColumn(final ClassInfo parent, final int index, final String typeName) {
      super(parent, index, typeName);
    }

    @Override
    public void renderCell(@NotNull final TextBuilder text, @NotNull final HeapSnapshot memPart, final int objectIndex) {
      text.appendGap(Spacing.GAP_SMALL);
      text.append(getFieldType().getName(), TextStyles.EMPHASIS);
      text.appendGap(Spacing.GAP_SMALL);
      text.appendText("=");
      text.appendGap(Spacing.GAP_SMALL);
      createValue(memPart, objectIndex).describeTo(text);
    }

    @NotNull
    ValueFormatter createValue(final HeapSnapshot memPart, final int objectIndex) {
      // The formatter is built from the field at this index, its type and the raw primitive value
      // read from the object, and serves both rendering and sorting.
      return new ValueFormatter(objectIndex, 0L, field.getPrimitiveField(index), memPart.getTypeSignatures(), field.getPrimitiveFieldType(index),
                                memPart.readPrimitiveAt(objectIndex, index));
    }

    @Override
    @NotNull
    public Comparable<?> getSortValue(final HeapSnapshot memPart, final int objectIndex) {
      return createValue(memPart, objectIndex).asComparable();
    }

    @Override
    public FieldRef getFieldType() {
      return field.getPrimitiveField(index);
    }
  }

  static class ClassFieldColumn extends ColumnDescriptor {
    @NotNull
    private final Icons classInfo;

    protected ClassFieldColumn(final ClassInfo field, final int index, final String typeName, @NotNull final Icons classInfo) {
      super(field, index, typeName);
      this.classInfo = classInfo;
    }

    @Override
    public void renderCell(@NotNull final TextBuilder cell, @NotNull final HeapSnapshot memPart, final int objectIndex) {
      // The array is taken from reference slot 1 + index; getSortValue reads the same slot, so
      // display and sort refer to the same array.
      final int array = memPart.referenceAt(objectIndex, 1 + index);

      cell.appendGap(Spacing.GAP_SMALL);
      cell.append(field.getInstanceFieldName(index), TextStyles.EMPHASIS);
      cell.appendGap(Spacing.GAP_SMALL);
      cell.append(classInfo.referenceIcon);
      cell.appendGap(Spacing.GAP_SMALL);
      cell.append(classInfo.arrayIcon);
      cell.appendGap(Spacing.GAP_SMALL);
      cell.appendText(ArrayFormatter.describeArray(memPart, array));

      final String contents = ArrayFormatter.describeValues(memPart, array);
      // When describeValues returns null, the cell ends with the array description alone.
      if (contents != null) {
        cell.appendText(contents);
      }
    }

    @Override
    @NotNull
    public Comparable<?> getSortValue(final HeapSnapshot memPart, final int objectIndex) {
      final int array = memPart.referenceAt(objectIndex, 1 + index);
      // Rows are sorted by the array's description string, not by its contents.
      return ArrayFormatter.describeArray(memPart, array);
    }

    @Override
    public FieldRef getFieldType() {
      // This column reports the instance field as its type, while InstanceFieldColumn reports the
      // primitive field.
      return field.getInstanceField(index);
    }
  }
}
