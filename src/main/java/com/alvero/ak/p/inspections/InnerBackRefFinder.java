/*
 * Finds objects in a scope that are kept alive only through fields whose names start with "this$",
 * and groups them by class. The constructor does all the work in four progress phases. It marks
 * scope objects with no referrers and keeps those also in the whole reachable set. It then unmarks
 * any that a reachable object points to through another reference slot. Finally it buckets the
 * survivors per class id and wraps each bucket in an InnerRefGroup with its retained size.
 * getResults only returns the array built here.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.SizeCalculator;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

final class InnerBackRefFinder implements ResultProvider
{
  /**
   * Filled once in the constructor, with one entry per class that still has candidates after the
   * scan.
   */
  private final HeapInspection.InspectionResult[] groups;

  public InnerBackRefFinder( final HeapSnapshot mem, ObjectNode scope, @NotNull Icons icons )
  {
    // A PHD dump skips all analysis and yields the EMPTY3 results.
    if ( mem.getDatabase().isPhd() )
    {
      this.groups = HeapInspection.InspectionResult.EMPTY3;
      return;
    }

    final IntKeyedMap groupsByClass = new IntKeyedMap();

    final ProgressMonitor monitor = ProgressMonitor.getInstance();

    // objects without referrers are candidates; those referenced by anything other than "this$" fields are dropped
    final ObjectNode candidates = mem.acquireMarker();
    monitor.setRange( 0, 9 );
    try
    {
      ProgressMonitor.NodeIterator ids = monitor.iterate( scope );
      while ( ids.hasNext() )
      {
        int id = ids.next();
        if ( mem.getReferrerCount( id ) == 0 )
        {
          candidates.mark( id );
        }
      }
    } finally
    {
      // Each phase closes its progress range in finally, so the monitor is finished even if a
      // phase throws.
      monitor.finish();
    }

    ObjectNode allReachable = mem.getReachableSetAll();
    // Candidates outside the reachable set are dropped, so they can never end up in a group.
    candidates.intersect( allReachable );

    monitor.setRange( 10, 79 );
    try
    {
      ProgressMonitor.NodeIterator ids = monitor.iterate( allReachable );
      while ( ids.hasNext() )
      {
        int id = ids.next();

        ClassInfo info = mem.getClassInfoOf( id );

        int refCount = mem.getRefCount( id );
        for ( int i = 0; i < refCount; i++ )
        {
          int referenced = mem.referenceAt( id, i );
          // A zero slot holds no reference and is skipped.
          if ( referenced == 0 ) continue;

          if ( candidates.isSet( referenced ) )
          {
            // Slot i maps to instance field i - 1, so a reference in slot 3 is checked against
            // field 2; slot 0 has no field and always counts as a non-synthetic reference.
            boolean isSynthetic = i >= 1 ? info.getInstanceFieldName( i - 1 ).startsWith( "this$" ) : false;
            if ( !isSynthetic )
            {
              // One ordinary reference is enough to disqualify a candidate, and once unmarked it
              // stays out for the rest of the scan.
              candidates.unmark( referenced );
            }
          }
        }
      }
    } finally
    {
      monitor.finish();
    }

    monitor.setRange( 80, 85 );
    try
    {
      final BitMarkerIterator iterator = candidates.iterator();
      while ( iterator.advance() )
      {
        int id = iterator.getMyValue();
        int classId = mem.getClassId( id );
        // The list for a class id is created when the first object of that class is seen.
        IntList objectsOfClass = CollectionUtils.getOrCreateValueAtDefault( groupsByClass, classId );
        objectsOfClass.add( id );
      }
    } finally
    {
      monitor.finish();
    }

    monitor.setRange( 86, 99 );
    try
    {
      // Sized from the map; the visitor below writes each slot once, advancing index per class.
      this.groups = new HeapInspection.InspectionResult[ groupsByClass.size() ];
      final SizeCalculator sizer = mem.getSizeCalculator();

      groupsByClass.forEachEntry( new IntObjectProcedure()
      {
        private int index = 0;

        public boolean visit( int classId, IntList o )
        {
          monitor.setProgress( index, groupsByClass.size() );
          int[] ids = o.toArray();
          // Each group carries the class file of its class, the ids, and their combined size from
          // the snapshot's size calculator.
          groups[ index++ ] =
              new RetainedByInnerInspection.InnerRefGroup(
                  mem.getClassInfo( classId ).getClassKey().getClassFile( ), ids, sizer.sizeOfIds( ids ), icons );
          return true;
        }

        @Override
        public boolean execute( int key, Object value )
        {
          // Adapts the untyped map entry to visit.
          return visit( key, ( IntList ) value );
        }
      } );
    } finally
    {
      monitor.finish();
    }
  }

  @Override
  public HeapInspection.InspectionResult[] getResults()
  {
    return groups;
  }
}
