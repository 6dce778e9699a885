/*
 * Builds an explorer tree over a heap snapshot in which each row is an object, a reference slot, a
 * primitive value or an action, and each object row expands into what it references. Top-level
 * rows come either from a fixed list of array values or from a base set of objects. A base set is
 * narrowed by an optional pattern and capped at maxObjectsToShow by ranking on retained or shallow
 * size. Those rows are computed on progress tasks and published to the shared items list on the
 * event thread; the tree model is then cleared so it rebuilds. The nested model derives children
 * on demand and consults per-array element ranges that the range action edits.
 */
package com.alvero.ak.heapview;

import com.alvero.actions.ContainedObjectsAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.component.SessionComponent;
import com.alvero.obfuscator.ClassRef;
import com.alvero.obfuscator.FieldRef;
import com.alvero.settings.StringArraySetting;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ParallelScan;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectIndex;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.StatsCategory;
import com.alvero.heap.stats.StatsCategoryItem;
import com.alvero.i.b.column.AbstractNamedValue;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.i.b.query.StringMatchFilter;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PatternField;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.ThreadLabels;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.TreeSupport;
import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemLists;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ui.objects.heapview.RetainedSizeCalculator;
import com.alvero.ui.objects.heapview.ShallowSizeCalculator;
import com.alvero.ui.objects.heapview.ValueFormatter;
import com.alvero.ak.p.inspections.HeapInspection.InspectionResult;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.export.ReportName;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.ak.objects.ElementRange;
import com.alvero.ak.objects.NamedItem;
import com.alvero.ak.objects.NamedObjectsView;
import com.alvero.ak.dominator.RetainedTopList;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.FilterOptions;
import com.alvero.ak.table.SortOrder;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.ObjectUtil;
import com.alvero.util.Settings;
import com.alvero.util.UnexpectedTypeException;

import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.actions.ExpandNodeAction.ExpandMode.EXPAND_SELECTED_5_LEVELS_ONLY;
import static com.alvero.ak.table.SortOrder.ASC;
import static com.alvero.ak.table.SortOrder.UNSORTED;
import static java.util.Arrays.asList;

/**
 * Implements ComponentSource<Item> by exposing the view built in its constructor and the tree
 * table inside it.
 */
public class OutgoingRefsView implements ComponentSource<Item> {

  @NotNull
  public static final TopicEntry TITLE=new TopicEntry(HelpTopics.OBJECTS_VIEW_EXPLORER,"Object explorer: outgoing references");

  /**
   * Read once when the class loads; when false, reference slot 0 is hidden if its target has
   * class-loader id 0 (see the checks in isLeaf and getChildren).
   */
  private static final boolean showRefsToCoreClasses=Settings.getBoolean("yk.show.refs.to.core.classes",false);
  /**
   * Caps the top-level rows and bounds the initial capacity of child lists; one extra entry is
   * collected so overflow can be detected.
   */
  public static final int maxObjectsToShow=Settings.getInt("yk.max.objects.to.show",500);

  @NotNull
  protected final SessionComponent session;

  @NotNull
  protected final ChildrenProvider provider;

  @Nullable
  private JComponent view;
  /**
   * Assigned in buildView, which runs after provider exists; it is still null while the provider's
   * columns are added.
   */
  protected TreeTable<Item> tree;

  @NotNull
  protected final HeapSnapshot heap;

  /**
   * Top-level rows, whose contents are swapped in one step by refreshItems and read by the model
   * through getItems.
   */
  @NotNull
  protected final ArrayList<Item> items;

  /**
   * Null for the array-value constructor; refreshItems then returns at once, and re-sorting never
   * recomputes the rows.
   */
  @Nullable
  private final ObjectNode baseSet;

  /**
   * Current pattern from the filter field; when null, every base-set object is a candidate row,
   * subject to the cap.
   */
  @Nullable
  private Matcher filterMatcher;

  @Nullable
  private final ReferenceFilter objectFilter;

  /**
   * True when the last refresh hit the cap; setColumnSort then recomputes which objects are kept
   * instead of only reordering the rows.
   */
  private boolean truncated;

  public OutgoingRefsView(@NotNull SessionComponent session,
                          @NotNull HeapSnapshot heap,
                          @NotNull ObjectNode baseSet,
                          @Nullable ReferenceFilter objectFilter) {
    this.session=session;
    this.baseSet=baseSet;
    this.heap=heap;
    this.objectFilter=objectFilter;
    items=new ArrayList<Item>();
    // Runs before provider and view exist, so view is null and the result is published
    // synchronously; column -1 makes retained size the ranking key if the cap is exceeded.
    refreshItems(-1,UNSORTED);
    // Must come before buildView, because SortableTree's constructor passes provider and its
    // column model to the base table.
    provider=new ChildrenProvider();
    buildView(new ReportName("Object explorer"),"No objects match the filter",TITLE,true);
  }

  public OutgoingRefsView(@NotNull SessionComponent session,
                          @NotNull HeapSnapshot heap,
                          @NotNull ObjectNode baseSet) {
    this(session,heap,baseSet,null);
  }

  /**
   * Shows a fixed list of array values with no filter field; with no base set, sorting only
   * reorders these rows.
   */
  public OutgoingRefsView(@NotNull SessionComponent session,
                          @NotNull HeapSnapshot heap,
                          @NotNull ArrayValue[] items,
                          @NotNull ReportName report,
                          @NotNull String name,
                          TopicEntry helpTopic) {
    this.session=session;
    baseSet=null;
    this.heap=heap;
    objectFilter=null;
    this.items=new ArrayList<Item>(asList(items));
    Assertions.requireNoNulls(items);
    provider=new ChildrenProvider();
    buildView(report,name,helpTopic,false);
  }

  /**
   * Creates the sortable tree and installs tree support and the selection popup menu. It registers
   * context values that are derived from the selection and, when showFilter is set, places a
   * pattern field above the scroller.
   */
  private void buildView(@NotNull final ReportName report, @NotNull String name, TopicEntry helpTopic, boolean showFilter) {
    tree=new SortableTree(name,report);
    TreeSupport.DEFAULT.install(tree,true);
    final TreeScrollPane scroller=new TreeScrollPane(tree);

    // Each value is supplied by a method reference, which reads the tree's selection each time it
    // is called rather than once here.
    ContextUtil.putValue(tree,DataKeys.SourceKey,this::selectedRootNode);
    ContextUtil.putValue(tree,DataKeys.LocationKey,this::selectedGroup);

    ContextUtil.putValue(tree,DataKeys.IndexKey,this::selectedIndex);
    ContextUtil.putValue(tree,DataKeys.SelectionKey,this::selectedClassInfo);
    ContextUtil.putValue(tree,DataKeys.ValueKey,this::selectedBookmark);
    ContextUtil.putValue(tree,DataKeys.ItemKey,this::selectedRef);
    ContextUtil.putValue(tree,DataKeys.ObjectKey,this::getBaseSet);
    ContextUtil.attachBinding(tree,helpTopic);
    PopupMenus.setActionGroup(tree, MenuBuilder.selectionMenu(this.session,EXPAND_SELECTED_5_LEVELS_ONLY));

    // Without a filter the scroller alone is the view; the array-value constructor takes this
    // path.
    if (!showFilter){
      view=scroller;
    } else {
      final JPanel ret=new JPanel(new GridBagLayout());
      final PatternField patternField=new PatternField(
          "Class name, string value, thread name or ID{n}",
          new StringArraySetting(session.getSettingsRegistry(),"object-explorer.filter.patterns"),false){
        @Override
        protected void applyPattern(final @Nullable Matcher matcher) {
          // The matcher is stored before the task starts, so refreshItems picks up the new
          // pattern; a null matcher removes the filter.
          filterMatcher=matcher;
          new ProgressTask("Looking for Objects...", 0, progress -> {
            // Reuses the visible sort column and order, so a capped result is ranked the way the
            // table is sorted; -1 means no column is sorted.
            final int sortPriority = tree.getSortedColumn();
            refreshItems(sortPriority,sortPriority != -1?tree.getColumnSortOrder(sortPriority):UNSORTED);
            // Queued after the publish that refreshItems posts, so the event queue runs the swap
            // first and the cleared tree re-reads the new items.
            EventQueue.invokeLater(tree::clearModel);
          });
        }
      };
      ret.add(patternField,new GridConstraints(0,0,1,1,1.0,0.0,Anchor.WEST,Fill.NONE,new Insets(5,10,5,0)));
      ret.add(scroller,new GridConstraints(0,1,1,1,1.0,1.0,Anchor.CENTER,Fill.BOTH));
      view=ret;
    }
  }

  /**
   * Recomputes the top-level rows from the base set. Objects matching the filter are collected in
   * a marker; then either all of them are taken, or only the maxObjectsToShow best by a size key.
   * columnIndex and order matter only when the cap is exceeded.
   */
  private void refreshItems(final int columnIndex, @NotNull final SortOrder order) {
    // Reset first, so returning early for a missing base set leaves the flag clear.
    truncated=false;

    if (baseSet==null)
      return;

    // Two scratch markers are borrowed from the heap and closed by try-with-resources even if
    // matching throws; classMatch gathers the rows to show and otherMatch the objects left for
    // string matching.
    try(ObjectNode classMatch=heap.acquireMarker()) {
      try(ObjectNode otherMatch=heap.acquireMarker()) {
        final int baseSetCount=baseSet.getCount();
        // Progress covers two passes: 0 to n for the pattern pass over the base set, then n to 2n
        // reported by the string-match filter.
        final int progressMax=2*baseSetCount;
        // Copied into a local once, so the whole scan uses one matcher even if the field stores a
        // new one meanwhile.
        Matcher patternMatcher=filterMatcher;
        if (patternMatcher!=null) {
          int i=1;
          final BitMarkerIterator iterator=baseSet.iterator();
          while (iterator.advance()) {
            // The counter equals the position of the current object, so updates land on every
            // 10000th object.
            if ((i % 10000)==0)
              ProgressMonitor.getInstance().setProgress(i,progressMax);
            // classId holds the base-set object index; a class object is described by its own
            // ClassInfo, any other object by its class's ClassInfo.
            final int classId=iterator.getMyValue();
            final ClassInfo classInfo=heap.isClassObject(classId) ? heap.getClassInfo(classId) : heap.getClassInfoOf(classId);
            // Tries the class signature first; objects whose class attributes are not an
            // AbstractNamedValue go to otherMatch for string matching. Objects that have such
            // attributes but whose found name and allocator thread label both fail to match are
            // left out entirely.
            if (patternMatcher.reset(classInfo.getSignature()).find())
              classMatch.mark(classId);
            else {
              final BaseAttribute attributes=classInfo.getAttributes();
              if (!(attributes instanceof AbstractNamedValue))
                otherMatch.mark(classId);
              else {
                final String name=((AbstractNamedValue)attributes).findName(heap,classId);
                if (name!=null && patternMatcher.reset(name).find()) {
                  classMatch.mark(classId);
                  // Incremented here because continue skips the counter update at the end of the
                  // loop body.
                  i++;
                  continue;
                }

                final ProfiledThread t=heap.getAllocatorThread(classId);
                if (t!=null) {
                  String m=ThreadLabels.describe(t);
                  // An empty label is skipped; otherwise a pattern that matches empty text would
                  // select every object with an allocator thread.
                  if (!m.isEmpty() && patternMatcher.reset(m).find())
                    classMatch.mark(classId);
                }
              }
            }
            i++;
          }

          // The deferred objects are tested by StringMatchFilter with the same matcher, and its
          // result set is merged into classMatch; the progress callback continues from
          // baseSetCount.
          classMatch.union(new StringMatchFilter(otherMatch,patternMatcher,true,true,null,true){
            @Override
            protected void reportProgress(int id) {
              ProgressMonitor.getInstance().setProgress(baseSetCount + id,progressMax);
            }
          }.evaluate(heap));

        } else
          classMatch.union(baseSet);

        final ArrayList<Item> found=new ArrayList<Item>();
        // Under the cap every matched object becomes a row, in marker order; edge -1 makes each
        // NodeRef stand for the object itself, as toObjectIndex shows.
        if (classMatch.getCount() <= maxObjectsToShow) {
          for (final BitMarkerIterator iterator=classMatch.iterator();iterator.advance();)
            found.add(new NodeRef(iterator.getMyValue(),-1));
        } else {
          // keep only the largest objects by the sorted column
          final List<RetainedTopList.IndexedEntry> topList=
              RetainedTopList.merge(maxObjectsToShow+1, new ParallelScan(){
                // Column 2 ranks by shallow size; any other column, including the name column or
                // -1, ranks by retained size. Ascending order (for retained, only on column 1)
                // uses Long.MAX_VALUE - size to reverse the ranking: sizes 16 and 1024 give keys
                // MAX-16 > MAX-1024, so the smaller object outranks the larger.
                protected boolean accept(int index, @NotNull RetainedTopList topList) {
                  final long key;
                  if (columnIndex == 2) {
                    final long shallowSize=heap.getShallowSizeRaw(index);
                    key = order == ASC
                          ? Long.MAX_VALUE - shallowSize
                          : shallowSize;
                  } else {
                    final long retainedSize=heap.getRetainedSizeRaw(index);
                    key = columnIndex == 1 && order == ASC
                          ? Long.MAX_VALUE - retainedSize
                          : retainedSize;
                  }
                  // Each object in classMatch is offered with its key; the top list, sized to
                  // maxObjectsToShow+1, decides which entries it keeps.
                  topList.offer(index,key);
                  return true;
                }

                @NotNull
                protected RetainedTopList newEntryList() {
                  // createResult delegates here, so every list the scan produces has the same
                  // capacity that merge is given.
                  return new RetainedTopList(maxObjectsToShow+1);
                }

                @Override
                @NotNull
                protected Object createResult() {
                  return newEntryList();
                }

                @Override
                protected boolean accept(int index, @NotNull Object topList) {
                  // Bridges the untyped callback to the typed accept above by casting the object
                  // produced by createResult.
                  return accept(index, (RetainedTopList)topList);
                }

              }.collect(classMatch)).getEntries();
          // Collected entries are added up to the cap; the one past it only signals overflow.
          for (final RetainedTopList.IndexedEntry e : topList.subList(0,Math.min(topList.size(),maxObjectsToShow)))
            found.add(new NodeRef(e.index, -1));
          // Only the extra entry can make the size exceed the cap; it adds the "and more..." row
          // and sets truncated, so a later sort recomputes the list.
          if (topList.size() > maxObjectsToShow) {
            found.add(new NamedObjectsView("and more..."));
            truncated=true;
          }
        }
        // The swap runs directly during construction or when already on the event thread;
        // otherwise it is posted to the event thread, where the tree reads items.
        final Runnable publish=() -> {
          items.clear();
          items.addAll(found);
        };
        if (view==null || EventQueue.isDispatchThread())
          publish.run();
        else
          EventQueue.invokeLater(publish);

      }
    }
  }

  @Override
  @NotNull
  public final JComponent getComponent() {
    // view is set by buildView in every constructor; a null view is treated as an assertion
    // failure.
    if (view==null) Assertions.fail();
    return view;
  }

  @Override
  @NotNull
  public final TreeTable<Item> getTreeTable() {
    return tree;
  }

  /**
   * Resolves a NodeRef to the object it shows: edge -1 means the node itself, otherwise the target
   * of reference slot edgeIndex. For example, NodeRef(7,-1) yields 7 and NodeRef(7,3) yields
   * heap.referenceAt(7,3).
   */
  public static int toObjectIndex(@NotNull NodeRef arrayElementObjectToFollow, HeapSnapshot heap) {
    final int objectIndex=arrayElementObjectToFollow.getNodeId();
    final int fieldIndex=arrayElementObjectToFollow.getEdgeIndex();
    return (-1!=fieldIndex) ? heap.referenceAt(objectIndex,fieldIndex) : objectIndex;
  }

  /**
   * Called from ChildrenProvider's constructor while tree is still null. The resulting column
   * order (name 0, retained 1, shallow 2) is what the column indices in refreshItems assume, and
   * retained size is registered as the sort column.
   */
  protected void addColumns(@NotNull ColumnModel<Item> model) {
    model.addColumn(nameColumn());
    model.addColumnAsSort(new ColumnDefinition<Item>("Retained Size",new RetainedSizeComparator(),new RetainedSizeCalculator(heap,0,true),"Retained size of objects (in bytes)"));
    model.addColumn(new ColumnDefinition<Item>("Shallow Size",new ShallowSizeComparator(),new ShallowSizeCalculator(heap,true),"Shallow size of objects (in bytes)"));
  }

  /**
   * Comparator and renderer share objectFilter, which is null for the array-value constructor.
   */
  protected final ColumnDefinition<Item> nameColumn() {
    return new ColumnDefinition<Item>("Name",new ItemComparator(heap,objectFilter),new ItemNode(session.getIcons(),heap,objectFilter));
  }

  /**
   * Each selection accessor below returns null unless the selected object has the expected type.
   */
  @Nullable
  private NodeRef selectedRef() {
    final Object o=tree.getSelectedObject();
    return o instanceof NodeRef ? (NodeRef)o : null;
  }


  @Nullable
  private FieldRef selectedGroup() {
    final Object o=tree.getSelectedObject();
    return o instanceof ValueFormatter ? ((ValueFormatter)o).field : null;
  }

  /**
   * A NodeRef is resolved through toObjectIndex, so an element or field row yields the referenced
   * object rather than its holder; a stats category yields its category index.
   */
  @Nullable
  private ObjectIndex selectedIndex() {
    final Object o = tree.getSelectedObject();
    return o instanceof NodeRef
         ? new ObjectIndex(toObjectIndex((NodeRef)o, heap))
         : o instanceof StatsCategoryItem
           ? new ObjectIndex(((StatsCategoryItem)o).getCategoryIndex()) : null;
  }

  @Nullable
  private IncomingRef selectedClassInfo() {
    final Object o=tree.getSelectedObject();
    return o instanceof ObjectRange ? ((ObjectRange)o).createDescriptor() : null;
  }

  /**
   * Only array values that wrap a MethodInfo produce a result.
   */
  @Nullable
  private MethodInfo selectedBookmark() {
    final Object o=tree.getSelectedObject();
    if (!(o instanceof ArrayValue))
      return null;
    Object value=((ArrayValue)o).getValue();
    return value instanceof MethodInfo ? (MethodInfo)value : null;
  }

  /**
   * Null when the view was built from a fixed list of array values.
   */
  @Nullable
  private ObjectNode getBaseSet() {
    return baseSet;
  }

  @Nullable
  private ClassRef selectedRootNode() {
    final Object o=tree.getSelectedObject();
    return o instanceof InspectionResult ? ((InspectionResult)o).getDetails() : null;
  }



  /**
   * Tree model that derives children on demand from the heap. isLeaf and getChildren dispatch on
   * the item type in the same order and apply the same rule for hiding references. Per-array
   * element ranges are kept here, keyed by object index.
   */
  protected final class ChildrenProvider extends AbstractTreeModel {
    /**
     * Filled by ArrayRangeAction; objects without an entry use ElementRange.SHOW_ELEMENTS_DEFAULT.
     */
    final IntKeyedMap<ElementRange> arrayRanges;
    /**
     * Gives ArrayRangeAction access to the enclosing view's heap and tree.
     */
    final OutgoingRefsView outer=OutgoingRefsView.this;

    private ChildrenProvider() {
      super(Item.EMPTY);
      arrayRanges=new IntKeyedMap<>();
      // Adds the columns while the enclosing view's tree is still unbuilt; both constructors
      // create the tree only afterwards.
      addColumns(getColumnModel());
    }

    /**
     * Decides leafness without building children. An object row is expandable if it has extra
     * class fields, primitive data or fields, a visible non-zero reference, or attributes marking
     * it excluded. Empty array values, formatted values and named items are leaves; any other type
     * throws.
     */
    public boolean isLeaf(@NotNull Item o) {
      if (o instanceof ArrayValue)
        return ((ArrayValue)o).size()==0;
      else if (o instanceof ValueFormatter)
        return true;
      else if (o instanceof NodeRef || o instanceof StatsCategoryItem) {
        final int objectIndex;
        if (o instanceof NodeRef){
          NodeRef elementObject=(NodeRef)o;
          // A NodeRef valid in the heap is a leaf, and getChildren returns no children for it, so
          // the two methods agree.
          if (elementObject.isValidIn(heap))
            return true;
          objectIndex=toObjectIndex(elementObject,heap);
        } else
          objectIndex=((StatsCategoryItem)o).getCategoryIndex();
        final boolean isClass=heap.isClassObject(objectIndex);
        final ClassInfo classInfo;
        if(isClass){
          classInfo=heap.getClassInfo(objectIndex);
          if(classInfo.getExtraFieldCount() > 0)
            return false;
        } else {
          if (heap.hasPrimitiveData(objectIndex))
            return false;
          classInfo=heap.getClassInfoOf(objectIndex);
          if(classInfo.getPrimitiveFieldCount() > 0)
            return false;
        }
        final boolean isArray=heap.isArrayLike(objectIndex);
        final int count=heap.getRefCount(objectIndex);
        // Array slots start at 1, matching getChildren's start of 1 + offset; zero targets are
        // skipped.
        for (int i=isArray?1:0;i<count;++i) {
          final int referenceTarget=heap.referenceAt(objectIndex,i);
          if (referenceTarget==0)
            continue;
          // Same rule as in getChildren: slot 0 pointing at a loader-0 object is hidden unless
          // showRefsToCoreClasses is set. For a class object, a constant-pool slot pointing at a
          // loader-0 class object is also hidden. The first visible reference makes the node
          // expandable.
          if ((showRefsToCoreClasses || i!=0 || heap.getClassLoaderId(referenceTarget)!=0) &&
              (!isClass || !classInfo.isConstantPoolIndex(i) || !heap.isClassObject(referenceTarget) || heap.getClassLoaderId(referenceTarget)!=0))
            return false;
        }
        final BaseAttribute attributes=classInfo.getAttributes();
        // An object its attributes report as excluded is also treated as expandable.
        if (attributes!=null && attributes.isExcluded(heap,objectIndex))
          return false;
        return true;
      } else if (o instanceof NamedItem)
        return true;
      else
        throw new UnexpectedTypeException(o);
    }

    @NotNull
    final ElementRange getArrayRange(int objectIndex) {
      return ObjectUtil.orDefault(arrayRanges.get(objectIndex),ElementRange.SHOW_ELEMENTS_DEFAULT);
    }

    /**
     * Converts the current top-level list to an array each time the model asks for its roots.
     */
    @NotNull
    protected Item[] getItems() {
      return Item.toArray(items);
    }

    /**
     * Builds an object's children in a fixed order. An optional open-in-tab action comes first,
     * then visible references (for arrays, only those in range). Extra class fields, primitive
     * array values or primitive fields follow, then range actions if truncated, then stats
     * categories.
     */
    @NotNull
    public Item[] getChildren(@NotNull Item entry) {
      if (entry instanceof ArrayValue) {
        ArrayValue arrayBase = (ArrayValue)entry;
        ArrayList<Item> childElements = new ArrayList<Item>();
        ItemLists.addElements(childElements,heap,arrayBase);
        return Item.toArray(childElements);
      } else if (entry instanceof ValueFormatter)
        return Item.EMPTY;
      else if (entry instanceof NodeRef || entry instanceof StatsCategoryItem) {
        final int objectIndex;
        if (entry instanceof NodeRef) {
          final NodeRef elementObjectToFollow=(NodeRef)entry;
          if (elementObjectToFollow.isValidIn(heap))
            return Item.EMPTY;
          objectIndex=toObjectIndex(elementObjectToFollow,heap);
        } else
          objectIndex=((StatsCategoryItem)entry).getCategoryIndex();
        final int count=heap.getRefCount(objectIndex);
        // Capacity is bounded for objects with many slots; the list still grows past it as needed.
        final ArrayList<Item> items=new ArrayList<Item>(Math.min(count,maxObjectsToShow+1));
        boolean isTruncateChildren=false;
        final ElementRange range=getArrayRange(objectIndex);
        final boolean isArray=heap.isArrayLike(objectIndex);
        final boolean hasPrimitiveData=heap.hasPrimitiveData(objectIndex);
        final boolean isClass=heap.isClassObject(objectIndex);
        final ClassInfo classInfo=isClass ? heap.getClassInfo(objectIndex) : heap.getClassInfoOf(objectIndex);
        if (isArray) {
          // A nonzero offset hides leading elements, so the node is marked truncated and gets the
          // range actions.
          if (range.offset!=0){
            isTruncateChildren=true;
          }
        } else {
          // Nonzero flags choose the wording of the open-in-tab action: bit value 2 selects chunk
          // elements, bit value 1 map keys, values and entries, otherwise collection elements.
          int flags=ContainedObjectsAction.getElementFlags(heap,objectIndex);
          if (flags!=0) {
            // Class objects, and classes without flow analysis, are treated as assertion failures
            // when flags are set.
            if (isClass)
              Assertions.fail();
            final FlowAnalysis flowAnalysis=classInfo.getFlowAnalysis();
            if (flowAnalysis==null)
              Assertions.fail();
            // The action is offered only when the flow analysis yields at least one record.
            if (flowAnalysis.records(heap,objectIndex).moveNext()){
              final String open;
              if ((flags & 2)!=0)
                open="Open chunk elements in a new tab";
              else if ((flags & 1)!=0)
                open="Open map keys, values, entries in a new tab";
              else
                open="Open collection elements in a new tab";
              final NamedItem item = new NamedItem(open);
              // The enclosing tab pane is looked up when the action runs, not when the children
              // are built.
              item.action=()->{
                final TabbedPane tabbedPane=SwingUtils.findAncestor(TabbedPane.class,tree);
                if(tabbedPane==null)
                  Assertions.fail();
                ContainedObjectsAction.openElements(ContextUtil.createContext(getComponent()),heap,objectIndex,tabbedPane);
              };
              items.add(item);
            }
          }
        }
        int elementsShown=0;
        // Kept as long so adding the offset cannot overflow int. Arrays begin at slot 1 + offset
        // and other objects at 0. With offset 100 on an array of 50 slots, start exceeds count, so
        // the loop adds nothing.
        final long start=1L + range.offset;
        for (int i=isArray?start < count ?(int)start : count :0;i<count;++i) {
          final int referenceTarget=heap.referenceAt(objectIndex,i);
          // For arrays, zero targets are skipped before counting, so they don't use up the range.
          if (referenceTarget==0)
            continue;
          if (isArray){
            // Truncation is recorded only when a further non-zero slot is found after range.count
            // elements have been counted; trailing zero slots don't trigger it.
            if (elementsShown>=range.count){
              isTruncateChildren=true;
              break;
            }
            ++elementsShown;
          }

          // An element can be counted and still hidden by this rule, so an array may show fewer
          // than range.count reference rows; each shown row is NodeRef(objectIndex, slot).
          if ((showRefsToCoreClasses || i!=0 || heap.getClassLoaderId(referenceTarget)!=0) &&
              (!isClass || !classInfo.isConstantPoolIndex(i) || !heap.isClassObject(referenceTarget) || heap.getClassLoaderId(referenceTarget)!=0))
            items.add(new NodeRef(objectIndex,i));
        }
        if (isClass){
          // Class objects list their extra fields by position, with the ValueFormatter index fixed
          // at 0.
          final int extraFieldCount=classInfo.getExtraFieldCount();
          for (int i=0;i<extraFieldCount;++i)
            items.add(new ValueFormatter(objectIndex,0,classInfo.getExtraField(i),heap.getTypeSignatures(),classInfo.getExtraType(i),heap.readPrimitiveAt(objectIndex,i)));
        } else if (heap.isPrimitiveArray(objectIndex)){
          // Values run from offset up to offset + count, clamped to the length. For example,
          // length 1000, offset 0 and count 100 give last 100; because 100 != 1000, the node is
          // marked truncated.
          if (hasPrimitiveData){
            final long length=heap.getElementCount(objectIndex);
            final long last=Math.min(range.offset + range.count,length);
            if (last - range.offset!=length)
              isTruncateChildren=true;
            // When the offset reaches the length, nothing is read, but the truncation mark above
            // still offers the range action.
            if (range.offset < last) {
              final char c=classInfo.getElementType();
              // processValues is given the range bounds; each value becomes a row carrying its
              // element index.
              heap.processValues(objectIndex,(data,index)->items.add(new ValueFormatter(objectIndex,index,null,heap.getTypeSignatures(),c,data)),range.offset,last);
            }
          }
        } else {
          // Other objects list their primitive fields; methodCount holds the primitive field
          // count.
          final int methodCount=classInfo.getPrimitiveFieldCount();
          for (int i=0;i<methodCount;++i)
            items.add(new ValueFormatter(objectIndex,0,classInfo.getPrimitiveField(i),heap.getTypeSignatures(),classInfo.getPrimitiveFieldType(i),heap.readPrimitiveAt(objectIndex,i)));
        }
        // Truncated nodes get an action that edits the range through ArrayRangeAction. When the
        // object has more than one reference slot, a second action opens all its elements in a
        // tab.
        if (isTruncateChildren){
          final NamedItem item = new NamedItem("Configure shown array element range...");
          item.action=new ArrayRangeAction(this,objectIndex);
          items.add(item);
          if (count>1){
            final NamedItem open = new NamedItem("Open all elements in a new tab");
            open.action = () -> {
              final TabbedPane tabbedPane=SwingUtils.findAncestor(TabbedPane.class,tree);
              if(tabbedPane==null)
                Assertions.fail();
              ContainedObjectsAction.openElements(ContextUtil.createContext(getComponent()),heap,objectIndex,tabbedPane);
            };
            items.add(open);
          }
        }
        // Stats categories from the class attributes come last; each StatsCategoryItem later
        // expands by its category index.
        BaseAttribute attributes=classInfo.getAttributes();
        if (attributes!=null)
          for (StatsCategory c : attributes.getCategories(heap, objectIndex))
            items.add(new StatsCategoryItem(c));
        return Item.toArray(items);
      } else if (entry instanceof NamedItem)
        return Item.EMPTY;
      else
        throw new UnexpectedTypeException(entry);
    }

    @Override
    public boolean isLeaf(@NotNull Object o) {
      // Model callbacks cast to Item; any other object throws ClassCastException.
      return isLeaf((Item)o);
    }

    @Override
    @NotNull
    public Object[] childrenOf(@NotNull Object o) {
      return getChildren((Item)o);
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      // The model's roots are the current top-level items.
      return getItems();
    }
  }

  /**
   * Orders rows by shallow size: references by their target object, ranges by total size,
   * formatted values by their type size, other array values and named items by 0.
   */
  private final class ShallowSizeComparator implements Comparator<Item> {
    public int compare(final Item o1, final Item o2) {
      return MathUtil.compare(shallowSizeOf(o1),shallowSizeOf(o2));
    }

    private long shallowSizeOf(final Object o1) {
      if (o1 instanceof NodeRef){
        NodeRef nodeRef=(NodeRef)o1;
        return heap.getShallowSizeRaw(toObjectIndex(nodeRef, heap));
      }
      else if (o1 instanceof StatsCategoryItem)
        return heap.getShallowSizeRaw(((StatsCategoryItem)o1).getCategoryIndex());
      else if (o1 instanceof ArrayValue)
        return o1 instanceof ObjectRange ? ((ObjectRange)o1).getTotalSize() : 0L;
      else if (o1 instanceof ValueFormatter)
        return heap.getTypeSignatures().getTypeSizeOf(((ValueFormatter)o1).getSignature());
      else if (o1 instanceof NamedItem)
        return 0L;
      else
        throw new UnexpectedTypeException(o1);
    }
  }

  /**
   * Named items get -1, so in ascending order they come before every sized row, including
   * zero-sized value rows.
   */
  private final class RetainedSizeComparator implements Comparator<Item> {
    public int compare(final Item o1, final Item o2) {
      return MathUtil.compare(retainedSizeOf(o1),retainedSizeOf(o2));
    }

    private long retainedSizeOf(final Object o1) {
      if (o1 instanceof NodeRef){
        NodeRef nodeRef=(NodeRef)o1;
        return heap.getRetainedSizeRaw(toObjectIndex(nodeRef, heap));
      }
      else if (o1 instanceof StatsCategoryItem)
        return heap.getRetainedSizeRaw(((StatsCategoryItem)o1).getCategoryIndex());
      else if (o1 instanceof ArrayValue)
        return o1 instanceof ObjectRange ? ((ObjectRange)o1).getTotalSize() : 0;
      else if (o1 instanceof ValueFormatter)
        return 0L;
      else if (o1 instanceof NamedItem)
        return -1L;
      else
        throw new UnexpectedTypeException(o1);
    }
  }

  /**
   * Column settings of every instance are stored in the registry under one shared key.
   */
  public final class SortableTree extends TreeTable<Item> {
    public SortableTree(@NotNull String name, @NotNull ReportName report) {
      super(provider, provider.getColumnModel(), name, report);
      setColumnSettingsKey(session.getSettingsRegistry(),"outgoing-ref-explorer");
      addEventListener(FilterOptions.EXISTING_NARROWED);
    }

    @Override
    public void setColumnSort(final int columnIndex, @NotNull final SortOrder order) {
      final Runnable runnable=() -> {
        if(baseSet==null || !truncated)
          EventQueue.invokeLater(()->sortColumn(columnIndex,order));
        else {
          // Runs off the event thread once the view exists; its publish is queued before the
          // clear-and-sort below, so the sort applies to the new rows.
          refreshItems(columnIndex,order);
          EventQueue.invokeLater(()->{
            clearModel();
            sortColumn(columnIndex,order);
          });
        }
      };
      // Before buildView has set view, the work runs on the calling thread rather than in a
      // progress task.
      if(view==null)
        runnable.run();
      else
        new ProgressTask("Looking for Objects...", 0, progress -> runnable.run());
    }

  }

}
