/*
 * Defines the inspection that reports non-serializable objects reachable through serialized fields
 * of serializable instances, grouped by the serializable class they were found under.
 * createResults builds a ReferenceChainFinder over the chosen object set, and the results table
 * from createProvider shows one NonSerializableGroup per class with a name column and a count
 * column. createComponent places that table in a tabbed pane with serializables and allocations
 * detail tabs. For vanilla HPROF and Portable Heap Dump snapshots the inspection reports itself
 * unavailable, and the finder likewise returns no groups for them.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathFinder;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.StyledText;
import com.alvero.ak.detailtabs.AllocationsTab;
import com.alvero.ak.detailtabs.SerializablesTab;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.export.ReportName;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.MathUtil;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class NonSerializableInspection extends HeapInspection {
  private static final String NAME = "Non-serializable objects referenced from Serializable";
  private static final String INSPECTION_TITLE = "Non-serializable objects referenced from Serializable inspection";

  @SuppressWarnings("ConstantConditions")
  public NonSerializableInspection(@NotNull final SessionComponent component, @NotNull final HeapSnapshot snapshot,
                                   @NotNull final ObjectNode set,
                                   @NotNull final InspectionsPanel panel) {
    // Each argument passes through requireNotNull inside the super call, so a null fails with a
    // message naming its parameter position before the base constructor runs; statements cannot
    // precede super(), which is why the check is an expression.
    super(requireNotNull(component, "Parameter 1 must not be null"), NAME,
          requireNotNull(snapshot, "Parameter 2 must not be null"),
          requireNotNull(set, "Parameter 3 must not be null"), "serialization",
          requireNotNull(panel, "Parameter 4 must not be null"));
  }

  /**
   * Returns its argument unchanged so it can be used inline as a constructor argument; a null
   * throws IllegalArgumentException with the given message instead of failing later.
   */
  private static <T> T requireNotNull(final T value, final String message) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
    return value;
  }

  
  @Override
  @NotNull
  protected JComponent createComponent() {
    // resultsView is assigned before the pane is built so the field and the pane's table are the
    // same instance.
    resultsView = createProvider();
    // Both detail tabs are bound to the same snapshot as the table; the pane also receives the
    // session's settings registry.
    JComponent component = new TabbedDetailsPane(resultsView,
          Arrays.asList(new Tab[]{new SerializablesTab(session, getMemPart()), AllocationsTab.create(session, getMemPart())}),
                                                 session.getSettingsRegistry()
    ).getComponent();
    // Keeps the @NotNull contract: a pane without a component fails here instead of handing null
    // to the caller.
    if (component == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return component;
  }

  @Override
  protected ResultProvider createResults(final ObjectNode set) {
    // includeAll is false, so a walk starting from one class's instances does not continue into
    // serializable objects that are themselves roots of some group; those are walked under their
    // own class instead.
    return new ReferenceChainFinder(set, false, icons);
  }

  @Override
  @NotNull
  protected String getDescription() {
    return "Find non-serializable objects accessible from serializable objects.\n" +
           "Problem: such objects cause java.io.NotSerializableException on attempt to serialize them.\n" +
           "Possible solution: make sure serializable objects do not refer to non-serializable objects,\n" +
           "or use 'transient' modifier for fields not intended for serialization.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    // The inspection has no configurable options.
    return new Inspection.InspectionOption[0];
  }

  protected InspectionResultsTable createProvider() {
    return new NonSerializableResults(getMemPart());
  }

  @Override
  @NotNull
  protected String getUnavailableMessage() {
    // Both snapshot formats are rejected before the base check, matching the finder, which yields
    // no groups for the same two formats.
    if (myDb.isHprofVanilla()) {
      return "This inspection is not available for HPROF snapshots. Find detail in the Help.";
    } else if (myDb.isPhd()) {
      return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    }
    final String message = super.getUnavailableMessage();
    if (message == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return message;
  }

  @Override
  protected ResultsListener createResultsView() {
    return createProvider();
  }

  private final class NonSerializableResults extends InspectionResultsTable {
    public NonSerializableResults(@NotNull final HeapSnapshot heap) {
      super(NonSerializableInspection.this.session, requireNotNull(heap, "Parameter 1 must not be null"),
            new ReportName(INSPECTION_TITLE),
            "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull final ColumnModel<Item> model) {
      if (model == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      model.addColumnAsSort(new ColumnDefinition<Item>("Name", new ItemComparator(heap),
                                                       new ItemNode(NonSerializableInspection.this.icons, heap,
                                                                               new SerializablesTab.SerializableRenderer())));
      // Orders rows by their group count; any pair that is not two NonSerializableGroup rows
      // compares as equal.
      model.addColumn(new ColumnDefinition<Item>("Non-Serializable Objects", new Comparator<Item>() {
        @Override
        public int compare(final Item item1, final Item item2) {
          if (item1 instanceof NonSerializableGroup && item2 instanceof NonSerializableGroup) {
            return MathUtil.compare(((NonSerializableGroup)item1).getCount(), ((NonSerializableGroup)item2).getCount());
          }
          return 0;
        }
      }, new ColumnCalculator() {
        protected void computeCount(@NotNull final Item item) {
          if (item == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          // Only group rows get a value; for any other Item the calculator's value is left as it
          // was.
          if (item instanceof NonSerializableGroup) {
            final NonSerializableGroup group = (NonSerializableGroup)item;
            setValue(group.getCount());
          }
        }

        @Override
        protected void calculate(@NotNull final Object o) {
          if (o == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          // The cast expects every row object to be an Item; anything else throws
          // ClassCastException.
          computeCount((Item)o);
        }
      }, "Count of non-serializable objects"));
    }
  }

  /**
   * One result row per serializable class: the object ids are the non-serializable objects found
   * from that class's instances, and classId and filter record which class and which edge filter
   * produced them.
   */
  public static final class NonSerializableGroup extends InspectionResult {
    public final int classId;
    public final PathFinder.PathFilter filter;

    public NonSerializableGroup(final ClassRef cls, final int[] objectIds, final int classId,
                                @NotNull final PathFinder.PathFilter filter,
                                @NotNull final Icons icons) {
      // The title is computed inside the super call, so checkedName has already rejected a null
      // icons before createTitle's own check runs; a null cls throws a NullPointerException when
      // its full name is read.
      super(createTitle(checkedName(cls, filter, icons), icons), objectIds, 0L, cls);
      this.classId = classId;
      this.filter = filter;
    }

    // validates the arguments in parameter order before the class name is read
    private static String checkedName(final ClassRef cls, final PathFinder.PathFilter filter, final Icons icons) {
      requireNotNull(filter, "Parameter 4 must not be null");
      requireNotNull(icons, "Parameter 5 must not be null");
      return cls.getFullName();
    }

    @Override
    protected String describeRange(final int start, final int count) {
      // The start offset is ignored; only the count is formatted, with the noun object.
      return ValueFormatter.formatWithNoun(count, "object");
    }

    private static StyledText createTitle(final String name, @NotNull final Icons icons) {
      if (icons == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      // The title reads the fixed phrase, a small gap, then the class header that appendHeader
      // builds from the class name and icons.
      final StyledText s = new StyledText();
      s.appendText("Non-serializable objects inside instances of");
      s.appendGap(Spacing.GAP_SMALL);
      appendHeader(s, name, icons);
      return s;
    }
  }
}
