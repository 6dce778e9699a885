/*
 * Keeps an ordered list of key and supplier pairs. register appends a pair and keeps duplicates.
 * getSuppliers returns a new list of the suppliers whose key is the very same object, in
 * registration order. remove deletes every pair whose supplier equals the given one, whatever its
 * key.
 */
package com.alvero.ak.context;

import com.alvero.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class SupplierRegistry {
  @NotNull
  private final ArrayList<Pair<DataKey<?>, Supplier<?>>> suppliers = new ArrayList<Pair<DataKey<?>, Supplier<?>>>();

  public final int size() {
    return suppliers.size();
  }

  @SuppressWarnings("unchecked")
  public final <DataType> void register(@NotNull final DataKey<DataType> key, @NotNull final Supplier<DataType> supplier) {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (supplier == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    // A raw Pair is stored, so the key's type parameter is not checked again on lookup.
    suppliers.add(new Pair(key, supplier));
  }

  @SuppressWarnings("unchecked")
  public final <DataType> List<? extends Supplier<DataType>> getSuppliers(@NotNull final DataKey<DataType> key) {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }


    // Sized to the total count, which is an upper bound on the number of matches.
    final ArrayList result = new ArrayList<Supplier<DataType>>(suppliers.size());


    final int size = suppliers.size();
    for (int i = 0; i < size; i++) {
      final Pair p = suppliers.get(i);
      // keys are matched by identity
      if (p.getFirst() == key) {
        result.add((Supplier) p.getSecond());
      }
    }

    return result;
  }

  public void remove(@NotNull final Supplier<?> supplier) {
    if (supplier == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // Removes the supplier under all keys it was registered with, not just the first entry.
    suppliers.removeIf(p -> supplier.equals(p.getSecond()));
  }
}
