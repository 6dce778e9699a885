/*
 * Shows the stack traces for the point selected on a timeline, under a header that holds a
 * clear-selection button, a thread-scope combo box, an "apply filters" check box and a count
 * label. Changes to the data model, its selection model, the combo box and the check box all lead
 * to resetSelection, which forgets the cached indices and calls refresh. refresh reads the current
 * selection and builds new content: an event's frame tree, a tree with one node per matching
 * thread at a time index, or a centered message. It then swaps that content into the stack
 * container. lastPointIndex and lastStackIndex let refresh skip the rebuild when the same event or
 * time index is selected again.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextLabel;
import com.alvero.ui.TextStyles;
import com.alvero.ak.telemetry.ClearSelectionAction;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.actions.ToolbarButton;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.util.Assertions;
import com.alvero.component.SessionComponent;
import com.alvero.settings.BooleanSetting;
import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

final class StackTracesPanel extends JPanel {
    @NotNull
    private final SessionComponent session;
    @NotNull
    private final FilteredObjectSet dataModel;
    @NotNull
    private final FilterPanel optionsPanel;
    @NotNull
    private final StackTreeContainer stackTracePanel;

    /**
     * Holds the event key of the content now shown, or -1; refresh sets at most one of the two
     * cached indices to a value other than -1.
     */
    private int lastPointIndex = -1;
    /**
     * Holds the time index of the thread view now shown, or -1 when the content is an event view
     * or a message.
     */
    private int lastStackIndex = -1;

    public StackTracesPanel(@NotNull SessionComponent session0,
                            @NotNull FilteredObjectSet dataModel0) {
        super(new BorderLayout());
        session = session0;
        dataModel = dataModel0;

        dataModel0.addListener(new FilteredObjectSet.ChangeListener2() {
            @Override
            public void onUpdate(@NotNull FilteredObjectSet.UpdateKind kind) {
                if (kind == null) throw new IllegalArgumentException("Parameter 1 must not be null");
                // Only a database update keeps the cached indices, so refresh can skip a rebuild
                // if the selected point is unchanged; every other update kind clears them and
                // forces a rebuild.
                if (kind == FilteredObjectSet.UpdateKind.DATABASE_UPDATE) {
                    refresh();
                } else {
                    resetSelection();
                }
            }

            @Override
            public void onSelectionChanged(int now, int before) {
                // The old and new values are ignored; any selection change rebuilds the view from
                // scratch.
                resetSelection();
            }
        });

        dataModel0.staticRefs.addListener(new SelectionModel.SelectionListener() {
            @Override
            public void selectionChanged(@NotNull SelectionModel.SelectionEvent event) {
                if (event == null) throw new IllegalArgumentException("Parameter 1 must not be null");
                // Reacts only when multi-select is off and the selection is expandable; other
                // selection events leave the view unchanged.
                if (!event.isMultiSelectEnabled() && event.getSelectionModel().hasExpandableSelection()) {
                    resetSelection();
                }
            }
        });

        optionsPanel = new FilterPanel();
        add(optionsPanel, BorderLayout.NORTH);
        stackTracePanel = new StackTreeContainer(dataModel0.myDb);
        add(stackTracePanel, BorderLayout.CENTER);

        // The first build runs only after both child panels exist, since refresh writes to
        // stackTracePanel and the view builders read optionsPanel.
        resetSelection();
    }

    @NotNull
    private TelemetryModel.SampleCursor findStackEntry(@NotNull TelemetryModel indexed, int position) {
        if (indexed == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        // A sample must exist at this position; -1 fails the assertion. Otherwise a fresh cursor
        // is filled from that sample index.
        int i = indexed.sampleIndexAt(position);
        if (!(i != -1)) {
            Assertions.fail();
        }
        TelemetryModel.SampleCursor out = indexed.newCursor();
        indexed.fillCursor(i, out);
        if (out == null) throw new IllegalStateException("Method must not return null");
        return out;
    }

    @NotNull
    private LabeledNode buildThreadNode(@NotNull StackTreeView view,
                                        @NotNull CallSite callStack,
                                        @NotNull TelemetryModel.SampleCursor ste) {
        if (view == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (callStack == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (ste == null) throw new IllegalArgumentException("Parameter 3 must not be null");
        // The sample must carry CPU info, since the node is built from the cursor's CPU time and
        // duration.
        if (!(ste.sample.getCpuInfo() != null)) {
            Assertions.fail();
        }
        LabeledNode stackNode = view.addSampleNode(callStack, ste.cpuTime(), ste.duration());
        if (stackNode == null) throw new IllegalStateException("Method must not return null");
        return stackNode;
    }

    @NotNull
    private JComponent createMessage(@NotNull String message) {
        // Every placeholder text in this panel is centered in its own wrapper here; callers that
        // hide the scroll area do so separately.
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        TextLabel label = new TextLabel();
        label.setText(message);
        JPanel panel = SwingUtils.wrapCentered(label);
        if (panel == null) throw new IllegalStateException("Method must not return null");
        return panel;
    }

    private void applyContext(@NotNull StackTreeView treeView) {
        if (treeView == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        ThreadFilter tf = dataModel.getColumnFilter();
        // Either filter may be absent; the tree view then keeps its own default for that matcher.
        if (tf != null) {
            treeView.setExtraMatcher(tf.getNameMatcher());
        }
        PatternFilter pf = dataModel.getPatternFilter();
        if (pf != null) {
            treeView.setHighlightMatcher(pf.matcher);
        }
    }

    @NotNull
    private JComponent createEventView(@NotNull Slot event) {
        if (event == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        boolean applyFilters = optionsPanel.applyFiltersBox.isSelected();
        StackTreeView treeView = new StackTreeView(session, dataModel.myDb, applyFilters);
        applyContext(treeView);
        // The event becomes the root node. Its frames are attached under it, using the frame value
        // read from the event's store at the row index that the database maps from the event key.
        LabeledNode node = treeView.addFileNode(event, dataModel.visibility);
        int index = dataModel.myDb.rowIndex.get(event.key);
        int f = event.store.getFrameValue(index);
        treeView.addFramesTo(f, node);
        // The scroll area is shown only for a positive frame value; the tree component is returned
        // either way.
        stackTracePanel.setScrollVisible(f > 0);
        TextBuilder sb = optionsPanel.outputText;
        // An event view has no thread count, so the header label is emptied by a reset followed by
        // commit.
        sb.reset();
        sb.commit();
        JComponent res = treeView.createComponent();
        if (res == null) throw new IllegalStateException("Method must not return null");
        return res;
    }

    @NotNull
    private JComponent createThreadsView(@NotNull HoverResult pt, int timeIndex) {
        if (pt == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        // There are three message cases, each of which hides the scroll area: no snapshot at this
        // index, telemetry stopped (no capacity), and an empty entry list. A tree is built only
        // when none of them applies.
        ThreadSnapshot tm = dataModel.myDb.telemetry.get(timeIndex);
        if (tm == null) {
            stackTracePanel.setScrollVisible(false);
            JComponent component = createMessage("There are no stack traces at " + ValueFormatter.formatSeconds(pt.start));
            if (component != null) return component;
        } else {
            CallSite[] methodEntries = tm.entries;
            if (!tm.hasCapacity) {
                stackTracePanel.setScrollVisible(false);
                JComponent component = createMessage("Stack telemetry was stopped at this point");
                if (component != null) return component;
            } else if (tm.entries.length == 0) {
                stackTracePanel.setScrollVisible(false);
                JComponent component = createMessage("Stack traces are not available at this point (agent had not fully loaded or JVM was shutting down)");
                if (component != null) return component;
            } else {
                // Index 0 of the combo box, "Selected Thread", keeps only the row whose thread id
                // equals the model's selected index; index 1 keeps every filtered row.
                boolean showOnlySelected = optionsPanel.threadSelector.getSelectedIndex() == 0;
                boolean applyFilters = optionsPanel.applyFiltersBox.isSelected();
                StackTreeView treeView = new StackTreeView(session, dataModel.myDb, applyFilters);
                applyContext(treeView);
                int visibleCount = 0;
                for (ThreadRow threadRow : dataModel.getFilteredItems()) {
                    ProfiledThread info = threadRow.info.range;
                    if (showOnlySelected && info.id != dataModel.getSelectedIndex()) {
                        continue;
                    }
                    CallSite methodEntry = null;
                    // Takes the first entry in this snapshot whose lineNumber equals the thread's
                    // id. Threads with no such entry, or whose entry has a methodId of 0 or less,
                    // are skipped and not counted.
                    for (CallSite me : methodEntries) {
                        if (me.lineNumber == info.id) {
                            methodEntry = me;
                            break;
                        }
                    }
                    if (methodEntry != null && methodEntry.methodId > 0) {
                        // Once the view's thread limit is reached, the loop stops, so visibleCount
                        // counts only threads actually added to the tree.
                        if (treeView.isThreadLimitReached()) {
                            break;
                        }
                        TelemetryModel.SampleCursor ste = findStackEntry(threadRow.info, timeIndex);
                        ++visibleCount;
                        LabeledNode stackNode = buildThreadNode(treeView, methodEntry, ste);
                        treeView.addFramesTo(methodEntry.methodId, stackNode);
                    }
                }
                // For example, one added thread with a total of 12 reads "1 thread out of 12", and
                // three read "3 threads out of 12"; the total comes from getItemCount.
                String suffix = visibleCount == 1 ? " thread" : " threads";
                TextBuilder sb = optionsPanel.outputText;
                sb.reset();
                sb.append(((Object) (visibleCount)).toString(), TextStyles.EMPHASIS);
                sb.append(suffix, TextStyles.PLAIN);
                sb.append(" out of ", TextStyles.PLAIN);
                sb.append(((Object) (dataModel.getItemCount())).toString(), TextStyles.EMPHASIS);
                sb.commit();
                // The count label is updated even when the tree is empty, and the empty tree is
                // then replaced by the no-stack-traces message.
                stackTracePanel.setScrollVisible(!treeView.isEmpty());
                if (treeView.isEmpty()) {
                    JComponent component = createMessage("There are no stack traces at " + ValueFormatter.formatSeconds(pt.start));
                    if (component != null) return component;
                } else {
                    JComponent component = treeView.createComponent();
                    if (component != null) return component;
                }
            }
        }
        // Reached only when the chosen branch produced a null component.
        throw new IllegalStateException("Method must not return null");
    }

    private void resetSelection() {
        // Clearing both cached indices makes the next refresh rebuild for any non-negative index,
        // even if the selection is unchanged.
        lastPointIndex = -1;
        lastStackIndex = -1;
        refresh();
    }

    private void refresh() {
        HoverResult hoveredPoint = dataModel.staticRefs.getSelection();
        // The container receives the selection first, even when refresh then returns early because
        // the same point is still shown.
        stackTracePanel.setSelection(hoveredPoint);
        int eventIndex = -1;
        int timeIndex = -1;
        JComponent newContent;
        if (hoveredPoint != null) {
            EventPayload pe = hoveredPoint.getPayload(EventPayload.FACTORY);
            IndexRef pt = hoveredPoint.getPayload(IndexRef.KEY);
            // An enabled event payload wins over a time index; when neither applies, a message
            // with the hover's start time is shown.
            if (pe != null && pe.isEnabled()) {
                Slot event = pe.event;
                eventIndex = event.key;
                // Same event as last time: the current content is kept and nothing is rebuilt.
                if (eventIndex == lastPointIndex) return;
                newContent = createEventView(event);
            } else if (pt != null && pt.isInRange()) {
                timeIndex = pt.index;
                if (timeIndex == lastStackIndex) return;
                newContent = createThreadsView(hoveredPoint, timeIndex);
            } else {
                newContent = createMessage("There are no stack traces at " + ValueFormatter.formatSeconds(hoveredPoint.start));
                stackTracePanel.setScrollVisible(false);
            }
        } else {
            SnapshotDatabase db = dataModel.myDb;
            if (!TimelineUtil.hasSelectedItem(db)) {
                // Chooses between the two texts by whether the database has a controller.
                String tip = db.getController() != null ?
                        "Stack traces have not been yet recorded" :
                        "This snapshot does not contain stack traces";
                newContent = createMessage(tip);
            } else {
                newContent = createMessage("To get stack traces, click on the graph above");
            }
        }
        // Message cases store -1 in both fields, so a later return to any event or time index
        // rebuilds the content.
        lastPointIndex = eventIndex;
        lastStackIndex = timeIndex;
        // The focus check has to run before setContent removes the old content from the container.
        JComponent oldContent = stackTracePanel.getContent();
        JComponent pendingFocused = null;
        // keep the keyboard focus inside the panel when its content is replaced
        if (SwingUtils.hasFocusWithin(oldContent)) pendingFocused = SwingUtils.findFocusTarget(newContent);
        stackTracePanel.setContent(newContent);
        if (pendingFocused != null) SwingUtils.requestFocus(pendingFocused);
    }

    /**
     * Header row whose controls are read by the view builders on every refresh rather than cached;
     * changing the combo box or the check box calls resetSelection.
     */
    private final class FilterPanel extends JPanel {
        @NotNull
        private final JComboBox<String> threadSelector;
        @NotNull
        private final JCheckBox applyFiltersBox;
        @NotNull
        private final TextBuilder outputText;

        public FilterPanel() {
            super(new GridBagLayout());
            threadSelector = SwingUtils.createComboBox(new String[]{"Selected Thread",
                    "Shown Threads"});
            applyFiltersBox = SwingUtils.createCheckBox("Apply filters{A}");
            outputText = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
            setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0));
            GridBagPanelBuilder content = new GridBagPanelBuilder(Integer.MAX_VALUE);
            content.add(new ToolbarButton(new ClearSelectionAction(dataModel.staticRefs))).setInsetRight(Spacing.scale(0.5));
            content.add(new JLabel("Stack traces for"));
            JComboBox<String> threadSelector = this.threadSelector;
            // The first choice is selected before the change listener is attached, so setting it
            // does not trigger a rebuild during construction.
            threadSelector.setSelectedIndex(0);
            SwingUtils.onSelectionChange(threadSelector, () -> {
                resetSelection();
            });
            content.add(threadSelector).setInsetLeft(Spacing.scale(0.5)).setInsetRight(Spacing.scale(2.0));
            // The check box state is kept in the session's settings registry, defaulting to off;
            // toggling it rebuilds through resetSelection.
            BooleanSetting applyFiltersSetting = new BooleanSetting(session.getSettingsRegistry(),
                    "states-and-events.stack-trace.apply-filters", false);
            SwingUtils.bindCheckBox(applyFiltersBox, applyFiltersSetting,
                    (value) -> {
                        resetSelection();
                    });
            content.add(applyFiltersBox).setInsetRight(Spacing.scale(2.0));
            content.addLabel();
            outputText.setFont(Fonts.getSmallFont());
            content.add(outputText);
            JPanel panel = content.createOpaquePanel();
            panel.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(0.5), Spacing.scale(0.5),
                    Spacing.scale(0.5), Spacing.scale(0.5)));
            add(panel, new GridConstraints(0, 0, 1, 1,
                    1, 0, Anchor.WEST, Fill.HORIZONTAL));
        }

        @Override
        public void updateUI() {
            super.updateUI();
            // Reapplied in updateUI so the header background follows the theme whenever the
            // component's UI is reset.
            setBackground(Theme.HEADER.background);
        }

    }
}
