/*
 * Renders a table cell label for heap grouping values, picking an icon and text by the runtime
 * type of the value. An ObjectInfo row is first unwrapped to its payload, and the payload is then
 * matched against the supported types in a fixed order. The showShallow flag switches class labels
 * between the full name and the display name, both for ClassRef values and for class keys in
 * renderInstance. Any other type throws UnexpectedTypeException, so each new grouping type needs
 * its own branch here.
 */
package com.alvero.ak.diff.view;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.AgeRange;
import com.alvero.heap.stats.AppDomain;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.MemPackage;
import com.alvero.heap.stats.PathEntry;
import com.alvero.heap.stats.WebApp;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.Icons;
import com.alvero.ui.ReferenceNodeBase;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.table.CellContext;
import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;

public class ObjectLabelRenderer<T> extends CellRendererBase<T> {
    @NotNull private final Icons icons;
    private final boolean showShallow;

    public ObjectLabelRenderer(@NotNull Icons _icons, boolean _showShallow) {
        icons = _icons;
        showShallow = _showShallow;
    }

    @Override
    protected void render(@NotNull CellContext<? extends T> context) {
        Object value = context.value;
        // Only one level is unwrapped; a payload that is itself an ObjectInfo matches no branch
        // below and ends in the exception.
        if (value instanceof ObjectInfo) {
            value = ((ObjectInfo) value).payload;
        }

        if (value instanceof ClassRef) {
            ClassRef ref = (ClassRef) value;
            appendIcon(icons.classIcon);
            appendGap(Spacing.GAP_SMALL);
            // With showShallow set, the full name is shown; otherwise the display name is shown.
            appendText(showShallow ? ref.getFullName() : ref.getDisplayName());
        } else if (value instanceof MemPackage) {
            appendIcon(icons.packageIcon);
            appendGap(Spacing.GAP_SMALL);
            appendText(((MemPackage) value).getDisplayName());
        } else if(value instanceof ClassKey) {
            renderInstance((ClassKey) value);
        } else if (value instanceof HeapClass) {
            HeapClass heapClass = (HeapClass) value;
            appendIcon(icons.classLoaderIcon);
            appendGap(Spacing.GAP_SMALL);
            appendText(heapClass.getLoaderName());
            // A class id of zero means there is no class object to draw. Any other id lets the
            // class object render itself into this renderer, using the snapshot and the id.
            int classId = heapClass.getClassId();
            if (classId != 0)
                heapClass.getClassObject().render(this, heapClass.snapshot, classId);
        } else if (value instanceof WebApp) {
            // Web applications get a leading gap but no icon, unlike the other branches.
            appendGap(Spacing.GAP_SMALL);
            WebApp app = (WebApp) value;
            appendText(app.myName);
            String url = app.myUrl;
            // myUrl must not be null. An empty URL omits the bracketed part, so a name alone is
            // shown.
            if (!url.isEmpty()) {
                appendGap(Spacing.GAP_SMALL);
                append("(", TextStyles.SECONDARY);
                append(url, TextStyles.SECONDARY);
                append(")", TextStyles.SECONDARY);
            }
        } else if (value instanceof PathEntry) {
            PathEntry pathEntry = (PathEntry) value;
            appendIcon(icons.pathIcon);
            appendGap(Spacing.GAP_SMALL);
            appendText(pathEntry.getFileName());
            String parent = pathEntry.getParentPath();
            // The parent path is optional and, when present, follows the file name in secondary
            // style inside brackets.
            if (parent != null) {
                appendGap(Spacing.GAP_SMALL);
                append("(" + parent + ")", TextStyles.SECONDARY);
            }
        } else if (value instanceof AppDomain) {
            AppDomain appDomain = (AppDomain) value;
            appendIcon(icons.domainIcon);
            appendGap(Spacing.GAP_SMALL);
            String appPath = appDomain.appPath;
            // With an app path, the path becomes the main text and the domain name follows in
            // secondary style; without one, the name is the main text.
            if (appPath != null) {
                appendText(appPath);
                appendGap(Spacing.GAP_SMALL);
                append(appDomain.getName(), TextStyles.SECONDARY);
            } else {
                appendText(appDomain.getName());
            }
        } else if (value instanceof AgeRange) {
            AgeRange range = (AgeRange) value;
            appendGap(Spacing.GAP_SMALL);
            appendText(range.describe());
        } else
            throw new UnexpectedTypeException(value);
    }

    /**
     * A remark shown in place of a name.
     */
    protected void appendNote(@NotNull String note) {
        append(note, TextStyles.HINT);
    }

    /**
     * Draws a class key like a ClassRef, then adds the key's flags as a reference when the key has
     * flags.
     */
    protected void renderInstance(@NotNull ClassKey classKey) {
        ClassRef instances = classKey.getClassFile();
        appendIcon(icons.classIcon);
        appendGap(Spacing.GAP_SMALL);
        appendText(showShallow ? instances.getFullName() : instances.getDisplayName());
        if (classKey.hasFlags()) {
            // Flags are drawn only when the class file has a database, because the reference is
            // resolved against that database's memory part.
            SnapshotDatabase database = instances.getDatabase();
            if (database != null) {
                appendGap(Spacing.GAP_SMALL);
                ReferenceNodeBase.appendReference(this, database.getMemoryPartOrFail(),
                    classKey.getFlags());
            }
        }
    }
}
