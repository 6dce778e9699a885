/*
 * Checks this package's primitive-keyed maps, sets and lists against java.util equivalents or
 * results worked out by hand. The first test replays 20000 random puts and removes with seed 42 on
 * IntKeyedMap and IntLongMap, mirroring each step in a HashMap and comparing every return value,
 * then every key in the range. The other tests cover zero or null defaults for missing keys,
 * offsets assigned in iteration order, visits that stop early, list growth and truncation, and
 * NodeList ordering.
 */
package com.alvero.collections.primitive;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrimitiveCollectionsTest {
  @Test
  void intKeysSurviveGrowthAndRemoval() {
    // Keys from a small range collide and cluster, so removals shift probe chains; key 0 is included.
    final IntKeyedMap<String> map = new IntKeyedMap<>(2, 1.0f);
    final IntLongMap sums = new IntLongMap();
    final Map<Integer, String> expected = new HashMap<>();
    final Map<Integer, Long> expectedSums = new HashMap<>();
    final Random random = new Random(42);
    for (int i = 0; i < 20000; i++) {
      // Keys run from -1000 to 1999 inclusive, so negative keys are drawn too, and each key comes
      // up about seven times over the 20000 steps.
      final int key = random.nextInt(3000) - 1000;
      // About one step in three is a removal.
      if (random.nextInt(3) == 0) {
        // remove returns the previous value, or null, just as HashMap.remove does.
        assertEquals(expected.remove(key), map.remove(key));
        // IntLongMap.remove returns the old sum, or 0 for an absent key, hence getOrDefault. The
        // mirror entry is dropped separately on the next line.
        assertEquals(expectedSums.getOrDefault(key, 0L), sums.remove(key));
        expectedSums.remove(key);
      } else {
        assertEquals(expected.put(key, "v" + i), map.put(key, "v" + i));
        // add returns the new running sum, which is what merge with Long::sum returns: adding 3
        // and then 5 to a key gives 3 and then 8.
        assertEquals(expectedSums.merge(key, (long) i, Long::sum), sums.add(key, i));
      }
    }
    assertEquals(expected.size(), map.size());
    assertEquals(expectedSums.size(), sums.size());
    // Scans the whole range that keys are drawn from, so keys that were never inserted, or were
    // removed, must read as null, absent and 0.
    for (int key = -1000; key < 2000; key++) {
      assertEquals(expected.get(key), map.get(key));
      assertEquals(expected.containsKey(key), map.containsKey(key));
      assertEquals(expectedSums.getOrDefault(key, 0L), sums.get(key));
    }
    final Map<Integer, String> visited = new HashMap<>();
    // The visitor's boolean says whether to go on. put(...) == null stays true while no key is
    // seen twice, so a repeated key would stop the visit and the maps would differ.
    map.forEachEntry((key, value) -> visited.put(key, value) == null);
    assertEquals(expected, visited);

    map.clear();
    assertTrue(map.isEmpty());
    assertNull(map.get(0));
  }

  @Test
  void missingKeysReadAsZeroOrNull() {
    final IndexMap counts = new IndexMap();
    assertEquals(0, counts.get(7));
    // add returns the new total: 0+3 gives 3, then 3+2 gives 5.
    assertEquals(3, counts.add(7, 3));
    assertEquals(5, counts.add(7, 2));
    assertTrue(counts.containsKey(7));
    assertFalse(counts.containsKey(8));
    // finish shrinks the table once the entries are in; DualIndexMap reads through it afterwards.
    for (int key = 1; key <= 1000; key++) counts.put(key * 31, key);
    // Removes the first 900 multiples of 31, leaving 31*901 through 31*1000 plus key 7.
    for (int key = 1; key <= 900; key++) counts.remove(key * 31);
    counts.finish();
    for (int key = 901; key <= 1000; key++) assertEquals(key, counts.get(key * 31));
    // The 100 remaining multiples plus key 7 make 101.
    assertEquals(101, counts.size());

    final GroupedMap<String> byLong = new GroupedMap<>();
    // Every key has its low 32 bits zero and differs only above bit 32, yet all 5000 must still be
    // told apart.
    for (long key = 0; key < 5000; key++) byLong.put(key << 33, "g" + key);
    assertEquals(5000, byLong.size());
    assertEquals("g0", byLong.get(0));
    assertEquals("g4999", byLong.get(4999L << 33));
    // 1 is not a multiple of 2^33, so it is absent and reads as null.
    assertNull(byLong.get(1));

    final IdentityMap<String> ids = new IdentityMap<>();
    // 100 distinct names, each added 10 times with a count of 1.
    for (int i = 0; i < 1000; i++) ids.add("name" + (i % 100), 1);
    // Keys are matched by equals: a newly built string finds the counts of the earlier ones.
    assertEquals(10, ids.get(new String("name42")));
    assertEquals(0, ids.get("other"));
    assertEquals(100, ids.size());
  }

  @Test
  void offsetsFollowIterationOrder() {
    // RetainedGroups turns per-group counts into start offsets, in the order the map visits them.
    final Map<Integer, Integer> counts = Map.of(1, 3, 2, 2, 3, 4);
    final IndexMap groups = new IndexMap();
    // Counts are key 1 = 3, key 2 = 2 and key 3 = 4. Map.of has no fixed iteration order, so the
    // test records IndexMap's own order instead of assuming one.
    counts.forEach(groups::add);
    final List<Integer> order = new ArrayList<>();
    groups.forEach((key, value) -> order.add(key));
    // The operation returns the running total before adding each count, which turns counts into
    // start offsets. In the order 1, 2, 3 the offsets would be 0, 3 and 5.
    groups.assignOffsets(new IndexOperation() {
      int total;

      @Override
      public int execute(int count) {
        final int start = total;
        total += count;
        return start;
      }
    });
    int offset = 0;
    for (int key : order) {
      // Each key's value is now its start offset: the sum of the counts of the keys visited before
      // it.
      assertEquals(offset, groups.get(key));
      offset += counts.get(key);
    }
    assertEquals(3, order.size());
  }

  @Test
  void setVisitStopsWhenToldTo() {
    final IntSet set = new IntSet();
    // An empty set returns null rather than a sentinel int.
    assertNull(set.firstOrNull());
    for (int i = 0; i < 100; i++) assertTrue(set.add(i * 7));
    // 14 is 2*7 and already present, so add returns false.
    assertFalse(set.add(14));
    assertTrue(set.remove(14));
    assertFalse(set.contains(14));
    // 100 multiples of 7, minus the removed 14, leave 99.
    assertEquals(99, set.size());
    final int[] visits = {0};
    // The predicate returns false on its tenth call, which ends the visit, and forEachWhile then
    // returns false.
    assertFalse(set.forEachWhile(value -> ++visits[0] < 10));
    assertEquals(10, visits[0]);
    int iterated = 0;
    // The loop only counts; it calls next to advance through all 99 values.
    for (IntIterator it = set.iterator(); it.hasNext(); it.next()) iterated++;
    assertEquals(99, iterated);
  }

  @Test
  void listsGrowAndShrink() {
    final LongList counts = new LongList();
    // MemoryTab zeroes the first frameCount slots and hands the raw array to a collector.
    counts.fill(0, 100, 0L);
    assertEquals(100, counts.size());
    // The backing array may be larger than size.
    assertTrue(counts.elements().length >= 100);
    // HprofLoader sets sample slots from 1 up; the slots passed over read as 0, even after a clear.
    final LongList slots = new LongList();
    slots.add(5);
    slots.clear();
    // Setting index 3 extends the list to size 4 and fills slots 0 to 2 with 0. The clear before
    // it must leave no 5 in slot 0.
    slots.set(3, 7);
    assertArrayEquals(new long[]{0, 0, 0, 7}, slots.toArray());

    // A starting capacity of 1 makes the list grow several times while ten ints are added.
    final IntList list = new IntList(1);
    for (int i = 0; i < 10; i++) list.add(i);
    // Removes indices 0 to 2, the end being exclusive, and shifts 3 to 9 down.
    list.removeRange(0, 3);
    assertArrayEquals(new int[]{3, 4, 5, 6, 7, 8, 9}, list.toArray());
    list.setSize(2);
    // Shrinking to 2 and then growing to 4 must show the new slots as 0, not the earlier 5 and 6.
    list.setSize(4);
    assertArrayEquals(new int[]{3, 4, 0, 0}, list.toArray());

    final IntArray stack = new IntArray(1);
    // Setting index 500 grows the array far past its capacity of 1, and a read beyond its end
    // returns 0.
    stack.set(500, 9);
    assertEquals(9, stack.get(500));
    assertEquals(0, stack.get(10000));
  }

  @Test
  void nodeListKeepsOrderOnInsertAndRemove() {
    // Appends b and d, inserts a before b and c before the tail d, then removes d, so the list
    // reads a, b, c.
    final NodeList<Node> nodes = new NodeList<>();
    final Node b = new Node("b");
    nodes.append(b);
    nodes.append(new Node("d"));
    nodes.insertBefore(b, new Node("a"));
    nodes.insertBefore(nodes.tail(), new Node("c"));
    nodes.removeTail();
    final StringBuilder names = new StringBuilder();
    for (Node node : nodes) names.append(node.name);
    assertEquals("abc", names.toString());
    assertEquals("c", nodes.tail().name);
    assertEquals(3, nodes.size());
  }

  private static final class Node extends ListNode {
    final String name;

    Node(String name) {
      this.name = name;
    }
  }
}
