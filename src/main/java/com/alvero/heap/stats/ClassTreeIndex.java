/*
 * Builds a tree of packages from a set of class keys, then indexes each class by the chain of tree
 * nodes that runs from its own package node up to the root. buildTree records which packages hold
 * classes and links each of them to its parents. buildNode then walks down from the empty package
 * name and merges runs of class-less packages that have a single subpackage into one node. The
 * constructor maps each node to its parent and turns each class's node chain into an array, so
 * later lookups are plain map reads.
 */
package com.alvero.heap.stats;

import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ClassTreeIndex {
  private final MemPackage root;
  /**
   * For each class, its own package node comes first, followed by each ancestor up to and
   * including the root; filled once in the constructor.
   */
  final HashMap<ClassKey, MemPackage[]> nodesByClass;

  public ClassTreeIndex(@NotNull Collection<ClassKey> classes) {
    if (classes == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    root = buildTree(classes);
    HashMap<ClassKey, ArrayList<MemPackage>> class2Nodes = indexByClass(root);

    nodesByClass = new HashMap<>();
    for (Map.Entry<ClassKey, ArrayList<MemPackage>> entry : class2Nodes.entrySet()) {
      ArrayList<MemPackage> list = entry.getValue();
      // Each list is copied into an array once here, so getNodesOf can return a ready array on
      // every call.
      nodesByClass.put(entry.getKey(), list.toArray(MemPackage.EMPTY));
    }
  }

  @NotNull
  public MemPackage getRoot() {
    MemPackage result = root;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public MemPackage[] getNodesOf(@NotNull ClassKey classKey) {
    if (classKey == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Only classes passed to the constructor have an entry; any other key ends in the
    // IllegalStateException below rather than a null return.
    MemPackage[] nodes = nodesByClass.get(classKey);
    if (nodes == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return nodes;
  }

  @NotNull
  public ClassKey[] getClassesOf(@NotNull MemPackage node) {
    if (node == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ClassKey[] array = node.getClasses();
    if (array == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return array;
  }

  @NotNull
  public MemPackage[] getChildren(@NotNull MemPackage node) {
    if (node == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    MemPackage[] subPackages = node.getSubPackages();
    if (subPackages == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return subPackages;
  }

  private static MemPackage buildNode(
      @NotNull String pkg,
      @NotNull HashSet<String> reachable,
      @NotNull HashMap<String, ArrayList<String>> package2SubPackages,
      @NotNull HashMap<String, ArrayList<ClassKey>> package2Classes,
      @NotNull String parentPkg) {
    if (pkg == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (reachable == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (package2SubPackages == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (package2Classes == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    if (parentPkg == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }
    // Descend while the current package holds no classes and has exactly one subpackage, so a
    // chain a -> a.b -> a.b.c where only a.b.c holds classes becomes one node named a.b.c; a
    // package with classes, or with zero or several subpackages, stops the descent.
    String aggPkg = pkg;
    for (; ; ) {
      if (reachable.contains(aggPkg)) {
        break;
      }
      ArrayList<String> sub = package2SubPackages.get(aggPkg);
      if (sub == null || sub.size() != 1) {
        break;
      }
      aggPkg = sub.get(0);
    }

    ArrayList<String> sub = package2SubPackages.get(aggPkg);
    MemPackage[] children;
    if (sub != null) {
      // buildTree creates a subpackage list only right before adding an element to it, so an empty
      // list here breaks that invariant.
      if (sub.isEmpty()) {
        Assertions.fail();
      }
      children = new MemPackage[sub.size()];

      for (int i = 0; i < children.length; i++) {
        children[i] = buildNode(sub.get(i), reachable, package2SubPackages, package2Classes, aggPkg);
      }
    } else {
      children = MemPackage.EMPTY;
    }
    ArrayList<ClassKey> list = package2Classes.get(aggPkg);

    // The short name drops the parent name plus its dot: with parent com.alvero and package
    // com.alvero.heap.stats it is heap.stats; under the root, whose name is empty, the full name
    // is kept.
    return new MemPackage(
        aggPkg,
        parentPkg.isEmpty() ? aggPkg : aggPkg.substring(parentPkg.length() + 1),
        children,
        list == null ? ClassKey.EMPTY_ARRAY : list.toArray(ClassKey.EMPTY_ARRAY));
  }

  public static MemPackage buildTree(@NotNull Collection<ClassKey> classes) {
    if (classes == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    HashSet<String> reachable = new HashSet<>();
    HashMap<String, ArrayList<String>> package2SubPackages = new HashMap<>();
    HashMap<String, ArrayList<ClassKey>> package2Classes = new HashMap<>();

    // Every class is added to its package's list, but the parent-linking walk below runs only for
    // the first class seen in each package.
    for (ClassKey classKey : classes) {
      String pkg = classKey.getClassFile().getPackageName();
      ArrayList<ClassKey> list = package2Classes.computeIfAbsent(pkg, s -> new ArrayList<>());
      list.add(classKey);
      if (reachable.contains(pkg)) {
        continue;
      }
      reachable.add(pkg);
      String aggPkg = pkg;
      // Climb toward the root and register each package as a subpackage of its parent; stop when
      // there is no parent or when the link already exists, because an earlier class has already
      // linked everything above it.
      for (; ; ) {
        String parent = ClassNames.getParentPackage(aggPkg);
        if (parent == null) {
          break;
        }

        ArrayList<String> aList = package2SubPackages.get(parent);
        if (aList == null) {
          aList = new ArrayList<>();
          package2SubPackages.put(parent, aList);
        } else if (aList.contains(aggPkg)) {
          break;
        }
        aList.add(aggPkg);
        aggPkg = parent;
      }
    }
    // Start from the empty package name with an empty parent, so top-level nodes keep their full
    // names.
    return buildNode("", reachable, package2SubPackages, package2Classes, "");
  }

  private static HashMap<ClassKey, ArrayList<MemPackage>> indexByClass(@NotNull MemPackage root) {
    if (root == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    HashMap<ClassKey, ArrayList<MemPackage>> class2Nodes = new HashMap<>();
    HashMap<MemPackage, MemPackage> node2Parents = new HashMap<>();
    // collectParents records only children, so the root is added with a null parent; this way it
    // is visited and ends each upward walk.
    collectParents(node2Parents, root);
    node2Parents.put(root, null);
    for (MemPackage node : node2Parents.keySet()) {
      for (ClassKey classKey : node.getClasses()) {
        // Each class belongs to exactly one package node, so meeting a class twice means the tree
        // is inconsistent.
        if (class2Nodes.containsKey(classKey)) {
          Assertions.fail();
        }
        ArrayList<MemPackage> list = new ArrayList<>();
        class2Nodes.put(classKey, list);

        // Walk parent links from the class's node to the root, so the list starts with the most
        // specific node.
        MemPackage acc = node;
        while (acc != null) {
          list.add(acc);
          acc = node2Parents.get(acc);
        }
      }
    }

    return class2Nodes;
  }

  private static void collectParents(@NotNull HashMap<MemPackage, MemPackage> node2Parents, @NotNull MemPackage node) {
    if (node2Parents == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (node == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Depth-first recursion records each child with its parent; the recursion depth equals the
    // tree depth.
    for (MemPackage child : node.getSubPackages()) {
      node2Parents.put(child, node);
      collectParents(node2Parents, child);
    }
  }
}
