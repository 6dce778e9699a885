/*
 * Builds the rows of a snapshot list as a tree model. Files from the catalog are bucketed by
 * session id, and when grouping by name is on, a session with two or more files becomes one header
 * row whose children are those files. Four column definitions (name, annotation, time, size) sort
 * and render the same rows. The groups map is filled by buildRows and read later by getChildren,
 * getSize and getTime, so header lookups rely on a rebuild having run first. A header's time is
 * its group's earliest creation time and its size the sum of its files.
 */
package com.alvero.snapshot;

import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.util.CollectionUtils;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.collections.primitive.GroupedMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SnapshotTable extends AbstractTreeModel {
    /**
     * Session id to the files of that session, refilled on each buildRows call; header rows look
     * their files up here by session id.
     */
    @NotNull private final GroupedMap<ArrayList<SnapshotFile>> groups = new GroupedMap<>();
    @NotNull private final SnapshotManager registry;
    @NotNull private final SnapshotCatalog store;
    /**
     * Read on each rebuild; when false every file is a top-level row and no headers are made.
     */
    boolean groupByName;
    @NotNull private final Icons settings;

    public SnapshotTable(@NotNull SessionComponent sc, boolean groupByName) {
        super(SnapshotNode.EMPTY);
        registry = sc.getSnapshotManager();
        store = sc.getSnapshotCatalog();
        settings = sc.getIcons();
        this.groupByName = groupByName;
        // Name and annotation sort case-insensitively, while time and size sort by the long values
        // getTime and getSize give, so headers sort by their group's earliest time and total size;
        // Time is the one column added through addSortedColumn.
        addColumn(new ColumnDefinition<SnapshotNode>("Name", new NameComparator(), new NameColumn()));
        addColumn(new ColumnDefinition<SnapshotNode>("Annotation", new AnnotationComparator(), new AnnotationColumn(), "Free-form text description stored directly in the snapshot file"));
        addSortedColumn(new ColumnDefinition<>("Time", Comparator.comparingLong(this::getTime), new TimeColumn(), "Snapshot creation date/time"));
        addColumn(new ColumnDefinition<SnapshotNode>("Size", Comparator.comparingLong(this::getSize), new CellRendererBase<SnapshotNode>() {
            @Override @NotNull public CellEditorFactory.Alignment getAlignment() {
                return CellEditorFactory.Alignment.RIGHT;
            }
            @Override protected final void render(@NotNull CellContext<? extends SnapshotNode> cc) {
                long size = SnapshotTable.this.getSize(cc.value);
                // Sizes below 1048576 bytes print as the fixed text "< 1 MB"; a 3145728-byte file
                // goes to formatMegabytes instead.
                appendText(size < 1048576L ? "< 1 MB" : ValueFormatter.formatMegabytes(size));
            }
        }, "Snapshot file size"));
    }

    @NotNull
    protected SnapshotNode[] buildRows() {
        // Cleared first so sessions whose snapshots are gone leave no group behind.
        groups.clear();
        for (SnapshotFile r : store.getExistingSnapshots()) {
            // Files are bucketed by the session id in their header, so snapshots sharing an id end
            // up in one list.
            long id = r.source.sessionId;
            CollectionUtils.getOrCreateListByLong(groups, id).add(r);
        }
        ArrayList<SnapshotNode> nodes = new ArrayList<>();
        // several snapshots of one session are shown under a group header when grouping is on
        groups.forEachEntry((id, files) -> {
            // Session id 0 is never grouped, and a session with one file stays a plain row; e.g.
            // with grouping on, three files of session 7 give one header, while the single file of
            // session 9 is added as itself.
            if (groupByName && id != 0 && files.size() > 1) {
                // The header takes its id from the first file, which equals the map key because
                // files were bucketed by that id.
                SnapshotHeader h = files.get(0).source;
                nodes.add(new GroupHeader(h.sessionId, getGroupName(files)));
            } else {
                CollectionUtils.addAll(nodes, files);
            }
            return true;
        });
        return nodes.toArray(SnapshotNode.EMPTY);
    }

    /**
     * Names a group after the session name of its first file; it is called only for lists of two
     * or more, and Checks.fail marks a smaller list as a broken precondition.
     */
    private static String getGroupName(ArrayList<SnapshotFile> files) {
        if (files.size() <= 1) Checks.fail();
        return files.get(0).source.sessionName;
    }

    /**
     * A file's size is its length on disk; a header's size is the sum over its group, e.g. files
     * of 2 MB and 3 MB give 5 MB; any other node counts as 0.
     */
    private long getSize(@NotNull SnapshotNode rr) {
        long s = 0;
        if (rr instanceof SnapshotFile) s += ((SnapshotFile) rr).file.length();
        else if (rr instanceof GroupHeader) {
            GroupHeader g = (GroupHeader) rr;
            for (SnapshotFile r1 : groups.get(g.sessionId)) s += r1.file.length();
        }
        return s;
    }

    /**
     * A header takes the earliest creation time of its files, e.g. 500, 300 and 400 give 300; in
     * the loop 0 stands for no time yet, and any other node type yields 0.
     */
    private long getTime(@NotNull SnapshotNode rr) {
        long ts = 0;
        if (rr instanceof SnapshotFile) ts = ((SnapshotFile) rr).creationTime;
        else if (rr instanceof GroupHeader) {
            GroupHeader g = (GroupHeader) rr;
            for (SnapshotFile r1 : groups.get(g.sessionId)) {
                long ts1 = r1.creationTime;
                if (ts == 0 || ts > ts1) ts = ts1;
            }
        }
        return ts;
    }

    @Override @NotNull
    public Object getKey(@NotNull Object node) {
        return getRowKey((SnapshotNode) node);
    }

    /**
     * Keys stay equal across rebuilds even though buildRows makes new header objects: a header is
     * keyed by its boxed session id, a file by its File, anything else by itself.
     */
    @NotNull
    public Object getRowKey(@NotNull SnapshotNode rr) {
        if (rr instanceof GroupHeader) return ((GroupHeader) rr).sessionId;
        if (rr instanceof SnapshotFile) return ((SnapshotFile) rr).file;
        return rr;
    }

    @NotNull
    protected SnapshotNode[] getChildren(@NotNull SnapshotNode n) {
        if (n instanceof GroupHeader) {
            GroupHeader g = (GroupHeader) n;
            ArrayList<SnapshotFile> files = groups.get(g.sessionId);
            // A header is only made for two or more files, so a shorter list here means groups no
            // longer matches the rows shown.
            if (files.size() <= 1) Checks.fail();
            return files.toArray(new SnapshotFile[0]);
        }
        // Files are leaves.
        if (n instanceof SnapshotFile) return SnapshotFile.EMPTY;
        throw new UnexpectedTypeException(n);
    }

    @Override @NotNull
    protected Object[] getElements() {
        // Every call rebuilds the rows and the groups map from the catalog's current snapshot
        // list.
        return buildRows();
    }

    @Override @NotNull
    protected Object[] childrenOf(@NotNull Object node) {
        return getChildren((SnapshotNode) node);
    }

    /**
     * Sorts by annotation ignoring case; headers count as an empty annotation, so in ascending
     * order they come before any file that has one.
     */
    private static final class AnnotationComparator implements Comparator<SnapshotNode> {
        @NotNull
        private String getAnnotationText(SnapshotNode n) {
            if (n instanceof GroupHeader) return "";
            if (n instanceof SnapshotFile) return ((SnapshotFile)n).getAnnotation();
            throw new UnexpectedTypeException(n);
        }
        public int compare(SnapshotNode a, SnapshotNode b) {
            return getAnnotationText(a).compareToIgnoreCase(getAnnotationText(b));
        }
    }


    /**
     * Sorts headers by label and files by file name, ignoring case, so headers and files
     * interleave alphabetically.
     */
    private static final class NameComparator implements Comparator<SnapshotNode> {
        private String getName(SnapshotNode r) {
            if (r instanceof GroupHeader) return ((GroupHeader) r).label;
            if (r instanceof SnapshotFile) return ((SnapshotFile) r).getFileName();
            throw new UnexpectedTypeException(r);
        }
        public int compare(SnapshotNode a, SnapshotNode b) {
            return getName(a).compareToIgnoreCase(getName(b));
        }
    }


    /**
     * Draws the name cell: group icon and emphasized label for a header; for a file an "[Opened]"
     * mark when the manager has it open, an icon and the display name, plus the full path as
     * tooltip.
     */
    private final class NameColumn extends CellRendererBase<SnapshotNode> {
        /**
         * System icons for folders and drives, fetched from FileSystemView on first use and reused
         * for every later folder or drive this renderer draws.
         */
        @Nullable private Icon folderIcon;
        @Nullable private Icon driveIcon;

        @Override protected final void render(@NotNull CellContext<? extends SnapshotNode> cc) {
            SnapshotNode n = cc.value;
            if (n instanceof GroupHeader) {
                GroupHeader g = (GroupHeader) n;
                append(settings.groupIcon);
                append(Spacing.GAP_SMALL);
                append(g.label, TextStyles.EMPHASIS);
            } else if (n instanceof SnapshotFile) {
                SnapshotFile r = (SnapshotFile) n;
                File file = r.file;
                if (registry.isOpen(file)) {
                    append("[Opened]", TextStyles.HIGHLIGHT);
                    append(Spacing.GAP_SMALL);
                }
                Icon icon;
                if (FileUtils.isFolder(file)) {
                    icon = folderIcon;
                    if (icon == null) {
                        icon = FileSystemView.getFileSystemView().getSystemIcon(file);
                        folderIcon = icon;
                    }
                    append(icon);
                } else if (FileUtils.isDrive(file)) {
                    icon = driveIcon;
                    if (icon == null) {
                        icon = FileSystemView.getFileSystemView().getSystemIcon(file);
                        driveIcon = icon;
                    }
                    append(icon);
                } else append(r.source.getIcon(settings));
                append(Spacing.GAP_SMALL);
                appendText(FileUtils.getDisplayName(r.file.getName()));
                // The path is only computed when the cell is rendered for a tooltip.
                if (cc.forTooltip) cc.tooltipText = FileUtils.getPath(file);
            } else throw new UnexpectedTypeException(n);
        }
    }


    private static final class AnnotationColumn extends CellRendererBase<SnapshotNode> {
        @Override protected final void render(@NotNull CellContext<? extends SnapshotNode> cc) {
            SnapshotNode n = cc.value;
            // A group header has no annotation: its cell stays empty.
            if (n instanceof GroupHeader) return;
            else if (n instanceof SnapshotFile) {
                SnapshotFile r = (SnapshotFile) n;
                String text = r.getAnnotation();
                // An empty annotation appends nothing, leaving the cell blank like a header's.
                if (!text.isEmpty()) appendText(text);
            } else throw new UnexpectedTypeException(n);
        }
    }


    /**
     * Right-aligned relative date; for a header this is the earliest time in its group, taken from
     * getTime.
     */
    private final class TimeColumn extends CellRendererBase<SnapshotNode> {
        @Override public @NotNull CellEditorFactory.Alignment getAlignment() {
            return CellEditorFactory.Alignment.RIGHT;
        }
        @Override protected final void render(@NotNull CellContext<? extends SnapshotNode> cc) {
            appendText(ValueFormatter.formatRelativeDate(SnapshotTable.this.getTime(cc.value)));
        }
    }
}
