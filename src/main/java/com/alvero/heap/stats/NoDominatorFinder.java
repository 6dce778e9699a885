/*
 * Finds reference chains from objects without a dominator to objects that have one, and groups
 * them into a tree of class-keyed ChainNodes. findNoDominatorChains walks outgoing references
 * breadth-first from every object in noDominatorObjects and records, for each newly reached
 * object, the object it was reached from. When a step reaches an object that has a dominator and
 * is not a start object, addChain follows the recorded predecessors back toward a start object and
 * merges that class path into the result. TOP_LIMIT caps distinct top-level nodes and DEPTH_LIMIT
 * caps chain length.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.util.Settings;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class NoDominatorFinder
{
  /**
   * Both limits can be overridden through Settings; the defaults are 30 top-level nodes and
   * 6 steps back.
   */
  static final int TOP_LIMIT = Settings.getInt("yk.no-dominator.top-limit", 30);
  static final int DEPTH_LIMIT = Settings.getInt("yk.no-dominator.depth-limit", 6);
  
  @NotNull
  public static ArrayList<ChainNode> findNoDominatorChains(@NotNull ObjectNode noDominatorObjects, @NotNull ObjectNode hasDominatorObjects, @NotNull HeapSnapshot snapshot)
  {
    // -1 marks the objects the search starts from
    int[] prevIdsMinusOffset = new int[snapshot.getObjectCount()];
    IntList currQueue = new IntList();
    IntList nextQueue = new IntList();
    BitMarkerIterator iterator = noDominatorObjects.iterator();
    while (iterator.advance()) {
      int id = iterator.getMyValue();
      currQueue.add(id);
      prevIdsMinusOffset[id] = -1;
    }
    ArrayList<ChainNode> chains = new ArrayList();
    for (;;)
    {
      nextQueue.clear();
      
      boolean finished = true;
      for (int i = currQueue.size() - 1; i >= 0; i--) {
        int id = currQueue.get(i);
        int count = snapshot.getRefCount(id);
        for (int j = 0; j < count; j++) {
          int newId = snapshot.referenceAt(id, j);
          if (newId != 0)
          {

            int prevRecord = prevIdsMinusOffset[newId];
            // The predecessor is set temporarily so addChain can walk back from this object, then
            // restored if the object had been reached earlier. The break skips the rest of the
            // current object's references.
            if (hasDominatorObjects.isSetSafe(newId) && !noDominatorObjects.isSetSafe(newId))
            {
              prevIdsMinusOffset[newId] = id;
              
              addChain(snapshot, newId, prevIdsMinusOffset, chains);
              if (prevRecord != 0) {
                prevIdsMinusOffset[newId] = prevRecord;
              }
              break;
            }
            // Each newly reached object joins the next level. If a whole level reaches nothing
            // new, finished stays true and the search ends.
            if (prevRecord == 0)
            {
              nextQueue.add(newId);
              finished = false;
              
              prevIdsMinusOffset[newId] = id; }
          }
        }
      }
      if (finished) {
        break;
      }
      // Swaps the two lists so the old one is cleared and reused for the next level.
      IntList tm = currQueue;
      currQueue = nextQueue;
      nextQueue = tm;
    }
    return chains;
  }
  
  private static void addChain(@NotNull HeapSnapshot snapshot, int id, @NotNull int[] prevIdsMinusOffset, @NotNull ArrayList<ChainNode> taskChains)
  {
    ArrayList<ChainNode> chain = taskChains;
    int currRecord = id;
    // Walks back at most DEPTH_LIMIT predecessors. The first node is the class of the direct
    // referrer, and children lie further toward the start object.
    for (int i = 0; i < DEPTH_LIMIT; i++) {
      int prevMinusOffset = prevIdsMinusOffset[currRecord];
      // A value of -1 means a start object was reached, which ends the chain.
      if (prevMinusOffset == -1) {
        break;
      }
      // A class-object referrer is keyed by that class itself with the root flag set; any other
      // referrer is keyed by its object's class.
      boolean isStatic = snapshot.isClassObject(prevMinusOffset);
      
      ChainNode fake = new ChainNode(snapshot.getClassInfo(isStatic ? prevMinusOffset : snapshot.getClassId(prevMinusOffset)).getClassKey(), isStatic);
      

      // indexOf uses ChainNode.equals, so chains that share a class path up to this depth merge
      // into the same nodes.
      int idx = chain.indexOf(fake);
      
      ChainNode node;
      if (idx != -1) {
        node = chain.get(idx);

      }
      else
      {
        // Once TOP_LIMIT top-level nodes exist, a chain needing a new top-level node is dropped
        // entirely. Chains under existing top-level nodes still extend.
        if ((i == 0) && (chain.size() >= TOP_LIMIT)) {
          break;
        }
        chain.add(fake);
        node = fake;
      }
      chain = node.children;
      currRecord = prevMinusOffset;
    }
  }
}
