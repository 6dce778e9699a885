/*
 * Draws the label of each flame-graph cell and reacts to clicks on it. render accepts only
 * TreeNode values whose user object is a CallFrame; any other value throws. The root frame shows a
 * fixed all-threads label. Other frames may first get a link icon, plus a hover hint, when
 * ReferenceChains reports references for the node, followed by a method label that
 * appendMethodName builds from the snapshot database. A click toggles the node's reference state
 * through ReferenceChains and then reloads the shared CallTreeModel so the graph redraws.
 */
package com.alvero.ak.flamegraph;

import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.calltree.CallTreeModel;
import com.alvero.calltree.ReferenceChains;
import com.alvero.calltree.TreeNode;
import com.alvero.calltree.TreeValue;
import com.alvero.ui.graph.CellInfo;
import com.alvero.ui.graph.GraphCellRenderer;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;

public final class CallNodeRenderer extends GraphCellRenderer {
    @NotNull
    private final CallTreeModel model;
    @NotNull
    private final Icons icons;

    /**
     * Setting the theme's base font here gives every cell the same font as the rest of the UI.
     */
    public CallNodeRenderer(@NotNull CallTreeModel model, @NotNull Icons icons) {
        super();
        this.model = model;
        this.icons = icons;
        this.setFont(Theme.palette.baseFont);
    }

    @Override
    protected void render(@NotNull CellInfo cellInfo) {
        // A value that is not a TreeValue fails with ClassCastException here, before the
        // instanceof test is reached.
        TreeValue value = (TreeValue) cellInfo.value;

        if (value instanceof TreeNode) {
            this.handleMethodNode(cellInfo, (TreeNode) value);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A node with a strong reference gets updateRef(true, ...), and any other node gets dropRef.
     * Either way the model is reloaded afterwards, so the new state appears at once.
     */
    protected void handleClick(@NotNull com.alvero.ui.graph.GraphView<?> view, @NotNull TreeValue value, int viewColumn) {
        TreeNode node = (TreeNode) value;
        if (ReferenceChains.hasStrongRef(this.model, node)) {
            ReferenceChains.updateRef(true, this.model, node);
            this.resetModel();
        } else {
            ReferenceChains.dropRef(this.model, node);
            this.resetModel();
        }
    }

    private void handleMethodNode(@NotNull CellInfo<? extends TreeValue> cellInfo, @NotNull TreeNode node) {
        Object value = node.userObject;
        if (value instanceof CallFrame) {
            CallFrame method = (CallFrame) value;
            if (method.isRoot()) {
                append("<All threads>");
            } else {
                // The icon and the small gap after it appear only for nodes with references, and
                // the hint text is added only while the pointer hovers over the cell.
                if (ReferenceChains.hasReferences(this.model, node)) {
                    appendIcon(this.icons.expandFilteredIcon, TextStyles.LINK);

                    if (cellInfo.hovered) {
                        appendHint("Expand filtered calls");
                    }

                    appendSpace(Spacing.GAP_SMALL);
                }

                // The frame index is passed on as invocationIndex; appendMethodName uses it to
                // find the parent frame and the line value.
                int methodIndex = method.getIndex();
                MethodInfo methodInfo = this.model.getDb().getMethodChecked(methodIndex);
                this.appendMethodName(methodInfo, methodIndex, cellInfo.showPackageNames);
            }
            return;
        }
        throw new UnexpectedTypeException(value);
    }

    private void appendMethodName(@NotNull MethodInfo methodInfo, int invocationIndex, boolean showPackageNames) {
        // There are three label forms. JVM-internal methods show only their name. Own methods show
        // the parent method's extra info, e.g. X becomes "X:42" for a line value of 42, or "X
        // (native)" for a native parent. All other methods show the class and the method name.
        if (methodInfo.jvmInternal) {
            append(methodInfo.getName());
        } else if (methodInfo.isOwn) {
            SnapshotDatabase db = this.model.getDb();
            // Nothing is appended when the parent method or its extra info is null. The line value
            // is added only when it is above zero, so a value of 0 leaves just the extra-info
            // text.
            MethodInfo parentMethodInfo = db.getMethodOrNull(db.getFrameParent(invocationIndex));
            if (parentMethodInfo != null) {
                String file = parentMethodInfo.getExtraInfo();
                if (file != null) {
                    append(file);
                    if (parentMethodInfo.isNativeIn(db)) {
                        append(" (native)");
                    } else {
                        int line = db.getCodePointLineCount(invocationIndex);
                        if (line > 0) {
                            append(":");
                            append(Integer.toString(line));
                        }
                    }
                }
            }
        } else {
            ClassRef classInfo = methodInfo.getClassRef();
            // The source name, shown in secondary style, is prefixed only when package names are
            // on and the name is non-empty, giving e.g. "pkg.Cls.run" instead of "Cls.run".
            if (showPackageNames) {
                String sourceName = classInfo.getSourceName();
                if (!sourceName.isEmpty()) {
                    append(sourceName, TextStyles.SECONDARY);
                    append(".", TextStyles.SECONDARY);
                }
            }

            append(classInfo.getSimpleName());
            append(".");
            String methodName = methodInfo.getName();
            int id = -1;
            if (id < 0) {
                append(methodName);
            } else {
                String lambda = methodName.substring(0, id + 1);
                String actual = methodName.substring(id + 1);
                append(lambda).append(actual);
            }
        }
    }

    /**
     * This only reloads the model; unlike FlameGraphView.resetModel it does not call buildRoots
     * first.
     */
    private void resetModel() {
        this.model.reload();
    }

    @Override
    protected void onClick(@NotNull com.alvero.ui.graph.GraphView<?> view, @NotNull Object value, int viewColumn) {
        // The value is cast to TreeValue here, and handleClick narrows it further to TreeNode.
        this.handleClick(view, (TreeValue) value, viewColumn);
    }
}
