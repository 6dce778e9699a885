/*
 * Shows heap modules (PathEntry) and AppDomains as a tree table whose "Classes" column reports how
 * many classes each row accounts for. Counting is lazy: the first countClasses call triggers
 * ensureCounts, which walks the heap view once and fills two CaptureView tallies keyed by frame
 * id; every later call reads those tallies. countClasses reads the domain tally when the heap view
 * is full and the module tally otherwise, and a domain row sums the counts of all its modules.
 * describe and getTooltipText build the "Loaded from"/"Loaded in" strings used by
 * getShortDescription and getDescription.
 */
package com.alvero.ak.diff.view;

import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.dominator.RetainedNode;
import com.alvero.ak.dominator.RetainedSizeCalculator;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.AppDomain;
import com.alvero.heap.stats.CacheableItem;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathEntry;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;
import com.alvero.util.Checks;
import com.alvero.util.CaptureView;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Shows lists of all AppDomains in the heap or lists of all application modules.
 */
public final class DomainModuleView extends ObjectListPanel {

    /**
     * Per-frame-id tallies that stay null until ensureCounts, which assigns both together, so
     * testing this one field is enough to know both exist.
     */
    private CaptureView classCountsByModule;
    private CaptureView classCountsByDomain;



    public DomainModuleView(@NotNull SessionComponent session, @NotNull HeapSnapshot snapshot, @NotNull ObjectNode objectSet) {
        super(session, "Module", snapshot, objectSet, "clr-modules", createTitleDescriptor());

        // With a partial object set the last column is switched off both on its column-model entry
        // and through the table, so the two stay in agreement.
        if (!heapView.isFull()) {
            // Hide the last column when the object set is not full
            int columnCount = table.getTableModel().getColumnCount();
            table.getColumnByModel(columnCount - 1).visible = false;
            table.setColumnVisible(columnCount - 1, false);
        }

        // Runs after any column hiding, so the tree opens two levels deep with its final column
        // layout.
        table.expandTwoLevels();
    }

    /**
     * Report title for export; the included flag is set before the name is handed to the
     * superclass constructor.
     */
    private static ReportName createTitleDescriptor() {
        ReportName report = new ReportName("Domains and modules");
        report.included = true;
        return report;
    }

    /**
     * Idempotent: the null check makes the heap walk happen at most once per view. For each object
     * in heapView, a class object with frame id 7 is added as add(7, objectIndex) to the domain
     * tally, and any other object in frame 7 whose class id is 42 is added as add(7, 42) to the
     * module tally.
     */
    private void ensureCounts() {
        if (classCountsByModule != null) {
            return;
        }
        classCountsByModule = new CaptureView();
        classCountsByDomain = new CaptureView();
        // Frame ids are narrowed to int here, and countClasses narrows module ids the same way, so
        // lookups use the same keys as the ones stored.
        for (BitMarkerIterator iter = heapView.iterator(); iter.advance();) {
            int objectIndex = iter.getMyValue();
            if (snapshot.isClassObject(objectIndex)) {
                classCountsByDomain.add((int) snapshot.getFrame(objectIndex).getId(), objectIndex);
            } else {
                classCountsByModule.add((int) snapshot.getFrame(objectIndex).getId(), snapshot.getClassId(objectIndex));
            }
        }
    }

    @Override
    public RetainedSizeCalculator<CacheableItem> createCalculator(ObjectNode objectNode) {
        // The retained-size calculator comes from the memory part that owns the given node, not
        // from this view.
        return objectNode.getMemPart().getObjectRetainedSize(objectNode);
    }

    /**
     * Only AppDomain instances count as class-loader nodes, and isRoot relies on this test to
     * choose the tree roots.
     */
    protected boolean isClassLoaderNode(CacheableItem obj) {
        return obj instanceof AppDomain;
    }

    @Override
    protected boolean isSelectionExpanded() {
        return true;
    }

    /**
     * Accepts only PathEntry parents and calls Checks.fail for anything else; the result is a
     * one-element array holding the domain that the module belongs to.
     */
    protected CacheableItem[] getChildNodes(@NotNull CacheableItem parent) {
        assert parent != null;
        if (!(parent instanceof PathEntry)) {
            Checks.fail();
        }
        AppDomain domain = heapView.getMemPart().getDomainOf((PathEntry) parent);
        return new AppDomain[] { domain };
    }

    /**
     * Returns null for every item, so getNote also returns null for every row.
     */
    public String getDetail(CacheableItem it) {
        return null;
    }

    @Override
    @NotNull
    public String getDescription(RetainedNode obj) {
        // Requires the node to be a CacheableItem; any other RetainedNode makes the cast throw.
        String tooltip = getTooltipText((CacheableItem) obj);
        assert tooltip != null;
        return tooltip;
    }

    @Override
    @NotNull
    public String getShortDescription(RetainedNode obj) {
        String desc = describe((CacheableItem) obj);
        assert desc != null;
        return desc;
    }

    /**
     * Gives the short form: file name for a module, domain name otherwise. Anything that is not a
     * PathEntry is cast to AppDomain, so another type throws ClassCastException.
     */
    @NotNull
    public String describe(CacheableItem obj) {
        if (obj instanceof PathEntry) {
            String desc = "Loaded from '" + ((PathEntry) obj).getFileName() + "'";
            assert desc != null;
            return desc;
        }
        else {
            String desc = "Loaded in '" + ((AppDomain) obj).getName() + "'";
            assert desc != null;
            return desc;
        }
    }

    @Override
    public String getNote(RetainedNode obj) {
        return getDetail((CacheableItem) obj);
    }

    @NotNull
    public String getTooltipText(CacheableItem cell) {
        if (cell instanceof PathEntry) {
            String text = "Loaded from '" + ((PathEntry) cell).getPath() + "'";
            assert text != null;
            return text;
        }
        else {
            AppDomain domain = (AppDomain) cell;
            if (domain.appPath == null) {
                String text = "Loaded in '" + domain.getName() + "'";
                assert text != null;
                return text;
            }
            else {
                String text = "Loaded in '" + domain.getName() + " (" + domain.appPath + ")'";
                assert text != null;
                return text;
            }
        }
    }

    @Override
    protected RetainedNode[] getChildren(@NotNull RetainedNode obj) {
        assert obj != null;
        return getChildNodes((CacheableItem) obj);
    }

    @Override
    public void addColumns(@NotNull ColumnModel model) {
        assert model != null;
        // The sort comparator and the cell calculator both call countModuleClasses, so the column
        // sorts by exactly the value it shows.
        model.addColumn(new ColumnDefinition<>("Classes", Comparator.comparingInt(this::countModuleClasses), new ColumnCalculator<ObjectInfo>() {
            @Override
            protected void calculate(@NotNull ObjectInfo objectInfo) {
                assert objectInfo != null;
                setValue(countModuleClasses(objectInfo));
            }
        }, "Number of classes loaded from this module"));
    }

    /**
     * The heap view's isFull flag decides which tally is read. Both tallies are filled by the same
     * ensureCounts pass, so switching between them never triggers a second heap walk.
     */
    private int countClasses(@NotNull PathEntry module) {
        assert module != null;
        ensureCounts();
        long moduleId = module.getId();
        if (heapView.isFull()) {
            return classCountsByDomain.count((int) moduleId);
        }
        return classCountsByModule.count((int) moduleId);
    }

    /**
     * A domain row calls countClasses once per module, but only the first of these calls builds
     * the tallies.
     */
    private int countModuleClasses(ObjectInfo info) {
        if (info.payload instanceof PathEntry) {
            return countClasses((PathEntry) info.payload);
        } else {
            int sum = 0;
            for (PathEntry module : snapshot.getEntriesOf((AppDomain) info.payload)) {
                sum += countClasses(module);
            }
            return sum;
        }
    }

    @Override
    protected boolean isRoot(RetainedNode obj) {
        return isClassLoaderNode((CacheableItem) obj);
    }

    @Override
    @NotNull
    public RetainedNode getObjectAt(int objectIndex) {
        RetainedNode it = getFrameAt(objectIndex);
        assert it != null;
        return it;
    }

    /**
     * Maps any object index to the frame (module) that holds it; getObjectAt passes this result
     * straight through.
     */
    @NotNull
    public PathEntry getFrameAt(int objectIndex) {
        PathEntry frame = snapshot.getFrame(objectIndex);
        assert frame != null;
        return frame;
    }

    @Override
    protected List<? extends TopicEntry> getDetailItems() {
        // A single help entry pointing to the modules topic.
        return List.of(new TopicEntry(HelpTopics.SetupTopics.MODULES, "Domains and modules"));
    }
}
