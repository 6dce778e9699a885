/*
 * An abstract object-list panel that groups heap objects by class, shown either as a flat list or
 * as a tree by package depending on the isTree flag. The constructor picks the settings key and
 * report name from that flag and checks it against the subclass's isSelectionExpanded answer. A
 * row index is resolved to a ClassKey through the snapshot. Description, note and child lookups
 * cast each RetainedNode to ClassTreeNode and branch on whether it is a MemPackage or a ClassKey.
 * Children are fetched from the heap view's class node, and only a ClassKey may be expanded.
 */
package com.alvero.ak.diff.view;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.ClassTreeNode;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.MemPackage;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathEntry;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;
import com.alvero.export.ReportName;
import com.alvero.ak.dominator.RetainedNode;
import com.alvero.ak.dominator.RetainedSizeCalculator;
import com.alvero.ak.table.ColumnModel;
import com.alvero.util.Assertions;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClassesView extends ObjectListPanel {
    public static final String CLASS_TITLE = "Class";

    public HeapClass classInfo;
    @Nullable public PathEntry classObject;

    public ClassesView(@NotNull SessionComponent component, @NotNull HeapSnapshot snapshot,
        @NotNull ObjectNode objects, boolean isTree) {
        super(component, CLASS_TITLE, snapshot, objects, isTree ? "class-tree" : "class-list",
            isTree ? new ReportName("Objects by class and package") :
            new ReportName("Objects by class"));
        // The flag given to the constructor must agree with isSelectionExpanded, because
        // getDetailItems chooses the help topic from isSelectionExpanded alone; a mismatch fails
        // here rather than showing the wrong topic.
        if (isTree != isSelectionExpanded()) {
            Assertions.unreachable();
        }
    }

    @Override
    public RetainedSizeCalculator<ClassTreeNode> createCalculator(ObjectNode objects) {
        // Retained sizes are computed by the memory part of the passed set for that same set.
        return objects.getMemPart().getRetainedSizeOf(objects);
    }

    @NotNull
    protected ClassKey getClassAt(int row) {
        // The row index goes to the snapshot's HeapClass first, and the key is taken from that
        // class.
        return snapshot.getClassInfoOf(row).getClassKey();
    }

    /**
     * The ref must be a MemPackage or a ClassKey. Any other ClassTreeNode fails the cast.
     */
    @NotNull
    public String describeInstancesOfClass(ClassTreeNode ref) {
        // Packages use their display name, while classes use the full class name;
        // describeInstancesByName differs only in using the simple name for classes.
        return ref instanceof MemPackage
               ? "Instances from '" + ((MemPackage) ref).getDisplayName() + "'"
               : "Instances of class '" + ((ClassKey) ref).getClassFile().getFullName() + "'";
    }

    @NotNull
    public String describeInstancesByName(ClassTreeNode ref) {
        return ref instanceof MemPackage
               ? "Instances from '" + ((MemPackage) ref).getDisplayName() + "'"
               : "Instances of '" + ((ClassKey) ref).getClassFile().getSimpleName() + "'";
    }

    @Override
    public @NotNull String getDescription(RetainedNode node) {
        return describeInstancesOfClass((ClassTreeNode) node);
    }

    @Override
    @NotNull
    public String getShortDescription(RetainedNode node) {
        return describeInstancesByName((ClassTreeNode) node);
    }

    @Override
    protected abstract boolean isSelectionExpanded();

    protected String getClassName(ClassTreeNode node) {
        // Packages get null here, so only class rows carry a note through getNote.
        return node instanceof ClassKey ? ((ClassKey) node).getClassFile().getFullName() : null;
    }

    @Override
    protected String getNote(RetainedNode node) {
        return getClassName((ClassTreeNode) node);
    }

    protected final ClassTreeNode[] getChildNodes(@NotNull ClassTreeNode ref) {
        // Only class keys have children; asking for the children of a package is treated as
        // impossible.
        if (!(ref instanceof ClassKey)) {
            Assertions.unreachable();
        }
        return heapView.getClassNode().getNodesOf((ClassKey) ref);
    }

    @Override
    protected RetainedNode[] getChildren(@NotNull RetainedNode node) {
        return getChildNodes((ClassTreeNode) node);
    }

    @Override
    protected @NotNull RetainedNode getObjectAt(int index) {
        return getClassAt(index);
    }

    /**
     * No columns are added beyond those the base panel provides.
     */
    @Override
    public void addColumns(@NotNull ColumnModel model) {
    }

    @Override
    protected List<? extends TopicEntry> getDetailItems() {
        // Tree mode and list mode point to different help topics with matching captions.
        if (isSelectionExpanded()) {
            return List.of(new TopicEntry(HelpTopics.CLASS_TREE,
                "Class tree: memory distribution among instances of different classes"));
        } else {
            return List.of(new TopicEntry(HelpTopics.CLASS_LIST,
                "Class list: memory distribution among instances of different classes"));
        }
    }
}
