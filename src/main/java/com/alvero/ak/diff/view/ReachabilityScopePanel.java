/*
 * Shows one table row per reachability level (strong, weak or soft, finalizer, unreachable) for a
 * given object set, with object count, shallow size and retained size. ScopeModel splits the set
 * by heapModel.getReferenceKind into four markers, sizes each part as a task on the shared
 * ParallelExecutor pool and caches the resulting rows. Columns are shown against the whole set's
 * totals. The ReferrerProvider turns the selected row into an IncomingRef that merges its objects
 * into a caller's set, and context keys publish that selection, a help topic and the whole set.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.MenuBuilder;
import com.alvero.actions.ExpandNodeAction;
import com.alvero.component.SessionComponent;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.heap.stats.SizeCalculator;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ReferrerProvider;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoComparator;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.Checks;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reachability scope selector panel
 */
public final class ReachabilityScopePanel extends JPanel implements ComponentSource< ObjectInfo> {

  public static final boolean DEBUG_ENABLED = false;

  @NotNull
  private final TreeTable<ObjectInfo> table;
  @NotNull
  private final HeapSnapshot heapModel;

  /**
   * The set split into scopes, the source of the column baselines and the value published under
   * DataKeys.ObjectKey.
   */
  @NotNull
  private final ObjectNode objectSet;

  @NotNull
  private final ReferrerProvider< ObjectInfo> descriptionProvider;

  /**
   * Stored under "reachability-scope.show-empty" with default true; ScopeModel's row filter reads
   * it each time it tests a row.
   */
  @NotNull
  private final BooleanSetting showEmptyOption;

  @NotNull
  @Override
  public JComponent getComponent() {
    return this;
  }

  @NotNull
  @Override
  public TreeTable<ObjectInfo> getTreeTable() {
    return table;
  }

  public ReachabilityScopePanel(@NotNull final SessionComponent component, @NotNull final HeapSnapshot hs,
                                @NotNull final ObjectNode objectSet)
  {
    super(new GridBagLayout());

    final SettingsRegistry settings = component.getSettingsRegistry();
    showEmptyOption = new BooleanSetting(settings, "reachability-scope.show-empty", true);

    this.heapModel = hs;
    this.objectSet = objectSet;
    // Built before the table because it is the table's provider; its constructor computes the
    // column baselines from the whole objectSet.
    final ScopeModel model = new ScopeModel();

    table = new TreeTableBuilder< ObjectInfo>()
        .withProvider(model)
        .withName("No objects to show")
        .withSortModeName("Reachability scope")
        .withHeaderSticky()
        .setAutoSort(false)
        .withSettings(settings, "reachability")
        .build();

    final TreeScrollPane scrollPane = new TreeScrollPane(table);
    add(scrollPane, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));

    // hasEmptyScope is set only inside buildScopes, so the checkbox is added only if that
    // computation has already run by this point and found an empty level.
    if (model.hasEmptyScope) {
      final JCheckBox checkBox
          = SwingUtils.bindCheckBox(SwingUtils.createCheckBox("Show empty scopes{e}"), showEmptyOption,
          aBoolean -> table.clearModel());
      add(checkBox, new GridConstraints(0, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(3, 5, 3, 0)));
    }

    PopupMenus.setActionGroup(table, MenuBuilder.selectionMenu(component, ExpandNodeAction.ExpandMode.NO_EXPAND_FOR_A_LIST));

    // Takes the table, so it must be created after it; an empty level yields null and therefore no
    // IncomingRef.
    descriptionProvider = new ReferrerProvider< ObjectInfo>(table) {
      @Nullable
      @Override
      protected IncomingRef createEntry(@NotNull ObjectInfo info) {
        final ScopeEntry entry = infoOf(info);
        if (entry.objects.isEmpty()) {
          return null;
        }
        return new IncomingRef() {
          @Override
          public String getTitle() {
            return entry.type.title;
          }

          @Override
          public String getDescription() {
            return entry.type.description;
          }

          @Override
          public void collect(@NotNull ObjectNode objset) {
            // Merges this level's objects into the caller-supplied set.
            objset.union(entry.objects);
          }
        };
      }
    };

    // Publishes the help topic list, the current IncomingRef and the whole object set to context
    // consumers through method references, so values are fetched on demand.
    ContextUtil.putValue(this, DataKeys.BindingsKey, this:: scopeColumns);
    ContextUtil.putValue(this, DataKeys.SelectionKey, this:: descriptionOf);
    ContextUtil.putValue(this, DataKeys.ObjectKey, this:: getObjectSet);
  }

  private final class ScopeModel extends ObjectInfoList {
    boolean hasEmptyScope;

    public ScopeModel() {
      // Empty scopes are listed only when the option is on
      super(info -> {
        if (showEmptyOption.getValue()) {
          return true;
        }
        return !infoOf(info).objects.isEmpty();
      });
      final SizeCalculator sizeCalc = heapModel.getSizeCalculator();
      final int total = objectSet.getCount();
      final long shallowtotal = sizeCalc.sizeOf(objectSet);
      // These whole-set totals become the baselines that the Objects, Shallow Size and Retained
      // Size columns are shown against.
      final long retainedtotal = sizeCalc.sizeOfSet(objectSet);

      final CountValueColumn countColumn = new CountValueColumn();
      countColumn.setDelay(total);

      final ShallowSizeCell shallowColumn = new ShallowSizeCell();
      shallowColumn.setBaseShallow(shallowtotal);

      final RetainedSizeCell retainedColumn = new RetainedSizeCell();
      retainedColumn.setBaseRetained(retainedtotal);

      addColumn(new ColumnDefinition<ObjectInfo>("Description", new DescriptionComparator(), new DescriptionRenderer()));
      // Objects is registered as the sorted column; the comparators for the other columns are
      // shown below or in sibling classes.
      addSortedColumn(new ColumnDefinition<ObjectInfo>("Objects", new ClassIdComparator(),
          countColumn, "Number of objects"));
      addColumn(new ColumnDefinition<ObjectInfo>("Shallow Size", new ShallowSizeComparator(),
          shallowColumn, "Shallow size of objects (in bytes)"));
      addColumn(new ColumnDefinition<ObjectInfo>("Retained Size", new RetainedSizeComparator(),
          retainedColumn, "Retained size of objects (in bytes)"));
    }

    /**
     * Filled on the first buildScopes call and returned as is afterwards, so the partitioning and
     * sizing run once per model.
     */
    private ObjectInfo[] cachedInfos;

    @NotNull
    protected ObjectInfo[] buildScopes() {
      if (cachedInfos == null) {
        final ObjectNode red = heapModel.acquireMarker();
        final ObjectNode yellow = heapModel.acquireMarker();
        final ObjectNode green = heapModel.acquireMarker();
        final ObjectNode black = heapModel.acquireMarker();

        final BitMarkerIterator iterator = objectSet.iterator();
        // Each index of objectSet is marked in exactly one marker, chosen by its level; for 10
        // objects with 7 strong and 3 unreachable, red gets 7, black gets 3, and yellow and green
        // stay empty.
        while (iterator.advance()) {
          final int index = iterator.getMyValue();
          final ReachabilityLevel refType = heapModel.getReferenceKind(index);
          switch (refType) {
            case STRONG:
              red.mark(index);
              break;
            case WEAK_OR_SOFT:
              yellow.mark(index);
              break;
            case FINALIZER:
              green.mark(index);
              break;
            case UNREACHABLE:
              black.mark(index);
              break;
            default:
              // A level outside the four handled cases goes to Checks.unreachable.
              Checks.unreachable();
          }
        }

        final ArrayList<ScopeEntry> pairs = new ArrayList<ScopeEntry>();
        // This fixed order is the row order, because collectResults returns results in submission
        // order.
        pairs.add(new ScopeEntry(ReachabilityLevel.STRONG, red));
        pairs.add(new ScopeEntry(ReachabilityLevel.WEAK_OR_SOFT, yellow));
        pairs.add(new ScopeEntry(ReachabilityLevel.FINALIZER, green));
        pairs.add(new ScopeEntry(ReachabilityLevel.UNREACHABLE, black));

        final ParallelExecutor<ObjectInfo> executor = new ParallelExecutor<ObjectInfo>();
        for (final ScopeEntry p : pairs) {
          // Each level is counted and sized in its own pool task; a level with zero objects sets
          // hasEmptyScope, as yellow and green would in the example above.
          executor.submitCallable(() -> {
            final ObjectNode objects = p.objects;
            final int size = objects.getCount();
            if (size == 0) {
              hasEmptyScope = true;
            }

            final SizeCalculator sizeCalc = heapModel.getSizeCalculator();
            return new ObjectInfo(p, size, sizeCalc.sizeOf(objects),
                sizeCalc.sizeOfSet(objects), Integer.MIN_VALUE, Long.MIN_VALUE);
          });
        }
        // Blocks until all four tasks finish; a failure in any task surfaces as a WrappedException
        // from collectResults.
        final ArrayList<ObjectInfo> results = executor.collectResults();
        cachedInfos = ObjectInfo.toArray(results);
      }
      return cachedInfos;
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      return buildScopes();
    }
  }

  /**
   * Orders rows by the natural order of their ReachabilityLevel, which for an enum is declaration
   * order.
   */
  private static final class DescriptionComparator extends ObjectInfoComparator {
    @Override
    public int compareObjects(ObjectInfo obj1, ObjectInfo obj2) {
      return (( ScopeEntry)obj1.payload).type.compareTo((( ScopeEntry)obj2.payload). type);
    }
  }

  @SuppressWarnings("SameParameterValue")
  private static final class ScopeEntry {
    @NotNull
    final ReachabilityLevel type;
    @NotNull
    final ObjectNode objects;

    public ScopeEntry(@NotNull ReachabilityLevel type, @NotNull ObjectNode objects) {
      this.type = type;
      this.objects = objects;
    }
  }

  private static final class DescriptionRenderer extends CellRendererBase< ObjectInfo> {
    protected final void render(@NotNull CellContext< ? extends ObjectInfo> c) {
      final ObjectInfo object = c.value;
      // Rows whose payload is not a ScopeEntry are left with nothing appended.
      if (object. payload instanceof ScopeEntry) {
        final ReachabilityLevel type = infoOf(object).type;
        appendIcon(type.icon);
        appendGap(Spacing.GAP_SMALL);
        appendText(type.description);
      }
    }
  }

  @NotNull
  private List<TopicEntry> scopeColumns() {
    return List.of(new TopicEntry(HelpTopics.AgentTopics.REACHABILITY, "Reachability scopes"));
  }

  @Nullable
  private IncomingRef descriptionOf() {
    return descriptionProvider.current();
  }

  @NotNull
  private ObjectNode getObjectSet() {
    return objectSet;
  }

  @NotNull
  private static ScopeEntry infoOf(@NotNull ObjectInfo info) {
    return (ScopeEntry)info.payload;
  }
}
