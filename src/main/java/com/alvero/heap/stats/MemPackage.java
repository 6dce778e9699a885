/*
 * A node in the class tree that names a package and holds its subpackage and class-key arrays. It
 * always reports itself as excluded and shows the root package with the empty name as "<All>". It
 * sorts ahead of class keys, and among packages it sorts by name.
 */
package com.alvero.heap.stats;

import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public final class MemPackage extends ClassTreeNode {
    public static final MemPackage[] EMPTY = new MemPackage[0];

    private final @NotNull String name;
    private final @NotNull String displayName;
    private final @NotNull MemPackage[] subPackages;
    private final @NotNull ClassKey[] classes;

    /**
     * Null elements in either array are rejected through Assertions.checkNoNulls. The arrays
     * themselves are stored and later returned as they are, so the caller and this node share
     * them.
     */
    public MemPackage(@NotNull String name, @NotNull String displayName, @NotNull MemPackage[] subPackages, @NotNull ClassKey[] classes) {
        Assertions.checkNoNulls(subPackages);
        Assertions.checkNoNulls(classes);
        this.name = name;
        this.displayName = displayName;
        this.subPackages = subPackages;
        this.classes = classes;
    }

    @Override
    public boolean isExcluded() {
        return true;
    }

    public @NotNull String getDisplayName() {
        final String name = getName();
        return name.isEmpty() ?
                "<All>" :
                displayName;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull ClassKey[] getClasses() {
        return classes;
    }

    public MemPackage[] getSubPackages() {
        return subPackages;
    }

    public final int compareByName(@NotNull ClassTreeNode ett) {
        // Packages order before class keys; any other node type fails the cast. Names compare
        // case-insensitively.
        if(ett instanceof ClassKey) return -1;
        final MemPackage other = (MemPackage)ett;
        return getName().compareToIgnoreCase(other.getName());
    }

    @Override
    public String toString() {
        // Joins the identity hash and the name, e.g. MemPackage@1b6d3586{java.util}, so two
        // packages with the same name still print differently.
        return "MemPackage@" + Integer.toHexString(System.identityHashCode(this)) + "{" + name + "}";
    }


    @Override
    public int compareTo(@NotNull ClassTreeNode o) {
        return compareByName(o);
    }
}
