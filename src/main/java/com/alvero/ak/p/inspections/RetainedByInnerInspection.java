/*
 * Inspection that reports objects kept alive only through "this$" fields of other objects, grouped
 * by class. createResults first records the retained size of the whole object set in
 * totalRetained, then runs InnerBackRefFinder. The finder's InnerRefGroup results feed a table
 * with class, object count and retained size columns. The retained size column is the sort column
 * and also receives totalRetained as its total. The inspection is not offered for a PHD dump.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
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

import org.jetbrains.annotations.NotNull;

public final class RetainedByInnerInspection extends HeapInspection
{
  private static final String NAME = "Objects retained by inner class back references";
  private static final String INSPECTION_TITLE = "Objects retained by inner class back references inspection";

  /**
   * Retained size of the whole inspected set, written in createResults before the finder runs and
   * read by RetainedSizeRenderer.
   */
  private long totalRetained;

  public RetainedByInnerInspection( @NotNull SessionComponent session, @NotNull HeapSnapshot mem,
      @NotNull ObjectNode scope, @NotNull InspectionsPanel inspectionsPanel )
  {
    super( session, NAME, mem, scope, "retained-by-inner", inspectionsPanel );
  }

  protected InspectionResultsTable createResultsPanel()
  {
    return new RetainedResultsPanel( getMemPart() );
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
  protected ResultProvider createResults( ObjectNode objectSet )
  {
    // Computed before the finder is created, so the total is in place when the result rows are
    // rendered.
    totalRetained = objectSet.getMemPart().getSizeCalculator().sizeOfSet( objectSet );
    return new InnerBackRefFinder( getMemPart(), objectSet, icons );
  }

  @Override
  protected @NotNull String getDescription()
  {
    return "Find objects retained via synthetic back reference of its inner classes.\nProblem: such objects are potential memory leaks.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions()
  {
    // Only the default option; this inspection has no thresholds of its own.
    return new Inspection.InspectionOption[]
        { new Inspection.DefaultOption() };
  }

  @Override
  protected ResultsListener createResultsView()
  {
    return createResultsPanel();
  }

  private final class RetainedResultsPanel extends InspectionResultsTable
  {
    public RetainedResultsPanel( @NotNull HeapSnapshot heap )
    {
      super( RetainedByInnerInspection.this.session, heap, new ReportName( INSPECTION_TITLE ), "Run inspection to see the results" );
    }

    @Override
    protected void addColumns( @NotNull ColumnModel<Item> model )
    {
      model.addColumn( new ColumnDefinition<>( "Class", new ItemComparator( heap ), new ItemNode( icons,
          heap ) ) );
      // The comparator returns 0 unless both rows are InnerRefGroup, so other item kinds tie with
      // everything in this column.
      model.addColumn( new ColumnDefinition<>( "Objects",
          ( p1, p2 ) -> p1 instanceof InnerRefGroup && p2 instanceof InnerRefGroup ?
              MathUtil.compare( ( ( InnerRefGroup ) p1 ).objectCount,
                  ( ( InnerRefGroup ) p2 ).objectCount ) : 0, new ColumnCalculator()
          {
            // Rows that are not InnerRefGroup leave the cell value unset.
            protected void calculate( final @NotNull Item row )
            {
              if ( row instanceof InnerRefGroup )
              {
                setValue( ( ( InnerRefGroup ) row ).objectCount );
              }
            }

            @Override
            protected void calculate( @NotNull Object value )
            {
              calculate( ( Item ) value );
            }
          }, null ) );
      // Added as the sort column; compareLong orders groups by the retained size computed in
      // InnerBackRefFinder.
      model.addColumnAsSort( new ColumnDefinition<>( "Retained Size",
          ( p1, p2 ) -> p1 instanceof InnerRefGroup && p2 instanceof InnerRefGroup ?
              MathUtil.compareLong( ( ( InnerRefGroup ) p1 ).getTotalSize(),
                  ( ( InnerRefGroup ) p2 ).getTotalSize() ) : 0, new RetainedSizeRenderer(),
          "Retained size of objects (in bytes)" ) );
    }

    private final class RetainedSizeRenderer extends ColumnCalculator
    {
      protected void calculate( final @NotNull Item row )
      {
        if ( row instanceof InnerRefGroup )
        {
          InnerRefGroup refGroup = ( InnerRefGroup ) row;
          setValue( refGroup.getTotalSize() );
          // Supplies the whole set's retained size alongside the group's own, e.g. a group of 2 MB
          // against a 10 MB total.
          setTotal( totalRetained );
        }
      }

      @Override
      protected void calculate( @NotNull Object value )
      {
        calculate( ( Item ) value );
      }
    }

  }

  /**
   * One result row per class: the description comes from the class ref and icons, the ids are the
   * group's elements, and the retained size is passed as its size.
   */
  static final class InnerRefGroup extends InspectionResult
  {
    private final int objectCount;

    public InnerRefGroup( ClassRef ref, int[] elements, long retainedSize, @NotNull Icons icons )
    {
      super( InnerRefGroup.buildDescription( ref, icons ), elements, retainedSize, ref );
      // Length of the id array, which the Objects column shows and sorts by.
      objectCount = elements.length;
    }

    @Override
    protected String describeRange( int sampleObjectId, int elementCount )
    {
      return ValueFormatter.formatWithNoun( elementCount, "object" );
    }
  }

}
