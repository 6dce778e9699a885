/*
 * Groups the non-class objects of a scope that hold at least one reference to themselves by class
 * id, and builds one SelfReferenceGroup per class. Each group carries the class file, the object
 * ids and the total self-reference count. countSelfReferences does the per-object count, both for
 * filtering and for the sums.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

final class ReferrerCountFinder implements ResultProvider
{
  private final HeapInspection.InspectionResult[] groups;

  public ReferrerCountFinder( final HeapSnapshot heap, ObjectNode scope, @NotNull Icons icons )
  {
    final IntKeyedMap byClass = new IntKeyedMap( 1000, 1f );

    ProgressMonitor.NodeIterator ids = ProgressMonitor.getInstance().iterate( scope );
    while ( ids.hasNext() )
    {
      int id = ids.next();
      if ( !heap.isClassObject( id ) )
      {
        // countSelfReferences runs twice per kept object: once here as a filter, and again in visit to
        // build the sum.
        if ( countSelfReferences( heap, id ) > 0 )
        {
          // Only objects with a nonzero self count are added, so every list, and every group, is
          // non-empty.
          CollectionUtils.getOrCreateValueAt( byClass, heap.getClassId( id ), 2 ).add( id );
        }
      }
    }

    // Array sized from the map; visit fills each slot once, in the map's iteration order.
    this.groups = new HeapInspection.InspectionResult[ byClass.size() ];
    byClass.forEachEntry( new IntObjectProcedure()
    {
      int index = 0;

      public boolean visit( int classId, IntList o )
      {
        int[] ids = o.toArray();
        int count = 0;
        for ( int id : ids )
        {
          count += countSelfReferences( heap, id );
        }

        groups[ index++ ] = new SelfReferenceInspection.SelfReferenceGroup(
            heap.getClassInfo( classId ).getClassKey().getClassFile(), ids, count, icons );
        return true;
      }

      @Override
      public boolean execute( int key, Object value )
      {
        return visit( key, ( IntList ) value );
      }
    } );
  }

  /**
   * Counts reference slots from 1 onward that hold the object's own id; slot 0 is never checked.
   * The slot count is 1 plus the instance field count when frameMap has a nonzero entry for the
   * id, otherwise getRefCount. For example, 3 fields with two pointing back at the object give 2.
   */
  public static int countSelfReferences( HeapSnapshot heap, int id )
  {
    int refCount;
    if ( heap.frameMap.get( id ) != 0 )
    {
      refCount = 1 + heap.getClassInfoOf( id ).getInstanceFieldCount();
    } else
    {
      refCount = heap.getRefCount( id );
    }

    int count = 0;
    for ( int k = 1; k < refCount; k++ )
    {
      if ( heap.referenceAt( id, k ) == id )
        count++;
    }

    return count;
  }

  @Override
  public HeapInspection.InspectionResult[] getResults()
  {
    return groups;
  }
}
