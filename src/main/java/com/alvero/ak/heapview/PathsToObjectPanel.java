/*
 * Shows chains of references that lead to chosen heap objects, as a tree table. There are two
 * modes. With the target-id constructor, the rows are the target objects, and expanding a row
 * scans the whole heap for objects that refer to it. With the filter constructor, `computePaths`
 * asks `PathFinder` for paths from one filtered set to another, and `PathTreeModel` shows each
 * path as a chain of `NodeRef`s linked by `getParent`, shortening long chains with a
 * `TruncatedPathNode`. In that mode the path-count combo and the ignore toolbar change the
 * settings or `ignoredRefs`, then share one callback that recomputes the paths and resets the
 * tree.
 */
package com.alvero.ak.heapview;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemLists;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ui.objects.heapview.RetainedSizeCalculator;
import com.alvero.ui.objects.heapview.ShallowSizeCalculator;
import com.alvero.actions.ExpandNodeAction.ExpandMode;
import com.alvero.actions.MenuBuilder;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.ComboBox;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.SelectedItemListener;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.ValueRenderer;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.ToolbarLayout;
import com.alvero.calltree.StringValue;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.export.ReportName;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.ak.objects.NamedObjectsView;
import com.alvero.ak.objects.ObjectArrayValue;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.FilterOptions;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.collections.primitive.IntSet;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.ByteUtils;
import com.alvero.snapshot2.ChunkedScan;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectIndex;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathFinder;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.i.b.query.Filter;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.IntSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.util.Assertions;
import com.alvero.util.BoolFlag;
import com.alvero.util.ChunkStats;
import com.alvero.util.MathUtil;
import com.alvero.util.Settings;
import com.alvero.util.UnexpectedTypeException;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands the host its outer component and tree table through `getComponent` and `getTreeTable`. It
 * also publishes selection suppliers on the tree for actions to read.
 */
public class PathsToObjectPanel implements ComponentSource<Item> {
  /**
   * Help topic that `getTitles` returns in paths-between mode.
   */
  @NotNull
  public static final TopicEntry pathsSection = new TopicEntry(HelpTopics.PATHS, "Working with Paths");
  /**
   * Number of shortest paths `PathFinder` is asked for. It is stored in session settings with
   * default 1, and the combo offers 1, 10, 100 or 500.
   */
  @NotNull
  private final IntSetting pathCountPref;
  @NotNull
  private static final String EXPLORER_SETTINGS_KEY = "incoming-ref-explorer";
  /**
   * Read at each `computePaths` call, with default true. It applies only when no caller
   * `pathFilter` was given.
   */
  @NotNull
  private final BooleanSetting ignoreSoftWeakRefsPref;
  /**
   * Maximum number of distinct referring objects collected when a target is expanded in
   * incoming-reference mode (default 500).
   */
  private static final int referrerLimit = Settings.getInt("yjp.incoming-refs.referrer.limit", 500);
  /**
   * Per array-like referrer, the maximum number of matching slots listed before the rest are cut
   * (default 20).
   */
  private static final int arrayElementLimit = Settings.getInt("yjp.incoming-refs.array.element.limit", 20);
  /**
   * Number of path elements shown before a long path is shortened; the same count of elements is
   * kept after the skip marker (default 100).
   */
  private static final int halfPathLimit = Settings.getInt("yk.path.half.length.limit", 100);
  private static final int skipMargin = 5;
  @NotNull
  private final SessionComponent session;
  @NotNull
  protected final HeapSnapshot heapGraph;
  @NotNull
  private final JComponent component;
  @NotNull
  protected final TreeTable<Item> treeView;
  /**
   * Objects the panel is about, published under `DataKeys.ObjectKey`.
   */
  @NotNull
  private final int[] targetIds;
  /**
   * True only in paths-between mode, when a single target was also in the start set.
   */
  private final boolean targetIsRoot;
  @NotNull
  protected final PathTreeModel pathModel;
  /**
   * Set only by the filter constructor, from the target set. It picks the placeholder text when no
   * paths are found.
   */
  private boolean unreachable;
  /**
   * Selects the help topic and the default sort column. In this mode `PathTreeModel.paths` is
   * non-null, which switches `getChildren` from heap scanning to path walking.
   */
  private final boolean pathsBetween;
  private final ReferenceFilter referenceFilter;
  /**
   * When non-null, this replaces the default soft/weak filtering in `acceptEdge`.
   */
  @Nullable
  private final PathFinder.PathFilter pathFilter;
  /**
   * Edges the user chose to exclude, kept in the order they were added so undo-last removes the
   * newest. Each is matched by node id and edge index.
   */
  private final ArrayList<NodeRef> ignoredRefs;
  private final ToolbarPanel ignoreToolbar;
  /**
   * Lets final references through the soft/weak filter when the single target is a finalizer-kind
   * object.
   */
  private final boolean targetIsFinalizer;

  /**
   * Incoming-reference mode. The rows are the sorted targets, and their referrers are found lazily
   * when a row is expanded. The fields for paths-between mode are left null or false here.
   */
  public PathsToObjectPanel(@NotNull SessionComponent session, @NotNull HeapSnapshot heapGraph, @NotNull int[] targetIds, @NotNull ReportName sortMode, @NotNull String tableName) {
    if (session == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (heapGraph == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (targetIds == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else if (sortMode == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    } else if (tableName == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }
    this.session = session;
    SettingsRegistry settings = session.getSettingsRegistry();
    this.ignoreSoftWeakRefsPref = new BooleanSetting(settings, "paths.ignore-soft-weak-refs", true);
    this.pathCountPref = new IntSetting(settings, "rev-paths-explorer.path-count", 1);
    this.targetIds = targetIds;
    // Because `PathTreeModel` is built from ids, its `paths` stays null, so expanding a row takes
    // the heap-scan branch.
    this.pathsBetween = false;
    this.referenceFilter = null;
    this.pathFilter = null;
    this.ignoreToolbar = null;
    this.ignoredRefs = new ArrayList();
    this.heapGraph = heapGraph;
    // Must come after `heapGraph`, `session`, `referenceFilter` and `pathsBetween` are set,
    // because the model's constructor calls `addColumns`, which reads them.
    this.pathModel = new PathTreeModel(targetIds);
    this.treeView = new TreeTableBuilder<Item>()
            .withProvider(this.pathModel)
            .withName(tableName)
            .withSortMode(sortMode)
            .withAutoExpand()
            .withSettings(session.getSettingsRegistry(), EXPLORER_SETTINGS_KEY)
            .build();
    this.treeView.addEventListener(FilterOptions.EXISTING_NARROWED);
    this.component = new TreeScrollPane(this.treeView);
    this.targetIsRoot = false;
    this.targetIsFinalizer = false;
    // Runs after `treeView` exists, since the suppliers are attached to it.
    registerListeners();
    PopupMenus.setActionGroup(this.treeView, MenuBuilder.selectionMenu(session, ExpandMode.NO_EXPAND_FOR_A_LIST));
  }

  /**
   * The suppliers are method references evaluated when an action asks for them, so they always
   * reflect the selection at that moment rather than at registration.
   */
  private void registerListeners() {
    ContextUtil.putValue(this.treeView, DataKeys.BindingsKey, this::getTitles);
    ContextUtil.putValue(this.treeView, DataKeys.IndexKey, this::getSelectedObjectRef);
    ContextUtil.putValue(this.treeView, DataKeys.SelectionKey, this::getSelectedIncomingRef);
    ContextUtil.putValue(this.treeView, DataKeys.ItemKey, this::getSelectedPath);
    ContextUtil.putValue(this.treeView, DataKeys.ObjectKey, this::getTargetIds);
  }

  /**
   * Paths-between mode. Both filters are evaluated once, and the resulting node sets are reused by
   * every later recompute.
   */
  public PathsToObjectPanel(@NotNull SessionComponent session, @NotNull HeapSnapshot heapGraph, @NotNull Filter fromObjects, @NotNull Filter toObjects, @Nullable ReferenceFilter refFilter, @Nullable PathFinder.PathFilter pathFilter) {
    if (session == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (heapGraph == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else if (fromObjects == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    } else if (toObjects == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    this.session = session;
    SettingsRegistry settings = session.getSettingsRegistry();
    this.ignoreSoftWeakRefsPref = new BooleanSetting(settings, "paths.ignore-soft-weak-refs", true);
    this.pathCountPref = new IntSetting(settings, "rev-paths-explorer.path-count", 1);
    this.heapGraph = heapGraph;
    this.pathsBetween = true;
    this.referenceFilter = refFilter;
    this.pathFilter = pathFilter;
    this.ignoredRefs = new ArrayList();
    ObjectNode toIds = toObjects.evaluate(this.heapGraph);
    ObjectNode fromIds = fromObjects.evaluate(this.heapGraph);
    boolean targetRoot = false;
    // The special cases below apply only when the target filter yields exactly one object.
    if (toIds.getCount() == 1) {
      int toId = toIds.first();
      if (fromIds.isSet(toId)) {
        // The target is removed from the start set so that it is not itself a start point.
        // `targetIsRoot` then adds a note row explaining that paths from other roots are shown.
        fromIds.unmark(toId);
        targetRoot = true;
      }
      this.targetIsFinalizer = heapGraph.getReferenceKind(toId) == ReachabilityLevel.FINALIZER;
    } else {
      this.targetIsFinalizer = false;
    }
    this.targetIsRoot = targetRoot;
    this.targetIds = toIds.toArray();
    // Must be set before the model is built on the next line, since `setPaths` reads it to choose
    // the empty-result message. `targetIsRoot` is likewise set first.
    this.unreachable = toIds.isUnreachable();
    // `computePaths` reads the settings, `pathFilter`, `targetIsFinalizer` and `ignoredRefs`, all
    // of which are assigned above.
    this.pathModel = new PathTreeModel(computePaths(this.heapGraph, fromIds, toIds));
    ReportName sortMode = new ReportName("Paths from \"" + fromObjects.getName() + "\" to \"" + toObjects.getName() + "\"");
    sortMode.included = true;
    this.treeView = new TreeTableBuilder<Item>()
            .withProvider(this.pathModel)
            .withSortMode(sortMode)
            .withAutoExpand()
            .withSettings(session.getSettingsRegistry(), EXPLORER_SETTINGS_KEY)
            .build();
    // Shared by the combo and the ignore toolbar. It reruns the search on the captured
    // `fromIds`/`toIds` (the target stays unmarked in `fromIds`), swaps the model rows, and resets
    // the tree.
    Runnable onChange = () -> {
      // Checked before the rows are replaced. It is true when the previous result was a single
      // message row with no path, and in that case the new result is expanded two levels. This
      // local hides the field of the same name.
      boolean unreachable = pathModel.rows.length == 1 && (pathModel.rows[0] instanceof StringValue);
      pathModel.setPaths(computePaths(this.heapGraph, fromIds, toIds));
      this.treeView.clearModel();
      if (unreachable) {
        this.treeView.expandTwoLevels();
      }
    };
    JPanel topPanel = new JPanel(new GridBagLayout());
    // Path counts offered to the user; `PathCountRenderer` labels them.
    ComboBox pathCountCombo = SwingUtils.createComboBox(1, 10, 100, 500);
    pathCountCombo.setRenderer(new PathCountRenderer());
    pathCountCombo.setSelectedItem(this.pathCountPref.getValue());
    pathCountCombo.addItemListener(new SelectedItemListener() {
      @Override
      protected void onSelected(@NotNull ItemEvent e) {
        if (e == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The setting is stored before `onChange` runs, because `computePaths` reads the count
        // from it.
        PathsToObjectPanel.this.pathCountPref.setValue((Integer)e.getItem());
        onChange.run();
      }
    });
    // Label in column 0 with no extra width. The combo in column 1 takes the spare width through
    // its weight of 1.0.
    topPanel.add(SwingUtils.createLabel("Show {w}", pathCountCombo), new GridConstraints(0, 0, 1, 1, 0.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(0, 10, 0, 5)));
    topPanel.add(pathCountCombo, new GridConstraints(1, 0, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.NONE));
    // Shown only in this mode; its actions edit `ignoredRefs` and then call the same `onChange`.
    this.ignoreToolbar = new ToolbarPanel(onChange);
    GridBagPanelBuilder builder = new GridBagPanelBuilder(4, 5);
    builder.add(topPanel).setInsetBottom(5);
    builder.add(this.ignoreToolbar).setInsetTop(10).setInsetBottom(5);
    builder.addLabel();
    builder.addFillSpanning(new TreeScrollPane(this.treeView));
    this.component = builder.createPanel();
    this.component.setBorder(new EmptyBorder(5, 0, 0, 0));
    registerListeners();
    PopupMenus.setActionGroup(this.treeView, MenuBuilder.selectionMenu(session, ExpandMode.EXPAND_SELECTED));
    if (this.targetIsRoot && this.treeView.getSelectedRow() == 0) {
      this.treeView.selectRow(1);
    }
  }

  @Override
  @NotNull
  public final JComponent getComponent() {
    // A bare scroll pane in incoming-reference mode, and the assembled panel with the combo and
    // toolbar in paths-between mode.
    JComponent jComponent = this.component;
    if (jComponent == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return jComponent;
  }

  @Override
  @NotNull
  public final TreeTable<Item> getTreeTable() {
    TreeTable<Item> treeTable = this.treeView;
    if (treeTable == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return treeTable;
  }

  /**
   * Fills `refs` with up to `pathCountPref` paths from `fromObjects` to `toObjects`. Each returned
   * `NodeRef` is the target end of a path, and `getParent` walks back toward the start. The filter
   * is rebuilt on every call, so current settings and ignored edges take effect.
   */
  private NodeRef[] computePaths(HeapSnapshot heapGraph, ObjectNode fromObjects, ObjectNode toObjects) {
    ArrayList refs = new ArrayList();
    // Captured once here, so every edge in this search sees the same value.
    boolean ignoreSoftWeakRefs = this.ignoreSoftWeakRefsPref.getValue();
    PathFinder.findPaths(fromObjects, toObjects, new PathFinder.PathFilter() {
      @Override
      public boolean acceptNode(int nodeId) {
        return PathsToObjectPanel.this.pathFilter == null || PathsToObjectPanel.this.pathFilter.acceptNode(nodeId);
      }

      @Override
      public boolean acceptEdge(int sourceId, int edgeIndex) {
        if (PathsToObjectPanel.this.pathFilter != null && !PathsToObjectPanel.this.pathFilter.acceptEdge(sourceId, edgeIndex)) {
          return false;
        } else if (PathsToObjectPanel.this.pathFilter == null && ignoreSoftWeakRefs) {
          // Example: a non-strong edge that is final passes only when `targetIsFinalizer` is true.
          // A non-strong edge that is not final is always rejected while the preference is on.
          com.alvero.heap.convert.ReferenceFilter refFilter = PathsToObjectPanel.this.heapGraph.getGraphView();
          // Weak and soft references are skipped; final references only count when the target is a finalizer
          if (!refFilter.isStrongReference(sourceId, edgeIndex) && (!PathsToObjectPanel.this.targetIsFinalizer || !refFilter.isFinalReference(sourceId, edgeIndex))) {
            return false;
          }
        }
        // A linear scan, which is cheap because the user adds ignored edges one at a time.
        for (int i = 0; i < PathsToObjectPanel.this.ignoredRefs.size(); i++) {
          NodeRef ignored = PathsToObjectPanel.this.ignoredRefs.get(i);
          if (ignored.getNodeId() == sourceId && ignored.getEdgeIndex() == edgeIndex) {
            return false;
          }
        }
        return true;
      }
    }, heapGraph, this.pathCountPref.getValue(), refs);
    return (NodeRef[])refs.toArray(new NodeRef[0]);
  }

  @NotNull
  private List<TopicEntry> getTitles() {
    // Help topic chosen by mode, offered to the context's help action.
    List objects = this.pathsBetween ? List.of(pathsSection) : List.of(new TopicEntry(HelpTopics.OBJECTS_VIEW_EXPLORER, "Object explorer: incoming references"));
    if (objects == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return objects;
  }

  @Nullable
  private ObjectIndex getSelectedObjectRef() {
    // The object of the selected path row. It is null for message, truncation and array rows.
    NodeRef ref = getSelectedPath();
    return ref != null ? new ObjectIndex(ref.getNodeId()) : null;
  }

  @Nullable
  private IncomingRef getSelectedIncomingRef() {
    Object value = this.treeView.getSelectedObject();
    if (!(value instanceof ObjectRange)) {
      return null;
    }
    return ((ObjectRange)value).createDescriptor();
  }

  @Nullable
  private NodeRef getSelectedPath() {
    Object value = this.treeView.getSelectedObject();
    if (value instanceof NodeRef) {
      return (NodeRef)value;
    }
    return null;
  }

  @NotNull
  private int[] getTargetIds() {
    int[] iArr = this.targetIds;
    if (iArr == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return iArr;
  }

  /**
   * Called from each `PathTreeModel` constructor to build the Name, Retained Size and Shallow Size
   * columns. Paths-between mode sorts by name by default, and incoming mode sorts by retained
   * size.
   */
  protected void addColumns(@NotNull ColumnModel<Item> columnModel) {
    if (columnModel == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ColumnDefinition nameColumn = columnModel.addColumn(new ColumnDefinition("Name", new ItemComparator(this.heapGraph, this.referenceFilter), new ItemNode(this.session.getIcons(), this.heapGraph, this.referenceFilter)));
    ColumnDefinition retainedColumn = columnModel.addColumn(new ColumnDefinition("Retained Size", new RetainedSizeComparator(), new RetainedSizeCalculator(this.heapGraph, 0L, false), "Retained size of objects (in bytes)"));
    columnModel.addColumn(new ColumnDefinition("Shallow Size", new ShallowSizeComparator(), new ShallowSizeCalculator(this.heapGraph, false), "Shallow size of objects (in bytes)"));
    columnModel.setSortColumn(this.pathsBetween ? nameColumn : retainedColumn);
  }

  private static void runNow(Runnable runnable, Boolean ignored) {
    runnable.run();
  }

  /**
   * Supplies rows and children to the tree. Top-level rows come from `rows`. The non-null `paths`
   * marks paths-between mode, and `truncatedNodes` holds the elements after which long paths are
   * shortened.
   */
  public final class PathTreeModel extends AbstractTreeModel {
    protected Item[] rows;
    private NodeRef[] paths;
    /**
     * Cleared whenever a top-level path row is expanded, so it only holds marks for the row
     * expanded most recently.
     */
    private final HashSet<NodeRef> truncatedNodes;

    public PathTreeModel(@NotNull int[] targetIds) {
      super(Item.EMPTY);
      this.truncatedNodes = new HashSet();
      if (targetIds == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      ArrayList rows = new ArrayList();
      // In incoming mode the top-level rows are the target objects, sorted by `ItemLists`.
      ItemLists.addSortedIds(rows, PathsToObjectPanel.this.heapGraph, targetIds);
      setRows(Item.toArray(rows));
      PathsToObjectPanel.this.addColumns(getColumnModel());
    }

    public PathTreeModel(@NotNull NodeRef[] paths) {
      super(Item.EMPTY);
      this.truncatedNodes = new HashSet();
      if (paths == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      setPaths(paths);
      PathsToObjectPanel.this.addColumns(getColumnModel());
    }

    public void setRows(Item[] rows) {
      this.rows = rows;
    }

    /**
     * Keeps the full path list for `getChildren`, and adds one top-level row per distinct target
     * id, taking the first path seen for it. Example: for paths ending at A, A and B, the rows are
     * the first A path and the B path.
     */
    public void setPaths(NodeRef[] paths) {
      this.paths = paths;
      ArrayList elements = new ArrayList();
      IntSet ids = new IntSet();
      for (NodeRef ref : paths) {
        if (!ids.contains(ref.getNodeId())) {
          elements.add(ref);
          ids.add(ref.getNodeId());
        }
      }
      if (elements.isEmpty()) {
        // An empty result becomes a single message row; `onChange` uses that shape to decide
        // whether to expand two levels.
        elements.add(new StringValue(PathsToObjectPanel.this.unreachable ? "This object is unreachable from GC roots" : "No paths found"));
      } else if (PathsToObjectPanel.this.targetIsRoot) {
        // Appended after the path rows when the target was removed from the start set.
        elements.add(new StringValue("The object is a root itself. The paths from other roots to this object are shown."));
      }
      setRows(Item.toArray(elements));
    }

    /**
     * `TruncatedPathNode` extends `StringValue`, so it must be tested before the `StringValue`
     * branch, or it would become a leaf.
     */
    public boolean isLeafNode(@NotNull Item element) {
      if (element == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (element instanceof ArrayValue) {
        return ((ArrayValue)element).size() == 0;
      } else if (element instanceof NodeRef) {
        NodeRef ref = (NodeRef)element;
        // A ref that `isValidIn` the snapshot is a leaf. Otherwise paths-mode refs are leaves only
        // at a path's start (no parent), and incoming-mode refs can always be expanded.
        if (ref.isValidIn(PathsToObjectPanel.this.heapGraph)) {
          return true;
        } else if (this.paths != null) {
          return ref.getParent() == null;
        }
        return false;
      } else if (element instanceof TruncatedPathNode) {
        return false;
      } else if (element instanceof StringValue) {
        return true;
      } else {
        throw new UnexpectedTypeException(element);
      }
    }

    @NotNull
    protected Item[] getRows() {
      Item[] itemArr = this.rows;
      if (itemArr == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return itemArr;
    }

    @NotNull
    public Item[] getChildren(@NotNull Item element) {
      if (element == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (element instanceof ArrayValue) {
        ArrayValue array = (ArrayValue)element;
        ArrayList children = new ArrayList();
        ItemLists.addElements(children, PathsToObjectPanel.this.heapGraph, array);
        Item[] itemArr = Item.toArray(children);
        if (itemArr != null) {
          return itemArr;
        }
      } else if (element instanceof NodeRef) {
        NodeRef path = (NodeRef)element;
        if (path.isValidIn(PathsToObjectPanel.this.heapGraph)) {
          Item[] itemArr2 = Item.EMPTY;
          if (itemArr2 != null) {
            return itemArr2;
          }
        } else if (this.paths != null) {
          // A top-level path row. Its children are the step before the target in every stored path
          // that ends at this target, so one row gathers all paths found for that object.
          if (getParent(element) == null) {
            int targetId = path.getNodeId();
            ArrayList children = new ArrayList();
            this.truncatedNodes.clear();
            for (NodeRef eachPath : this.paths) {
              if (eachPath.getNodeId() == targetId) {
                NodeRef subPath = eachPath.getParent();
                // Each stored path must have at least one element before the target.
                if (subPath == null) {
                  Assertions.fail();
                }
                children.add(subPath);
                // Remember the element after which a long path gets shortened
                int pathLength = 0;
                // Example with the default limit of 100: the walk counts from `subPath`, and the
                // element reached after 100 steps (the 101st) is marked, then the loop stops.
                // Paths with 100 or fewer elements from `subPath` get no mark.
                for (NodeRef pathElement = subPath; pathElement != null; pathElement = pathElement.getParent()) {
                  if (pathLength == PathsToObjectPanel.halfPathLimit) {
                    this.truncatedNodes.add(pathElement);
                    break;
                  }
                  pathLength++;
                }
              }
            }
            Item[] itemArr3 = Item.toArray(children);
            if (itemArr3 != null) {
              return itemArr3;
            }
          } else {
            // A deeper row: its one child is the next element toward the start, unless that
            // element carries a truncation mark.
            NodeRef parent = path.getParent();
            if (parent == null) {
              Item[] itemArr4 = Item.EMPTY;
              if (itemArr4 != null) {
                return itemArr4;
              }
            } else if (this.truncatedNodes.contains(parent)) {
              int pathLength = 0;
              for (NodeRef pathElement = parent; pathElement != null; pathElement = pathElement.getParent()) {
                pathLength++;
              }
              // The remaining chain, counted from `parent`, is shortened only when it exceeds the
              // limit plus 5. Example: 150 elements give `omittedCount` 50, and `skipPath` is 50
              // steps up, so the last 100 elements remain. A 104-element remainder is shown whole.
              if (pathLength > PathsToObjectPanel.halfPathLimit + 5) {
                int omittedCount = pathLength - PathsToObjectPanel.halfPathLimit;
                NodeRef skipPath = parent;
                // Because `omittedCount` is less than `pathLength`, this walk stays within the
                // chain.
                for (int i = 0; i < omittedCount; i++) {
                  skipPath = skipPath.getParent();
                  if (skipPath == null) {
                    Assertions.fail();
                  }
                }
                Item[] itemArr5 = {new TruncatedPathNode("<" + omittedCount + " path elements were skipped>", skipPath)};
                if (itemArr5 != null) {
                  return itemArr5;
                }
              }
            }
            Item[] itemArr6 = {parent};
            if (itemArr6 != null) {
              return itemArr6;
            }
          }
        } else {
          // Incoming mode: every object in the heap is scanned for reference slots pointing at the
          // target, and each match becomes a `NodeRef` of the referrer id and slot index.
          int targetId = path.getNodeId();
          ArrayList children = new ArrayList();
          BoolFlag maxExceeded = new BoolFlag();
          BoolFlag arrayTruncated = new BoolFlag();
          ChunkStats stats = new ChunkStats();
          // Collects the objects referring to the target, limited in total and per array
          ChunkedScan scan = new ChunkedScan() {
            @Override
            protected boolean visit(int id) {
              // Counts matches within this one object. Only the first match in an object counts
              // toward `referrerLimit`.
              long matchesInEntity = 0;
              boolean isArray = PathsToObjectPanel.this.heapGraph.isArrayLike(id);
              int n = PathsToObjectPanel.this.heapGraph.getRefCount(id);
              for (int j = 0; j < n; j++) {
                if (PathsToObjectPanel.this.heapGraph.referenceAt(id, j) == targetId) {
                  // All updates to children, stats and the flags happen under this one lock, so
                  // the counts and the list stay consistent even if visit is called from several
                  // threads.
                  synchronized (children) {
                    if (matchesInEntity == 0) {
                      stats.recordMatch();
                      // Example: with limit 500, the 501st distinct referrer sets `maxExceeded`
                      // and returns false before any of its slots are added.
                      if (stats.getMatchCount() > PathsToObjectPanel.referrerLimit) {
                        maxExceeded.set(true);
                        return false;
                      }
                    }
                    matchesInEntity++;
                    // Example: an array with 30 matching slots and a limit of 20 adds slots for
                    // matches 1–20. The 21st sets `arrayTruncated` and leaves that array, while
                    // the scan goes on to other objects. Non-array objects add every matching
                    // slot.
                    if (isArray && matchesInEntity > PathsToObjectPanel.arrayElementLimit) {
                      arrayTruncated.set(true);
                      return true;
                    }
                    children.add(new NodeRef(id, j));
                  }
                }
              }
              return true;
            }
          };
          scan.runInChunks(PathsToObjectPanel.this.heapGraph.getObjectsSet());
          // A trailing note row tells which limit cut the list: the referrer count, the per-array
          // count, or both.
          if (maxExceeded.isSet()) {
            children.add(new NamedObjectsView(arrayTruncated.isSet() ? "and more from these and other objects..." : "and more from other objects..."));
          } else if (arrayTruncated.isSet()) {
            children.add(new NamedObjectsView("and more from these objects..."));
          }
          Item[] itemArr7 = Item.toArray(children);
          if (itemArr7 != null) {
            return itemArr7;
          }
        }
      } else if (element instanceof TruncatedPathNode) {
        // Expanding a skip marker yields the element from which the rest of the path continues.
        Item[] itemArr8 = {((TruncatedPathNode)element).targetPath};
        if (itemArr8 != null) {
          return itemArr8;
        }
      } else if (!(element instanceof StringValue)) {
        throw new UnexpectedTypeException(element);
      } else {
        Item[] itemArr9 = Item.EMPTY;
        if (itemArr9 != null) {
          return itemArr9;
        }
      }
      throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public Object getKey(@NotNull Item node) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (node instanceof NodeRef) {
        NodeRef nodeRef = (NodeRef)node;
        Long key = ByteUtils.composeLong(nodeRef.getNodeId(), nodeRef.getEdgeIndex());
        if (key != null) {
          return key;
        }
      } else if (node != null) {
        return node;
      }
      throw new IllegalStateException("Method must not return null");
    }

    @Override
    @NotNull
    public Object getKey(@NotNull Object object) {
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      Object keys = getKey((Item)object);
      if (keys == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return keys;
    }

    @Override
    public boolean isLeaf(@NotNull Object row) {
      if (row == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      return isLeafNode((Item)row);
    }

    @Override
    @NotNull
    public Object[] childrenOf(@NotNull Object row) {
      if (row == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      Item[] children = getChildren((Item)row);
      if (children == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return children;
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      Item[] rows = getRows();
      if (rows == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return rows;
    }
  }

  /**
   * A message row that stands for skipped path elements and holds where the path resumes. As a
   * `StringValue` subclass, it is treated as a message by the comparators.
   */
  static class TruncatedPathNode extends StringValue {
    @NotNull
    final NodeRef targetPath;

    public TruncatedPathNode(@NotNull String message, @NotNull NodeRef targetPath) {
      super(message);
      if (message == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (targetPath == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      this.targetPath = targetPath;
    }
  }

  /**
   * Orders rows by the retained size of a `NodeRef`'s object. Array and range rows count as 0, and
   * message rows as `Long.MAX_VALUE`, so they rank above any real size. Any other row type throws.
   */
  private final class RetainedSizeComparator implements Comparator {
    public int compareRetainedSize(Item value1, Item value2) {
      return MathUtil.compare(retainedSizeOf(value1), retainedSizeOf(value2));
    }

    private long retainedSizeOf(Object value) {
      if (value instanceof NodeRef) {
        return PathsToObjectPanel.this.heapGraph.getRetainedSizeRaw(((NodeRef)value).getNodeId());
      } else if ((value instanceof ObjectArrayValue) || (value instanceof ObjectRange)) {
        return 0L;
      } else if (value instanceof StringValue) {
        return Long.MAX_VALUE;
      } else {
        throw new UnexpectedTypeException(value);
      }
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareRetainedSize((Item)o1, (Item)o2);
    }
  }

  /**
   * Like the retained comparator, but uses shallow sizes, and an `ObjectRange` row counts as its
   * total size instead of 0.
   */
  private final class ShallowSizeComparator implements Comparator {
    public int compareShallowSize(Item value1, Item value2) {
      return MathUtil.compare(shallowSizeOf(value1), shallowSizeOf(value2));
    }

    private long shallowSizeOf(Object value) {
      if (value instanceof NodeRef) {
        return PathsToObjectPanel.this.heapGraph.getShallowSizeRaw(((NodeRef)value).getNodeId());
      } else if (value instanceof ObjectArrayValue) {
        return 0L;
      } else if (value instanceof ObjectRange) {
        return ((ObjectRange)value).getTotalSize();
      } else if (value instanceof StringValue) {
        return Long.MAX_VALUE;
      } else {
        throw new UnexpectedTypeException(value);
      }
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareShallowSize((Item)o1, (Item)o2);
    }
  }

  /**
   * Holds the ignore actions. Each one changes `ignoredRefs` and then runs the shared `onChange`
   * to recompute paths; their `prepare` methods set enabled state from the current list or
   * selection.
   */
  private final class ToolbarPanel extends JPanel {
    private final Runnable onChange;

    public ToolbarPanel(@NotNull Runnable onChange) {
      super(new BorderLayout());
      if (onChange == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      this.onChange = onChange;
      add(new ToolbarLayout(new ActionGroup(new IgnoreRefAction(), new UndoLastIgnoreAction(), new UndoAllIgnoresAction()), 0), "Center");
    }

    private final class IgnoreRefAction extends ToolbarAction {
      public IgnoreRefAction() {
        setText2("Ignore Selected Reference{I}");
        setFocusable(false);
      }

      @Override
      public void perform(@NotNull DataContext context) {
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        NodeRef ref = getSelectedIgnorable();
        // The same edge can be added more than once; undo-last then removes one copy.
        PathsToObjectPanel.this.ignoredRefs.add(ref);
        ToolbarPanel.this.onChange.run();
      }

      @Override
      public void prepare(@NotNull DataContext context) {
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        setEnabled(getSelectedIgnorable() != null);
      }

      /**
       * Only a selected `NodeRef` whose edge index is not -1 can be ignored. `prepare` enables the
       * action by the same test, so `perform` normally gets a non-null ref.
       */
      private NodeRef getSelectedIgnorable() {
        Object value = PathsToObjectPanel.this.treeView.getSelectedObject();
        if (!(value instanceof NodeRef)) {
          return null;
        }
        NodeRef path = (NodeRef)value;
        if (path.getEdgeIndex() == -1) {
          return null;
        }
        return path;
      }
    }

    private final class UndoLastIgnoreAction extends ToolbarAction {
      public UndoLastIgnoreAction() {
        setText2("Undo Last Ignored Ref{L}");
        setFocusable(false);
      }

      @Override
      public void perform(@NotNull DataContext context) {
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Does nothing on an empty list.
        if (PathsToObjectPanel.this.ignoredRefs.isEmpty()) {
          return;
        }
        PathsToObjectPanel.this.ignoredRefs.remove(PathsToObjectPanel.this.ignoredRefs.size() - 1);
        ToolbarPanel.this.onChange.run();
      }

      @Override
      public void prepare(@NotNull DataContext context) {
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        setEnabled(!PathsToObjectPanel.this.ignoredRefs.isEmpty());
      }
    }

    private final class UndoAllIgnoresAction extends ToolbarAction {
      public UndoAllIgnoresAction() {
        setFocusable(false);
      }

      @Override
      public void perform(@NotNull DataContext context) {
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        PathsToObjectPanel.this.ignoredRefs.clear();
        ToolbarPanel.this.onChange.run();
      }

      @Override
      public void prepare(@NotNull DataContext context) {
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The label is refreshed on each `prepare`, so it shows the current number of ignored
        // edges.
        setText2("Undo All Ignored Refs (" + PathsToObjectPanel.this.ignoredRefs.size() + "){A}");
        setEnabled(!PathsToObjectPanel.this.ignoredRefs.isEmpty());
      }
    }
  }

  /**
   * Labels the combo's counts: 1 becomes "Shortest path", and, for example, 100 becomes "100
   * shortest paths". Non-positive counts fail an assertion.
   */
  private static final class PathCountRenderer extends ValueRenderer {
    protected void renderCount(@NotNull Integer value) {
      if (value == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      int count = value;
      if (count <= 0) {
        Assertions.fail();
      }
      String label = count == 1 ? "Shortest path" : (count + " shortest paths");
      appendText(label);
    }

    @Override
    protected void renderValue(@NotNull Object object) {
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      renderCount((Integer)object);
    }
  }
}
