/*
 * Maps each index 0..size-1 to a value through a compact per-index slot number, so each entry
 * costs a short or an int. For n keys, slots 1..n hold the keys themselves and slots n+1..2n are
 * private slots for the keys when they appear as indexes. Slot 0 means unset and reads -1.
 * Subclasses choose the slot storage, and secondary values live in a parallel array addressed by
 * the same slots.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IndexMap;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public abstract class DualIndexMap
{
  private final int size;
  @NotNull
  private final int[] values;
  @NotNull
  private final int[] secondaryValues;
  @NotNull
  private final IndexMap indexMap;
  
  private DualIndexMap(@NotNull int[] keys)
  {
    indexMap = new IndexMap();
    
    size = keys.length;
    values = new int[size * 2 + 1];
    // Storage arrays start at 0, so an index never written points at slot 0, and getValue returns
    // -1 for it.
    Arrays.fill(values, -1);
    secondaryValues = new int[values.length];
    Arrays.fill(secondaryValues, -1);
    
    for (int i = 0; i < size; i++) {
      int key = keys[i];
      if (key == 0) {
        Assertions.fail();
      }
      indexMap.put(key, i);
      // Example: keys {7, 9} give n=2 and values [-1, 7, 9, -1, -1].
      values[slotOf(i)] = key;
    }
    indexMap.finish();
  }
  
  private int slotOf(int index)
  {
    return index + 1;
  }
  
  private int secondarySlotOf(int index)
  {
    return size + index + 1;
  }
  
  @NotNull
  public static DualIndexMap create(int size, @NotNull int[] keys)
  {
    // The largest slot is 2n. For example, 32767 keys give slot 65534, which fits unsigned 16
    // bits; 32768 keys use IntStorage.
    if (ShortStorage.fitsShort(keys.length)) {
      return new DualIndexMap.ShortStorage(size, keys);
    }
    return new DualIndexMap.IntStorage(size, keys);
  }
  
  protected abstract int readValue(int paramInt);
  
  protected abstract void writeValue(int paramInt1, int paramInt2);
  
  public int getValue(int index)
  {
    int valueSlot = readValue(index);
    return values[valueSlot];
  }
  
  public int getSecondaryValue(int index)
  {
    int valueSlot = readValue(index);
    return secondaryValues[valueSlot];
  }
  
  public void setValue(int index, int id)
  {
    if (id <= 0) {
      throw new UnexpectedTypeException(id);
    }
    int idSlot;
    synchronized (indexMap) {
      int idIndex;
      // An index that is itself a key stores any positive id in its private slot n+i+1. Any other
      // index must take one of the keys as its value and just points at that key's slot. With keys
      // {7, 9}, setValue(3, 9) stores slot 2, and setValue(7, 42) sets values[3]=42 and stores
      // slot 3.
      if (indexMap.containsKey(index))
      {

        idIndex = indexMap.get(index);
        idSlot = secondarySlotOf(idIndex);
        values[idSlot] = id;
      }
      else
      {
        if (!indexMap.containsKey(id)) {
          Assertions.fail();
        }
        idIndex = indexMap.get(id);
        idSlot = slotOf(idIndex);
      }
    }
    writeValue(index, idSlot);
    // Reads back through the slot to confirm the write produced the requested id.
    if (getValue(index) != id) {
      Assertions.fail();
    }
  }
  
  public void setSecondaryValue(int index, int id)
  {
    if (index == 0) {
      Assertions.fail();
    }
    int idIndex;
    synchronized (indexMap) {
      if (!indexMap.containsKey(index)) {
        Assertions.fail();
      }
      idIndex = indexMap.get(index);
    }
    int idSlot = secondarySlotOf(idIndex);
    // This repoints the key index to its private slot, so its getValue afterwards reads what
    // setValue stored there, or -1.
    writeValue(index, idSlot);
    secondaryValues[idSlot] = id;
    // Writing the key's shared slot as well makes every non-key index whose value is this key see
    // the same secondary value. For example, after setValue(3, 9), setSecondaryValue(9, 5) makes
    // getSecondaryValue(3) return 5.
    secondaryValues[slotOf(idIndex)] = id;
    if (getSecondaryValue(index) != id) {
      Assertions.fail();
    }
  }
  
  static final class IntStorage extends DualIndexMap {
    @NotNull
    private final int[] data;
    
    private IntStorage(int size, @NotNull int[] keys) {
      super(keys);
      data = new int[size];
    }
    
    @Override
    public int readValue(int index)
    {
      return data[index];
    }
    
    @Override
    public void writeValue(int index, int id)
    {
      data[index] = id;
    }
  }
  
  static final class ShortStorage extends DualIndexMap {
    static final int MAX_VALUE = 65535;
    @NotNull
    private final short[] data;
    
    private ShortStorage(int size, @NotNull int[] keys) {
      super(keys);
      data = new short[size];
    }
    
    private static boolean fitsShort(int size) {
      return size * 2 < 65535;
    }
    
    @Override
    public int readValue(int index)
    {
      // The mask reads the short as unsigned, so slots up to 65535 round-trip.
      return data[index] & 0xFFFF;
    }
    
    @Override
    public void writeValue(int index, int id)
    {
      if (id > 65535) {
        Assertions.fail();
      }
      data[index] = ((short)id);
    }
  }
}
