/*
 * Inspection that lists instance fields, per class, holding null in a large share of instances,
 * with the wasted bytes for each. countObjects runs a PendingResourceScanner over the chosen
 * object set using the percent, instance count and exclude options, and keeps it in result. The
 * panel's table model turns each of its leaks into an ObjectInfo row whose payload is the
 * LeakedResource, which the comparators and renderers unwrap. The panel also publishes the
 * selected class name, selected field and last scope to the context. It is not offered for a PHD
 * dump.
 */
package com.alvero.ak.p.inspections;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.FieldRef;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoComparator;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.diff.view.ClassIdComparator;
import com.alvero.ak.diff.view.CountValueColumn;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.MathUtil;

import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NullFieldsInspection extends AbstractHeapInspection
{

  private static final String NAME = "Null fields";
  private static final String INSPECTION_TITLE = "Null fields inspection";

  /**
   * Built by createComponent; countObjects and getTableView dereference it, so the component must
   * exist before a run.
   */
  private NullFieldsPanel panel;
  /**
   * Scan of the latest run; null before the first run and while a new scan is in progress, and
   * buildRows then yields no rows.
   */
  private PendingResourceScanner result;
  private Inspection.NumberOption percentParam;
  private Inspection.NumberOption instanceCountParam;
  /**
   * Object set of the latest countObjects call, handed out as the context's object value; null
   * until a run starts.
   */
  private @Nullable ObjectNode scope;
  /**
   * Assigned by the ResultsTableModel constructor, not here, so it is set only once the panel
   * exists; countObjects relies on that.
   */
  private CountValueColumn instanceCount;
  private Inspection.DefaultOption excludeFilter;

  public NullFieldsInspection( @NotNull SessionComponent session, @NotNull HeapSnapshot heap,
      @NotNull ObjectNode scope, @NotNull InspectionsPanel inspectionsPanel )
  {
    super( session, NAME, heap, scope, "null-fields", inspectionsPanel );
  }

  @Override
  protected @NotNull String getUnavailableMessage()
  {
    if ( myDb.isPhd() )
    {
      return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    }

    return super.getUnavailableMessage();
  }

  @Override
  protected @NotNull JComponent createComponent()
  {
    panel = new NullFieldsPanel( getMemPart() );
    return panel;
  }

  protected @NotNull TreeScrollPane getTableView()
  {
    return panel.tableView;
  }

  @Override
  protected @NotNull String getDescription()
  {
    return "Find instance fields with high percentage of 'null' values.\nProblem: possible memory waste.\n" +
        "Possible solutions: if some of the fields are not used, get rid of them; also, rarely assigned fields " +
        "can be moved to subclasses in the class hierarchy.";
  }

  @Override
  protected int countObjects( @NotNull ObjectNode objectSet )
  {
    // Clearing result first makes any row rebuild during the scan return no rows, and
    // invokeAndWait blocks until the table is emptied on the event thread.
    result = null;

    SwingUtils.invokeAndWait( panel.table::clearModel );
    scope = objectSet;
    instanceCount.setDelay( heapScope.getCount() );
    // The scan runs on the calling thread with the option values read at this moment, so changing
    // an option affects only the next run.
    result = new PendingResourceScanner( getMemPart(), objectSet, percentParam.getValue(),
        instanceCountParam.getValue(), excludeFilter.isSelected() );
    // A second clear is queued on the event thread without waiting, after result already holds the
    // new scan.
    EventQueue.invokeLater( panel.table::clearModel );

    // The returned count is the number of reported field rows, not of objects.
    return result.getLeaks().length;
  }

  @Override
  protected Inspection.InspectionOption[] createOptions()
  {
    // Defaults are 50 percent and 10 instances; PercentParam accepts 0 to 100 and
    // InstanceCountParam 2 or more.
    percentParam = new PercentParam( this,
        "Show fields with 'null' in at least ", 50, "% of instances", "nulls-percent" );
    instanceCountParam = new InstanceCountParam( this,
        "Show classes with at least ", 10, " instances", "min-instances" );
    excludeFilter = new Inspection.DefaultOption();

    return new Inspection.InspectionOption[]
        { percentParam, instanceCountParam, excludeFilter };
  }

  /**
   * Every row from buildRows carries a LeakedResource payload; any other payload would fail this
   * cast with a ClassCastException.
   */
  private @NotNull PendingResourceScanner.LeakedResource rowOf( @NotNull ObjectInfo object )
  {
    return ( PendingResourceScanner.LeakedResource ) object.payload;
  }

  @Override
  protected @NotNull LabeledScrollPane getResultsPane()
  {
    return getTableView();
  }

  public final class NullFieldsPanel extends JPanel implements ComponentSource<ObjectInfo>
  {
    private final @NotNull HeapSnapshot heap;
    private final @NotNull TreeTable<ObjectInfo> table;
    private final @NotNull TreeScrollPane tableView;

    public NullFieldsPanel( @NotNull HeapSnapshot heap )
    {
      super( new GridBagLayout() );
      this.heap = heap;

      // Auto sort is off, and column state is stored in the session settings under its own key.
      table = new TreeTableBuilder<ObjectInfo>()
          .withProvider( new ResultsTableModel() )
          .withSortModeName( INSPECTION_TITLE )
          .setAutoSort( false )
          .withSettings( session.getSettingsRegistry(), "null-field-inspection" )
          .build();

      tableView = new TreeScrollPane( table );
      add( tableView, new GridConstraints( 0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH ) );

      PopupMenus.setActionGroup( table, MenuBuilder.selectionMenu( session,
          ExpandNodeAction.ExpandMode.NO_EXPAND_FOR_A_LIST ) );
      // Context lookups are method references, so they read the current selection or scope each
      // time they are asked and give null when nothing is selected.
      ContextUtil.putValue( this, DataKeys.TextKey, this::getSelectedName );
      ContextUtil.putValue( this, DataKeys.LocationKey, this::getSelectedField );
      ContextUtil.putValue( this, DataKeys.ObjectKey, this::getScope );
    }

    @Override
    public @NotNull JComponent getComponent()
    {
      return this;
    }

    @Override
    public @NotNull TreeTable<ObjectInfo> getTreeTable()
    {
      return table;
    }

    private final class ResultsTableModel extends ObjectInfoList
    {
      /**
       * Besides defining the five columns, the constructor stores a new instance count column in
       * the outer instanceCount field.
       */
      public ResultsTableModel()
      {
        super( null );
        instanceCount = new CountValueColumn();

        addColumn( new ColumnDefinition<ObjectInfo>( "Class Name", new ClassNameComparator(),
            new ClassNameRenderer( heap ) ) );
        addColumn( new ColumnDefinition<ObjectInfo>( "Field", new FieldNameComparator(),
            new FieldNameRenderer(), "Field name" ) );
        addColumn( new ColumnDefinition<ObjectInfo>( "Instances", new ClassIdComparator(),
            instanceCount, "Number of class instances" ) );
        // Waste is added as the sorted column, so it is the column the table starts out sorted by.
        addSortedColumn( new ColumnDefinition<ObjectInfo>( "Waste", new WasteComparator(),
            new WasteRenderer(), "Memory waste because of the null fields (in bytes)" ) );
        addColumn( new ColumnDefinition<ObjectInfo>( "% of 'null'", new PercentComparator(),
            new PercentRenderer(), "The percent of the class instances with 'null' in this field" ) );
      }

      /**
       * Builds one row per leak, using its total as the count and getBytes(heap) as the size; with
       * no result it returns ObjectInfo.EMPTY.
       */
      protected @NotNull ObjectInfo[] buildRows()
      {
        if ( result == null )
        {
          return ObjectInfo.EMPTY;
        }

        PendingResourceScanner.LeakedResource[] leaks = result.getLeaks();

        List<ObjectInfo> rows = new ArrayList<ObjectInfo>();
        for ( PendingResourceScanner.LeakedResource leak : leaks )
        {
          // The trailing arguments are the same for every row: 0L, Integer.MIN_VALUE and
          // Long.MIN_VALUE.
          rows.add( new ObjectInfo( leak, leak.total, leak.getBytes( heap ), 0L, Integer.MIN_VALUE,
              Long.MIN_VALUE ) );
        }

        return ObjectInfo.toArray( rows );
      }

      @Override
      protected @NotNull Object[] getElements()
      {
        return buildRows();
      }
    }

    /**
     * Orders rows by class signature ignoring case, so signatures differing only in letter case
     * compare equal.
     */
    private final class ClassNameComparator extends ObjectInfoComparator
    {
      @Override
      public int compareObjects( ObjectInfo object1, ObjectInfo object2 )
      {
        PendingResourceScanner.LeakedResource r1 = ( PendingResourceScanner.LeakedResource ) object1.payload;
        PendingResourceScanner.LeakedResource r2 = ( PendingResourceScanner.LeakedResource ) object2.payload;

        return heap.getClassInfo( r1.classId ).getSignature().compareToIgnoreCase(
            heap.getClassInfo( r2.classId ).getSignature() );
      }

      @Override
      public int compare( Object o, Object o1 )
      {
        // The untyped compare casts both arguments to ObjectInfo and delegates, so any other
        // argument type throws.
        return compareObjects( ( ObjectInfo ) o, ( ObjectInfo ) o1 );
      }
    }

    private final class FieldNameComparator extends ObjectInfoComparator
    {
      @Override
      public int compareObjects( ObjectInfo object1, ObjectInfo object2 )
      {
        PendingResourceScanner.LeakedResource r1 = ( PendingResourceScanner.LeakedResource ) object1.payload;
        PendingResourceScanner.LeakedResource r2 = ( PendingResourceScanner.LeakedResource ) object2.payload;

        // Case-insensitive field name order; rows of different classes with the same field name
        // compare equal.
        return r1.field.getName().compareToIgnoreCase( r2.field.getName() );
      }

      @Override
      public int compare( Object o, Object o1 )
      {
        return compareObjects( ( ObjectInfo ) o, ( ObjectInfo ) o1 );
      }
    }

    private final class PercentComparator extends ObjectInfoComparator
    {
      @Override
      public int compareObjects( ObjectInfo object1, ObjectInfo object2 )
      {
        PendingResourceScanner.LeakedResource r1 = ( PendingResourceScanner.LeakedResource ) object1.payload;
        PendingResourceScanner.LeakedResource r2 = ( PendingResourceScanner.LeakedResource ) object2.payload;

        return MathUtil.compare( r1.getPercent(), r2.getPercent() );
      }

      @Override
      public int compare( Object o, Object o1 )
      {
        return compareObjects( ( ObjectInfo ) o, ( ObjectInfo ) o1 );
      }
    }

    private final class WasteComparator extends ObjectInfoComparator
    {
      @Override
      public int compareObjects( ObjectInfo object1, ObjectInfo object2 )
      {
        PendingResourceScanner.LeakedResource r1 = ( PendingResourceScanner.LeakedResource ) object1.payload;
        PendingResourceScanner.LeakedResource r2 = ( PendingResourceScanner.LeakedResource ) object2.payload;

        // Waste is recomputed from the heap for both rows on every comparison rather than read
        // from the row's stored size.
        return MathUtil.compare( r1.getBytes( heap ), r2.getBytes( heap ) );
      }

      @Override
      public int compare( Object o, Object o1 )
      {
        return compareObjects( ( ObjectInfo ) o, ( ObjectInfo ) o1 );
      }
    }

    private final class FieldNameRenderer extends CellRendererBase<ObjectInfo>
    {
      @Override
      protected final void render( final @NotNull CellContext<? extends ObjectInfo> context )
      {
        PendingResourceScanner.LeakedResource row = rowOf( context.value );
        // Shows only the field name; the class is shown in its own column.
        setText( row.field.getName() );
      }
    }

    private final class ClassNameRenderer extends CellRendererBase<ObjectInfo>
    {
      private final HeapSnapshot heap;

      public ClassNameRenderer( HeapSnapshot heap )
      {
        this.heap = heap;
      }

      @Override
      protected final void render( final @NotNull CellContext<? extends ObjectInfo> context )
      {
        PendingResourceScanner.LeakedResource row = rowOf( context.value );
        // Every class cell starts with the warning icon and a small gap before the class name.
        appendIcon( icons.warningIcon );
        appendGap( Spacing.GAP_SMALL );
        appendText( row.getClassName( heap ) );
      }
    }

    /**
     * Shows the row's percent with a % suffix; calculate is the entry point and casts the cell
     * value to ObjectInfo.
     */
    private final class PercentRenderer extends ColumnCalculator
    {
      protected void render( @NotNull ObjectInfo value )
      {
        setValue( rowOf( value ).getPercent() );
        setSuffix( "%" );
      }

      @Override
      protected void calculate( @NotNull Object value )
      {
        render( ( ObjectInfo ) value );
      }
    }

    private final class WasteRenderer extends ColumnCalculator
    {
      protected void render( @NotNull ObjectInfo value )
      {
        // The same byte value the Waste comparator sorts by, read again from the heap.
        setValue( rowOf( value ).getBytes( heap ) );
      }

      @Override
      protected void calculate( @NotNull Object value )
      {
        render( ( ObjectInfo ) value );
      }
    }

    /**
     * Null when no row is selected; the two getters below pass that null on.
     */
    private PendingResourceScanner.LeakedResource getSelectedRow()
    {
      ObjectInfo selectedObject = table.getSelectedObject();
      if ( selectedObject == null )
      {
        return null;
      }

      return rowOf( selectedObject );
    }

    private @Nullable String getSelectedName()
    {
      PendingResourceScanner.LeakedResource selectedRow = getSelectedRow();
      return selectedRow != null ? selectedRow.getClassName( heap ) : null;
    }

    private @Nullable FieldRef getSelectedField()
    {
      PendingResourceScanner.LeakedResource selectedRow = getSelectedRow();
      return selectedRow != null ? selectedRow.field : null;
    }

    /**
     * Backs the object context value; it reads the outer scope field, so it changes after each new
     * run.
     */
    private @Nullable ObjectNode getScope()
    {
      return scope;
    }
  }
}
