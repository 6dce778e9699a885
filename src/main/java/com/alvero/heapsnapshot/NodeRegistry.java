/*
 * Gives node signatures ids from the subclass's allocateId. A signature is a parent type id, a
 * name and an edge-name list. register reuses the id of an equal signature through signatureIndex,
 * while registerMock takes a new id every time; both record the signature in signatureById.
 * populate then turns each recorded signature into a class info whose fields are its property
 * names, all sharing one Mock class key. registeredIds lists those ids so the caller can link
 * them.
 */
package com.alvero.heapsnapshot;

import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.obfuscator.ClassRef;
import com.alvero.obfuscator.FieldRef;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.NativeHeapSnapshot;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public abstract class NodeRegistry {
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final IdentityMap<NodeSignature> signatureIndex = new IdentityMap<>();
  @NotNull
  private final IntKeyedMap<NodeSignature> signatureById = new IntKeyedMap<>();

  public NodeRegistry(@NotNull SnapshotDatabase db) {
    myDb = db;
  }

  abstract int allocateId();

  int register(int type, @NotNull String name, @NotNull String[] properties) {
    // An empty name fails an assertion.
    if (name.isEmpty()) Assertions.assertFail();

    NodeSignature signature = new NodeSignature(type, name, properties);
    int existingId = signatureIndex.get(signature);
    // Only an id above zero counts as found, so equal signatures share the first id they were
    // given.
    if (existingId > 0) return existingId;
    int newId = allocateId();
    signatureIndex.put(signature, newId);
    signatureById.put(newId, signature);
    return newId;
  }

  int registerMock(int type, @NotNull String[] properties) {
    int newId = allocateId();
    // Mocks are never put in signatureIndex, so two mocks with identical properties still get
    // separate ids.
    String NAME = "Mock";
    signatureById.put(newId, new NodeSignature(type, NAME, properties));
    return newId;
  }

  void populate(@NotNull NativeHeapSnapshot heapSnapshot) {
    // A single class key serves every signature, so the name and group index 0 are shared until a
    // caller sets a key per class.
    ClassKey classKeyForMocks = new ClassKey(new ClassRef(myDb, "Mock"), 0, 0);

    signatureById.forEachEntry((id, signature) -> {
      String[] properties = signature.getProperties();
      FieldRef[] fieldRefs = new FieldRef[properties.length];
      for (int i = 0; i < fieldRefs.length; i++){
        fieldRefs[i] = new FieldRef(myDb, properties[i]);
      }
      // Field offsets are all zero, one per property.
      heapSnapshot.addClassInfo(false, id, signature.type, classKeyForMocks, 0, 1, 1, FieldRef.EMPTY, fieldRefs, new int[properties.length], FieldRef.EMPTY, ArrayUtils.EMPTY_ARRAY, ArrayUtils.EMPTY_INT_ARRAY, FieldRef.EMPTY, ArrayUtils.EMPTY_INT_ARRAY, ArrayUtils.EMPTY_ARRAY, ArrayUtils.EMPTY_INT_ARRAY, ArrayUtils.EMPTY_INT_ARRAY);
      return true;
    });
  }

  int[] registeredIds() {
    return signatureById.keys();
  }

  /**
   * Equal when type, name and property contents all match. The hash is cached with 0 meaning not
   * yet computed, so a computed 0 is stored as 1 to avoid recomputing it.
   */
  static class NodeSignature {
    final int type;
    @NotNull
    final String name;

    @NotNull String[] properties;

    private int hash;

    public NodeSignature(int type, @NotNull String name, @NotNull String[] properties) {
      this.type = type;
      this.name = name;
      this.properties = properties;
    }

    @NotNull
    public String[] getProperties() {
      final String[] result = properties;
      if (result == null) throw new IllegalStateException("Method must not return null");
      return result;
    }

    public int propertyCount() {
      return properties.length;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof NodeSignature)) return false;
      NodeSignature that = (NodeSignature) o;
      return this.type == that.type && this.name.equals(that.name) && Arrays.equals(this.properties, that.properties);
    }

    private int computeHash() {
      return 31 * Objects.hash(type, name) + Arrays.hashCode(properties);
    }

    @Override
    public int hashCode() {
      int hash = this.hash;
      if (hash == 0) {
        hash = computeHash();
        if (hash == 0) hash = 1;
        this.hash = hash;
      }
      return hash;
    }
  }
}
