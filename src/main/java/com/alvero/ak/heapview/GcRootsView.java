/*
 * Groups the snapshot's GC roots into nested object arrays and shows them through an
 * OutgoingRefsView. Roots without a thread are bucketed by root type, and each bucket is labelled
 * with the type name and its object count. Roots tied to a thread are bucketed by thread and then
 * by a frame key, with each frame labelled by its method. All thread groups go under a single
 * "Roots by thread" entry, which is added only if some thread produced frame groups. getComponent
 * registers the view's component with usage statistics under this class before returning it.
 */
package com.alvero.ak.heapview;

import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.StyledText;
import com.alvero.ui.TextStyles;
import com.alvero.ui.ThreadLabels;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.ak.objects.ObjectArrayValue;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectIndex;
import com.alvero.heap.stats.ReferrerKey;
import com.alvero.heap.stats.RootType;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.KeyIterator;
import com.alvero.component.SessionComponent;
import com.alvero.statistics.UsageStatistics;
import com.alvero.util.CollectionUtils;
import com.alvero.util.Logger2.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GcRootsView {
  private final @NotNull OutgoingRefsView tree;

  public GcRootsView(@NotNull SessionComponent session, @NotNull HeapSnapshot snapshot) {
    if (session == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (snapshot == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final ArrayList<ArrayValue> list = new ArrayList<>();
    final HashMap<RootType,ArrayList<ObjectIndex>> rootByType = new HashMap<>();
    final HashMap<ProfiledThread,IntKeyedMap<ArrayList<ObjectIndex>>> rootByThread = new HashMap<>();
    // A root's fieldRef holds its thread. When it is null the root is bucketed by type; otherwise
    // it joins that thread's map, keyed by the root's depth value, which later code treats as a
    // frame id.
    for (ReferrerKey root : snapshot.getRoots()) {
      if (root.fieldRef == null) {
        CollectionUtils.getOrCreateListForKey(rootByType, root.rootType).add(new ObjectIndex(root.nodeId));
      }
      else {
        final IntKeyedMap<ArrayList<ObjectIndex>> frameRoots = rootByThread
            .computeIfAbsent(root.fieldRef, thread -> new IntKeyedMap<>());
        CollectionUtils.getOrCreateList(frameRoots, root.depth).add(new ObjectIndex(root.nodeId));
      }
    }
    for (Map.Entry<RootType, ArrayList<ObjectIndex>> entry : rootByType.entrySet()) {
      final RootType key = entry.getKey();
      final ArrayList<ObjectIndex> instances = entry.getValue();
      final StyledText heading = new StyledText();
      heading.appendText(key.getName());
      // Each heading is the root type's name followed by a secondary-styled bracket holding the
      // object count, with the noun formatted by ValueFormatter.
      heading.append(" [" + ValueFormatter.formatWithNoun(instances.size(), "object") + "]", TextStyles.SECONDARY);
      list.add(new ObjectArrayValue(null, toObjectArray(instances), heading));
    }
    final SnapshotDatabase db = snapshot.getDatabase();
    final int frameCount = db.getFrameCount();
    final ArrayList<ObjectArrayValue> list2 = new ArrayList<>();
    final Icons icons = session.getIcons();
    for (Map.Entry<ProfiledThread,IntKeyedMap<ArrayList<ObjectIndex>>> threadRoots 
          : rootByThread.entrySet())
    {
      final ArrayList<ObjectArrayValue> list4 = new ArrayList<>();
      for (KeyIterator iterator = threadRoots.getValue().iterator(); iterator.hasNext();) {
        iterator.advance();
        final int nodeId = iterator.getKey();
        final ArrayList<ObjectIndex> roots = (ArrayList<ObjectIndex>)iterator.getValue();
        MethodInfo method = null;
        // Keys at or beyond the database's frame count get no method lookup. They are logged, yet
        // still shown, labelled "<No method>".
        if (nodeId < frameCount) {
          method = db.getMethodOrNull(nodeId);
        } else {
          Log.warn("GC root with unknown frame " + nodeId + "; frame count " + frameCount);
        }
        list4.add(new ObjectArrayValue(method, toObjectArray(roots),
                describeGcRootFrame(method,db.countFrameDepth(nodeId))));
      }
      if (!list4.isEmpty()) {
        final StyledText label = new StyledText();
        ThreadLabels.describe(threadRoots.getKey(), label, icons);
        list2.add(new ObjectArrayValue(null, list4.toArray(new ObjectArrayValue[0]), label));
      }
    }
    if (!list2.isEmpty()) {
      final StyledText label2 = new StyledText().appendText("Roots by thread");
      list.add(new ObjectArrayValue(null, list2.toArray(new ObjectArrayValue[0]), label2));
    }
    tree = new OutgoingRefsView(session, snapshot, list.toArray(new ArrayValue[0]),
        new ReportName("GC roots"), "",
        new TopicEntry(HelpTopics.GC_ROOTS, "GC roots and their types"));
  }

  public JComponent getComponent() {
    return UsageStatistics.registerComponentClass(tree.getComponent(), getClass());
  }

  /**
   * Each index becomes a NodeRef with edge index -1, meaning the object itself rather than one of
   * its outgoing references.
   */
  private static @NotNull NodeRef[] toObjectArray(ArrayList<ObjectIndex> instances) {
    final NodeRef[] objectArray = new NodeRef[instances.size()];
    for (int i = 0; i < instances.size(); ++i) {
      final ObjectIndex instance = instances.get(i);
      objectArray[i] = new NodeRef(instance.getIndex(), -1);
    }
    return objectArray;
  }

  /**
   * A frame label holds the negated depth, then the source name and a dot if one exists, then the
   * highlighted simple class name and method name, then the method descriptor. For example, a
   * depth of 2 gives a label starting with "-2".
   */
  private static @NotNull StyledText describeGcRootFrame(@Nullable MethodInfo method, int depth) {
    StyledText label = new StyledText();
    if (method != null) {
      label.appendText(String.valueOf(-depth));
      final ClassRef classFile = method.getClassRef();
      final String sourceName = classFile.getSourceName();
      if (!sourceName.isEmpty()) {
        label.appendText(sourceName).appendText(".");
      }
      label.append(classFile.getSimpleName(), TextStyles.HIGHLIGHT);
      label.appendText(".").append(method.getName(), TextStyles.HIGHLIGHT);
      label.appendText(method.getSignatureRef().getDescriptor());
    } else {
      label.appendText("<No method>");
    }
    return label;
  }
}
