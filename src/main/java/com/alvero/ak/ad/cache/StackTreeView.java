/*
 * Builds a tree table of stack traces read from a snapshot database. Callers add top-level labeled
 * nodes for threads, CPU samples and events, or bare frames, to one shared TreeNodeModel. Frame
 * children come from createFrameNodes, which walks a stack from its top frame and folds runs of
 * the same method into one node. Nodes read the view's icon colors and matchers when they render,
 * so a matcher set later shows up on the next paint. createComponent wraps the table in a scroll
 * pane, and the context keys expose the selected frame as a CallFrame.
 */
package com.alvero.ak.ad.cache;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.component.SessionComponent;
import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.OutOfMemoryCheck;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReferrerKey;
import com.alvero.i.b.column.ThreadInfoValue;
import com.alvero.ui.ActionButton;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.FrameNavigator;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Icons;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.TreeTableUtil;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.alarms.ColorDotIcon;
import com.alvero.ak.alarms.ColorPolicy;
import com.alvero.ak.alarms.IconColors;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.export.ReportName;
import com.alvero.ak.table.FilterOptions;
import com.alvero.ak.table.NarrowDownMode;
import com.alvero.ak.table.ScopeMode;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.telemetry.RangePainter;
import com.alvero.ak.telemetry.ThreadState;
import com.alvero.ak.telemetry.TimeUnit2;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StackTreeView {

  /**
   * Read from the "yk.thread.count.limit" setting. Its default of Integer.MAX_VALUE leaves the
   * count unbounded in practice.
   */
  private final int threadCountLimit;

  @NotNull private final Icons colors;
  /**
   * Counts the isThreadLimitReached calls that returned false. limitWarningShown makes sure the
   * limit message is added only once.
   */
  private int threadsShown;
  private boolean limitWarningShown;
  @NotNull private final SessionComponent session;
  @NotNull private final SnapshotDatabase myDb;
  private final boolean filterNative;
  /**
   * FrameNode.render appends highlightMatcher. The CPU, event and thread nodes append
   * extraMatcher.
   */
  @Nullable private Matcher highlightMatcher;
  @Nullable private Matcher extraMatcher;
  @NotNull public final TreeTable<TreeNode> tree;
  @NotNull private final TreeNodeModel treeModel;
  /**
   * Holds the most recently added thread node whose thread reports an OutOfMemoryError. It is
   * selected when the component is attached.
   */
  @Nullable private ThreadNode selectedThread;

  public StackTreeView(@NotNull SessionComponent session, @NotNull SnapshotDatabase database, boolean filterNative) {
    threadCountLimit = Settings.getInt("yk.thread.count.limit", Integer.MAX_VALUE);
    this.session = session;
    this.colors = session.getIcons();
    this.myDb = database;
    this.filterNative = filterNative;

    treeModel = new TreeNodeModel();
    // The anonymous subclass adds a default separator to the table's action group on each update.
    tree = new TreeTable<TreeNode>(treeModel, treeModel.getColumnModel(), null, new ReportName("Stacks")) {
      @Override
      protected void onUpdate(@NotNull ActionGroup actionGroup) {
        actionGroup.addDefaultSeparator();
      }
    };
    tree.addEventListener(new FilterOptions(ScopeMode.ALL, NarrowDownMode.DO_NOT_NARROW_DOWN));

    ActionGroup menu = ExpandNodeAction.createMenu(ExpandNodeAction.ExpandMode.EXPAND_COLLAPSE_ALL);
    menu.addDefaultSeparator();
    menu.addSeparator("File");
    menu.add(MenuBuilder.fileMenuItems(session));

    PopupMenus.setActionGroup(tree, menu);
    // The method references are evaluated on every lookup, so each query sees the current
    // selection.
    ContextUtil.putValue(tree, DataKeys.NodeKey, this::getSelectedStackId);
    ContextUtil.putValue(tree, DataKeys.RootNodeKey, this::getFirstSelectedStackId);
    tree.setExpandIcon(Icons.expandIcon);
    tree.setCollapseIcon(Icons.collapseIcon);
    tree.setTreeLinesVisible(false);
    tree.setZebra(false);
  }

  public final boolean isEmpty() {
    return treeModel.nodes.isEmpty();
  }

  public final void setExtraMatcher(@Nullable Matcher matcher) {
    extraMatcher = matcher;
  }

  public final void setHighlightMatcher(@Nullable Matcher matcher) {
    highlightMatcher = matcher;
  }

  public void setTreeVisible(boolean visible) {
    tree.getTreeTableHeader().setVisible(visible);
  }

  public void setTreeEnabled(boolean enabled) {
    tree.setRootHandlesVisible(enabled);
  }

  @NotNull
  public final LabeledNode addFileNode(@NotNull Slot tag, @NotNull ColorPolicy color) {
    // The tag key gives a row index. The store's primary value at that row is a thread index,
    // which names the thread and supplies its id for the event node.
    int classIndex = myDb.rowIndex.get(tag.key);
    EventTable store = tag.store;
    int threadIndex = store.getPrimaryValue(classIndex);
    ProfiledThread thread = myDb.getThread(threadIndex);
    EventNode node = new EventNode(thread.getName(), thread.id, thread.sampled, color.getColor(store), store.getFullName(),
                                   tag.getDurationNanos());
    addNode(node);
    return node;
  }

  @NotNull
  public final LabeledNode addSampleNode(@NotNull CallSite tag, long cpu, long wall) {
    // The call site's lineNumber field is used as the thread index here.
    ProfiledThread thread = myDb.getThread(tag.lineNumber);
    CpuNode node = new CpuNode(thread.getName(), thread.id, thread.sampled, tag, cpu, wall);
    addNode(node);
    return node;
  }

  public final void addNode(@NotNull LabeledNode node) {
    treeModel.addNode(node);
  }

  @NotNull
  public final LabeledNode addThreadNode(@NotNull OutOfMemoryCheck thread) {
    ThreadNode threadNode = new ThreadNode(thread);
    addNode(threadNode);
    // If more than one added thread is out of memory, the last one added is the one selected.
    if (thread.isOutOfMemory(myDb)) {
      selectedThread = threadNode;
    }
    return threadNode;
  }

  public final void addFrames(int stackId) {
    // These frames become top-level roots, not children of a labeled node. getFirstSelectedStackId
    // relies on this case.
    TreeNode[] frames = createFrameNodes(stackId, null);
    for (TreeNode frame : frames) {
      treeModel.addNode(frame);
    }
  }

  public final void addFramesTo(int stackId, @NotNull LabeledNode node) {
    TreeNode[] frames = createFrameNodes(stackId, null);
    // Replaces any children the node already had.
    node.setChildren(frames);
  }

  @NotNull
  public TreeNode[] createFrameNodes(int stackId, @Nullable ArrayList<ReferrerKey> callers) {
    // Stack ids of zero or below have no trace, so a single message node stands in for the frames.
    if (stackId <= 0) {
      MessageNode messageNode = new MessageNode("Stack trace is not available");
      return new MessageNode[]{messageNode};
    }
    else {
      IntList l = new IntList();
      ObjectKey p = myDb.getSource().getIncludedMarks(myDb);
      // The native filter key is only passed on when filterNative is set. Otherwise both
      // FrameNavigator.next and the reset check below get null.
      ObjectKey sf = filterNative ? p : null;
      int frameId = myDb.getFrameTop(stackId);
      // The walk stops at the first root frame. When filterNative is set, FrameNavigator.next is
      // given the native filter key.
      for (; CallFrame.isNonRoot(frameId); frameId = FrameNavigator.next(frameId, sf, myDb)) {
        // After exactly one frame has been collected, the collected frame is discarded if sf marks
        // both the stack id and the current frame.
        if (l.size() == 1 && ObjectKey.isSet(sf, stackId) && ObjectKey.isSet(sf, frameId)) {
          l.clear();
        }
        l.add(frameId);
      }

      int[] frameIds = l.toArray();
      // An empty walk gives a single "<No method>" node instead of an empty array.
      if (frameIds.length == 0) {
        MessageNode messageNode = new MessageNode("<No method>");
        return new MessageNode[]{messageNode};
      }
      else {
        // Maps each frame id to the line number that FrameNode shows and passes to the IDE.
        IndexMap parentChain = myDb.getParentChain(stackId);
        IntSet st = new IntSet();
        ArrayList<TreeNode> result = new ArrayList<>();
        for (int i = 0; i < frameIds.length; i++) {
          int frame = frameIds[i];
          // consecutive frames of the same method are folded into one node
          if (i < frameIds.length - 1 && myDb.getFrameMethodIndex(frame) == myDb.getFrameMethodIndex(frameIds[i + 1])) {
            // Earlier frames of a run build up in st. The node is made at the run's last frame and
            // gets the earlier ones as recursionIds. For example, frames [a1, a2, b] where a1 and
            // a2 share a method give a node for a2 with {a1}, then a node for b with null.
            st.add(frame);
          }
          else {
            // The blocking flag is always read from p, whether or not filterNative is set.
            boolean blocking = p.isSet(frame);
            int lineNumber = parentChain.get(frame);
            result.add(new FrameNode(frame, blocking, lineNumber, st.isEmpty() ? null : st.toArray(), callers));
            st.clear();
          }
        }
        return result.toArray(new TreeNode[0]);
      }
    }
  }

  @NotNull
  public final JComponent createComponent() {
    tree.clearModel();
    // The model is cleared and the first two levels are expanded before the table is wrapped in
    // its scroll pane.
    tree.expandTwoLevels();
    return new TreeScrollPane(tree) {
      @Override
      public void addNotify() {
        // Selection waits until the pane is added to a displayable parent. Each such add selects
        // the out-of-memory thread again and expands the tree down to it.
        super.addNotify();
        if (selectedThread != null) {
          tree.selectObject(selectedThread);
          TreeTableUtil.expandToSelection(tree);
        }
      }
    };
  }

  @NotNull
  public final JComponent createPanelWithCopy() {
    JComponent component = createComponent();
    GridBagPanelBuilder builder = new GridBagPanelBuilder(2);
    builder.addFillSpanning(component);
    // The button copies the table's contents through TreeTableUtil.copy.
    builder.add(new ActionButton("Copy", e -> TreeTableUtil.copy(tree)));
    builder.addLabel();
    return builder.createPanel();
  }

  /**
   * Each call has side effects: it counts one more thread while under the limit. With a limit of
   * 3, calls 1–3 return false. Call 4 adds "Only 3 threads are shown..." and returns true, and
   * later calls return true without adding anything.
   */
  public boolean isThreadLimitReached() {
    if (threadsShown < threadCountLimit) {
      threadsShown++;
      return false;
    }
    else {
      if (!limitWarningShown) {
        treeModel.addNode(new MessageNode("Only " + threadsShown + " threads are shown for performance considerations"));
        limitWarningShown = true;
      }
      return true;
    }
  }

  static class MessageNode extends TreeNode {
    @NotNull final String text;

    MessageNode(@NotNull String text) {
      this.text = text;
    }

    @Override
    public void render(@NotNull TextBuilder builder) {
      builder.append(text, TextStyles.SECONDARY);
    }
  }

  /**
   * methodId holds a frame id from createFrameNodes. recursionIds holds the frames folded into
   * this node, and callers holds the referrer keys whose depth can point at this frame.
   */
  public class FrameNode extends TreeNode {

    private final int methodId;
    private final boolean blocking;
    private final int lineNumber;
    @Nullable final int[] recursionIds;
    @Nullable private final ArrayList<ReferrerKey> callers;

    FrameNode(int methodId, boolean blocking, int lineNumber, @Nullable int[] recursionIds, @Nullable ArrayList<ReferrerKey> callers) {
      this.methodId = methodId;
      this.blocking = blocking;
      this.lineNumber = lineNumber;
      this.recursionIds = recursionIds;
      this.callers = callers;
    }

    @Override
    public void render(@NotNull TextBuilder builder) {
      // Chooses the blocked or running frame icon based on the flag taken from the included marks.
      builder.append(blocking ? colors.blockedFrame : colors.runningFrame);
      builder.append(Spacing.GAP_SMALL);
      MethodInfo info = myDb.getMethodOrNull(methodId);
      if (info == null) {
        builder.appendText("<no method info available>");
      }
      else {
        ClassRef classRef = info.getClassRef();
        String className = classRef.getSimpleName();
        String pkg = classRef.getSourceName();
        // A non-empty source name comes before the method, followed by a dot.
        if (!pkg.isEmpty()) builder.appendText(pkg).appendText(".");
        // JVM-internal methods show a plain name. Other methods show a link that opens the IDE,
        // followed by the signature descriptor.
        if (info.jvmInternal) {
          builder.appendText(info.getName());
        }
        else {
          builder.append(className + "." + info.getName(), TextStyles.LINK);
          builder.addLink("Open in IDE");
          builder.appendText(info.getSignatureRef().getDescriptor());
        }
        String extraInfo = info.getExtraInfo();
        if (extraInfo != null) {
          builder.append(Spacing.GAP_UNIT_Y);
          builder.append(extraInfo, TextStyles.SECONDARY);
          // A native method shows "(native)" in place of a line number. The line is shown only
          // when it is positive.
          if (info.isNativeIn(myDb)) builder.append(" (native)", TextStyles.SECONDARY);
          else if (lineNumber > 0) {
            builder.append(":", TextStyles.SECONDARY);
            builder.append(Integer.toString(lineNumber), TextStyles.SECONDARY);
          }
          builder.append(Spacing.GAP_UNIT_Y);
        }

        // depthMatched records that this frame, or a frame folded into it, matches a caller key's
        // depth. fieldNamePrinted records that a field name has been printed. The first name gets
        // the "<--- " prefix and later ones get ", ".
        if (callers != null) {
          boolean fieldNamePrinted = false;
          boolean depthMatched = false;
          for (ReferrerKey key : callers) {
            // A key matches if its depth equals this frame or any folded frame. With matching keys
            // named "next" and "prev", the text is "<---  'next'" then ",  'prev'". If every
            // matching key has an empty name, " <--- Here" is shown.
            if (methodId == key.depth || (recursionIds != null && ArrayUtils.indexOf(recursionIds, key.depth) != -1)) {
              depthMatched = true;
              String fieldName = key.fieldName(myDb);
              if (!StringUtils.isEmpty(fieldName)) {
                StringBuilder sb = new StringBuilder();
                if (fieldNamePrinted) {
                  sb.append(", ");
                }
                else {
                  sb.append("<--- ");
                  fieldNamePrinted = true;
                }
                sb.append(" '").append(fieldName).append("'");
                builder.append(sb.toString(), TextStyles.HIGHLIGHT);
              }
            }
          }
          if (!fieldNamePrinted && depthMatched) {
            builder.append(" <--- Here", TextStyles.HIGHLIGHT);
          }
        }

        if (recursionIds != null) {
          // The count includes this node's own frame. Two folded frames give "<3 recursive
          // calls>".
          builder.append(" <" + (recursionIds.length + 1) + " recursive calls>", TextStyles.SECONDARY);
        }

        if (highlightMatcher != null) {
          builder.append(highlightMatcher);
        }
      }
    }

    @Override
    public void onSelect() {
      MethodInfo method = myDb.getMethodOrNull(methodId);
      if (method != null) {
        // Selecting the frame opens its method at the recorded line. Frames without method info do
        // nothing.
        session.getIdeIntegration().openMethod(myDb, method, lineNumber);
      }
    }
  }

  class CpuNode extends LabeledNode {
    @NotNull private final CallSite sample;
    private final long cpuTime;
    private final long wallTime;

    public CpuNode(@NotNull String title, int threadId, boolean sampled, @NotNull CallSite sample, long cpuTime, long wallTime) {
      super(colors, title, threadId, sampled);
      this.sample = sample;
      this.cpuTime = cpuTime;
      this.wallTime = wallTime;
    }

    @Override
    public void render(@NotNull TextBuilder builder) {
      super.render(builder);
      // CPU usage is shown only when both times are non-negative. The high-CPU icon is added when
      // RangePainter's threshold check passes.
      if (cpuTime >= 0 && wallTime >= 0) {
        builder.append(Spacing.GAP_DOUBLE).appendText("CPU usage on sample: ");
        if (RangePainter.isAboveThreshold(cpuTime, wallTime)) builder.append(colors.highCpu).append(Spacing.GAP_UNIT_Y);
        builder.appendText(ValueFormatter.formatDurationFull(cpuTime, TimeUnit2.MILLIS));
      }
      if (extraMatcher != null) {
        builder.append(extraMatcher);
      }
    }

    @NotNull
    @Override
    public ThreadState getOwnerInfo() {
      // The thread state comes from the flags stored on the sample.
      return ThreadState.fromFlags(sample.state);
    }
  }

  class EventNode extends LabeledNode {
    @NotNull private final IconColors event;
    @NotNull private final String eventText;
    private final long duration;

    public EventNode(@NotNull String threadTitle, int threadId, boolean sampled, @NotNull IconColors event, @NotNull String eventText, long duration) {
      super(colors, threadTitle, threadId, sampled);
      this.event = event;
      this.eventText = eventText;
      this.duration = duration;
    }

    @Override
    public void render(@NotNull TextBuilder builder) {
      super.render(builder);
      builder.append(Spacing.GAP_DOUBLE);
      builder.appendText("Event:");
      builder.append(Spacing.GAP_UNIT_Y);
      // The colored dot uses the event's IconColors, and the duration is formatted from
      // nanoseconds.
      builder.append(new ColorDotIcon(event));
      builder.append(Spacing.GAP_UNIT_Y);
      builder.appendText(eventText);
      builder.append(Spacing.GAP_DOUBLE);
      builder.appendText("Duration: ");
      builder.appendText(ValueFormatter.formatNanosScaled(duration));
      if (extraMatcher != null) {
        builder.append(extraMatcher);
      }
    }
  }

  class ThreadNode extends LabeledNode {
    @NotNull final OutOfMemoryCheck thread;

    ThreadNode(@NotNull OutOfMemoryCheck thread) {
      // The thread's class index serves both as the name lookup key and as the node's thread id.
      // isFlag supplies the sampled flag.
      super(colors, myDb.getThreadName(thread.getClassIndex()), thread.getClassIndex(), thread.isFlag());
      this.thread = thread;
    }

    @Override
    public void render(@NotNull TextBuilder builder) {
      super.render(builder);
      if (thread.isOutOfMemory(myDb)) {
        builder.append(Spacing.GAP_DOUBLE);
        builder.append("<--- OutOfMemoryError happened in this thread", TextStyles.ERROR);
      }
      // A value of -1 means there is no thread id, so no link is drawn. onSelect returns early in
      // the same case.
      if (thread.getValue() != -1) {
        builder.append(Spacing.GAP_DOUBLE);
        builder.append(colors.threadObject);
        builder.append(Spacing.GAP_SMALL);
        builder.append("Thread ID: " + thread.getValue(), TextStyles.LINK);
        builder.addLink("Open thread object in a new tab");
      }
      if (extraMatcher != null) {
        builder.append(extraMatcher);
      }
    }

    @Nullable
    @Override
    public ThreadState getOwnerInfo() {
      return ThreadState.fromFlags(thread.getDepth());
    }

    @Override
    public void onSelect() {
      long tid = thread.getValue();
      if (tid == -1) {
        return;
      }
      HeapSnapshot panel = myDb.getMemoryPartOrFail();
      int threadIndex = findThreadIndex(panel, tid);
      // findThreadIndex returns 0 when it finds nothing, so index 0 is treated as not found.
      if (threadIndex == 0) {
        MessageDialogs.showInfo("Cannot find thread object with tid=" + tid);
        return;
      }
      TabbedPane tabbedPane = SwingUtils.findAncestor(TabbedPane.class, tree);
      // This node is expected to sit inside a TabbedPane, and the assertion fails otherwise.
      if (tabbedPane == null) Assertions.fail();
      ObjectNode root = panel.acquireMarker();
      root.mark(threadIndex);
      // The focus state is saved before the new tab takes focus.
      FocusStateStack.saveFocusedComponentState();
      tabbedPane.addTab("Thread tid=" + tid, new MemoryProfilingPanel(session, panel.getDatabase(), root, "Thread tid=" + tid));
    }

    private int findThreadIndex(@NotNull HeapSnapshot panel, long tid) {
      // Scans every object in the heap snapshot and returns the first one whose class attributes
      // are a ThreadInfoValue with a matching tid.
      BitMarkerIterator iterator = panel.getObjectsSet().iterator();
      while (iterator.advance()) {
        int index = iterator.getMyValue();
        BaseAttribute tag = panel.getClassInfoOf(index).getAttributes();
        if (tag instanceof ThreadInfoValue) {
          if (((ThreadInfoValue)tag).readTid(panel, index) == tid) {
            return index;
          }
        }
      }
      return 0;
    }
  }

  @Nullable
  private CallFrame toStackId(@Nullable TreeNode object) {
    // Only frame nodes map to a CallFrame. Any other node, or no selection, gives null.
    if (object instanceof StackTreeView.FrameNode) {
      return new CallFrame(((FrameNode)object).methodId);
    }
    else {
      return null;
    }
  }

  @Nullable
  private CallFrame getSelectedStackId() {
    return toStackId(tree.getSelectedObject());
  }

  @Nullable
  private CallFrame getFirstSelectedStackId() {
    TreeNode selectedObject = tree.getSelectedObject();
    TreeNode object = selectedObject;

    // Climbs from the selection to its topmost ancestor. selectedObject ends as that root, or
    // stays null when nothing is selected.
    while (object != null) {
      object = (TreeNode) treeModel.getParent(object);
      if (object != null) {
        selectedObject = object;
      }
    }

    if (selectedObject instanceof FrameNode) {
      // A frame root means the frames were added as bare roots, so the first root's frame is
      // returned, not the selected one's.
      TreeNode[] children = (TreeNode[]) treeModel.getRoots();
      return toStackId(children[0]);
    }
    else if (selectedObject instanceof LabeledNode) {
      // For a labeled root, the result is its first child when that child is a frame. An empty
      // child list gives null.
      TreeNode[] children = (TreeNode[])treeModel.getChildren(selectedObject);
      if (children.length > 0) {
        return toStackId(children[0]);
      }
    }
    return null;
  }

}
