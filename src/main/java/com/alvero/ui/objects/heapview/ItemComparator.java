/*
 * Orders the mixed items of a heap tree. Each item is first mapped to an ItemKind. Items of
 * different kinds sort by the enum's declaration order, and items of the same kind use a rule
 * specific to that kind. The one exception is a NodeRef against a ValueFormatter: these are
 * interleaved by element position and then by name, so references and primitive values of one
 * object sort together. Two NodeRefs go through a long chain of tie-breakers that read the
 * snapshot and, if one was given, the filter.
 */
package com.alvero.ui.objects.heapview;

import com.alvero.ThreadLocalBuffers;
import com.alvero.ak.objects.ArrayFormatter;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.ak.objects.NamedItem;
import com.alvero.calltree.StringValue;
import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.StatsCategoryItem;
import com.alvero.obfuscator.FieldRef;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.StyledText;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comparator entry point for tree sorting. compare casts both arguments to Item, so each object
 * handed to it must be an Item.
 */
public final class ItemComparator implements Comparator {
  private final HeapSnapshot snapshot;
  @Nullable
  private final ReferenceFilter filter;

  public ItemComparator(@NotNull HeapSnapshot snapshot, @Nullable ReferenceFilter filter) {
    this.snapshot = snapshot;
    this.filter = filter;
  }

  public ItemComparator(@NotNull HeapSnapshot snapshot) {
    this(snapshot, null);
  }

  @NotNull
  private static ItemKind kindOf(Item item) {
    if (item instanceof NamedItem) {
      return ItemKind.HyperlinkNode;
    } else if (item instanceof StringValue) {
      return ItemKind.UniqueString;
    } else if (item instanceof ArrayValue) {
      return ItemKind.TreeElement;
    } else if (item instanceof StatsCategoryItem) {
      return ItemKind.AssociatedObjectElement;
    } else if (item instanceof NodeRef) {
      return ItemKind.PathElement;
    } else if (item instanceof ValueFormatter) {
      return ItemKind.PrimitiveFieldValue;
    } else {
      throw new UnexpectedTypeException(item);
    }
  }

  @NotNull
  private String describeElement(NodeRef nodeRef, boolean keepArrayValues) {
    int nodeIndex = nodeRef.getNodeId();
    int link = nodeRef.getEdgeIndex();
    if (link == 0) {
      return "<class>";
    } else if (snapshot.isArrayLike(nodeIndex)) {
      if (!keepArrayValues) return "";
      StringBuilder result = ThreadLocalBuffers.getThreadStringBuilder();
      ArrayFormatter.appendAtIndex(result, snapshot, nodeIndex, link);
      String res = result.toString();
      if (res != null) return res;
    } else if (snapshot.isClassObject(nodeIndex)) {
      String res = snapshot.getClassInfo(nodeIndex).getSlotName(link);
      if (res != null) return res;
    } else {
      String res = snapshot.getClassInfoOf(nodeIndex).getFieldOrLocalName(link - 1, nodeIndex);
      if (res != null) return res;
    }
    throw new IllegalStateException("Method must not return null");
  }

  private int compareStringValues(int obj1, int obj2) {
    // An object without a string value counts as "". Two such objects tie, and either sorts before
    // any non-empty string.
    String s1 = snapshot.hasStringValue(obj1) ? snapshot.readString(obj1, false) : "";
    if (s1 == null) Assertions.fail();
    String s2 = snapshot.hasStringValue(obj2) ? snapshot.readString(obj2, false) : "";
    if (s2 == null) Assertions.fail();
    return s1.compareTo(s2);
  }

  private int compareAttributes(int obj1, int obj2) {
    // Returns 0, a tie, when either class has no attributes or the two sort keys have different
    // classes. Only keys of the same class decide the order, and each key is read for its own
    // object.
    BaseAttribute attr1 = snapshot.getClassInfoOf(obj1).getAttributes();
    if (attr1 == null) return 0;
    BaseAttribute attr2 = snapshot.getClassInfoOf(obj2).getAttributes();
    if (attr2 == null) return 0;
    Comparable item1 = attr1.getSortKey(snapshot, obj1);
    Comparable item2 = attr2.getSortKey(snapshot, obj2);
    return item1.getClass().equals(item2.getClass()) ? item1.compareTo(item2) : 0;
  }

  private int compareClassOwners(int idx1, int idx2) {
    // Applies only when both nodes are class objects. Loader id 0 on both sides is a tie.
    // Otherwise the order comes from the normalized loader names, then from the sort keys of the
    // loaders' class objects.
    if (snapshot.isClassObject(idx1) && snapshot.isClassObject(idx2)) {
      int loaderIdx1 = snapshot.getClassLoaderId(idx1);
      int loaderIdx2 = snapshot.getClassLoaderId(idx2);
      if (loaderIdx1 == 0 && loaderIdx2 == 0) {
        return 0;
      }
      HeapClass info1 = snapshot.getClassLoader(loaderIdx1);
      HeapClass info2 = snapshot.getClassLoader(loaderIdx2);
      String loader1 = StringUtils.normalizeName(info1.getLoaderNameOrNull());
      String loader2 = StringUtils.normalizeName(info2.getLoaderNameOrNull());
      int result = loader1.compareTo(loader2);
      if (result != 0) return result;
      return info1.getClassObject().getSortKey(snapshot, loaderIdx1)
          .compareTo(info2.getClassObject().getSortKey(snapshot, loaderIdx2));
    }
    return 0;
  }

  @NotNull
  private String typeName(int nodeIndex) {
    if (snapshot.isArrayLike(nodeIndex)) {
      String res = ArrayFormatter.describeArray(snapshot, nodeIndex);
      if (res != null) return res;
    } else {
      String res = snapshot.getClassInfoOf(nodeIndex).getSignature();
      if (res != null) return res;
    }
    throw new IllegalStateException("Method must not return null");
  }

  public int compareItems(Item a, Item b) {
    ItemKind leftKind = kindOf(a);
    ItemKind rightKind = kindOf(b);
    // Mixed case. The NodeRef's position is compared with the ValueFormatter's index, so that
    // values and references of one object interleave.
    if ((leftKind == ItemKind.PathElement && rightKind == ItemKind.PrimitiveFieldValue)
        || (leftKind == ItemKind.PrimitiveFieldValue && rightKind == ItemKind.PathElement)) {
      NodeRef nodeRef;
      ValueFormatter value;
      int order;
      if (leftKind == ItemKind.PathElement) {
        nodeRef = (NodeRef) a;
        value = (ValueFormatter) b;
        // order keeps the result from a's side. Example: a is a value at index 2 and b is an array
        // ref on edge 5, giving position 4. compareLongs(4, 2) is positive, times -1 is negative,
        // so a sorts first.
        order = +1;
      } else {
        nodeRef = (NodeRef) b;
        value = (ValueFormatter) a;
        order = -1;
      }
      int nodeIndex = nodeRef.getNodeId();
      int position;
      if (snapshot.isArrayLike(nodeIndex)) {
        // Array edges are one-based, so subtracting 1 gives the zero-based element position. Every
        // non-array reference gets position 0.
        position = nodeRef.getEdgeIndex() - 1;
      } else {
        position = 0;
      }
      long index = value.index;
      if (position != index) {
        int result = MathUtil.compareLongs(position, index);
        return result * order;
      } else {
        // With keepArrayValues false an array ref names itself "", so at equal positions it sorts
        // before any non-empty field name.
        String primitiveName = describeElement(nodeRef, false);
        FieldRef fieldRef = value.field;
        if (fieldRef == null) Assertions.fail();
        return primitiveName.compareToIgnoreCase(fieldRef.getName()) * order;
      }
    } else if (leftKind == rightKind) {
      if (leftKind == ItemKind.UniqueString) {
        StringValue stringNode1 = (StringValue) a;
        StringValue stringNode2 = (StringValue) b;
        return stringNode1.getValue().compareToIgnoreCase(stringNode2.getValue());
      } else if (leftKind == ItemKind.TreeElement) {
        StyledText v1 = ((ArrayValue) a).getType();
        StyledText v2 = ((ArrayValue) b).getType();
        // Numeric keys, when both are set, sort the "Objects from" ranges by offset, so key 500
        // comes before key 1000 whatever the label text.
        Integer key1 = v1.getNumericKey();
        Integer key2 = v2.getNumericKey();
        if (key1 != null && key2 != null) {
          return key1.compareTo(key2);
        } else {
          return v1.getLabel().compareToIgnoreCase(v2.getLabel());
        }
      } else if (leftKind == ItemKind.PathElement) {
        NodeRef nodeRef1 = (NodeRef) a;
        NodeRef nodeRef2 = (NodeRef) b;
        int nodeIndex1 = nodeRef1.getNodeId();
        int nodeIndex2 = nodeRef2.getNodeId();
        int result;
        // Edge -1 marks a direct object entry, as made by ItemLists.addNodeRefs. Two such entries
        // order by type name.
        if (nodeRef1.getEdgeIndex() == -1 && nodeRef2.getEdgeIndex() == -1) {
          result = typeName(nodeIndex1).compareToIgnoreCase(typeName(nodeIndex2));
        } else if (snapshot.isArrayLike(nodeIndex1) && snapshot.isArrayLike(nodeIndex2)) {
          // Two array elements order by edge index alone and skip every later tie-breaker.
          return nodeRef1.getEdgeIndex() - nodeRef2.getEdgeIndex();
        } else {
          result = describeElement(nodeRef1, true).compareToIgnoreCase(describeElement(nodeRef2, true));
          if (result == 0) {
            result = typeName(nodeIndex1).compareToIgnoreCase(typeName(nodeIndex2));
          }
        }
        // Tie-breakers, in order: string value, class loader, filter, attributes, display id and
        // finally node index. The node index makes only the same node compare equal once the chain
        // reaches it.
        if (result != 0) return result;
        result = compareStringValues(nodeIndex1, nodeIndex2);
        if (result != 0) return result;
        result = compareClassOwners(nodeIndex1, nodeIndex2);
        if (result != 0) return result;
        if (filter != null) {
          result = filter.compare(snapshot, nodeIndex1, nodeIndex2);
          if (result != 0) return result;
        }
        result = compareAttributes(nodeIndex1, nodeIndex2);
        if (result != 0) return result;
        result = MathUtil.compare(snapshot.getDisplayId(nodeIndex1), snapshot.getDisplayId(nodeIndex2));
        if (result != 0) return result;
        return MathUtil.compare(nodeIndex1, nodeIndex2);
      } else if (leftKind == ItemKind.AssociatedObjectElement) {
        StatsCategoryItem o1 = (StatsCategoryItem) a;
        StatsCategoryItem o2 = (StatsCategoryItem) b;
        // Unlike most branches here, category descriptions compare case-sensitively.
        return o1.getDescription().compareTo(o2.getDescription());
      } else if (leftKind == ItemKind.PrimitiveFieldValue) {
        ValueFormatter value1 = (ValueFormatter) a;
        ValueFormatter value2 = (ValueFormatter) b;
        // Primitive values order by index first, then by field name ignoring case. Both fields
        // must be present.
        if (value1.index != value2.index) {
          return MathUtil.compareLongs(value1.index, value2.index);
        } else {
          FieldRef f1 = value1.field;
          FieldRef f2 = value2.field;
          if (f1 == null) Assertions.fail();
          if (f2 == null) Assertions.fail();
          return f1.getName().compareToIgnoreCase(f2.getName());
        }
      } else if (leftKind == ItemKind.HyperlinkNode) {
        NamedItem item1 = (NamedItem) a;
        NamedItem item2 = (NamedItem) b;
        // Named items order by priority only, so equal priorities tie.
        return MathUtil.compare(item1.priority, item2.priority);
      } else {
        throw new UnexpectedTypeException(leftKind);
      }
    } else {
      // Different kinds sort by enum ordinal: HyperlinkNode items come first and
      // PrimitiveFieldValue items last, apart from the mixed case above.
      return MathUtil.compare(leftKind.ordinal(), rightKind.ordinal());
    }
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareItems((Item) o1, (Item) o2);
  }

  /**
   * Declaration order is the display order between kinds, so reordering these constants changes
   * how the tree is sorted.
   */
  private enum ItemKind {
    HyperlinkNode,
    UniqueString,
    TreeElement,
    AssociatedObjectElement,
    PathElement,
    PrimitiveFieldValue
  }
}
