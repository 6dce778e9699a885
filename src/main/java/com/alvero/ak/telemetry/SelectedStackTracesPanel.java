/*
 * Shows the stack traces recorded in one telemetry sample, as a tree of threads and frames, at the
 * point the user selects on a graph. Selection changes, data source changes, the thread filter and
 * both check boxes all call refresh(force). refresh marks the work as pending and rebuilds only
 * while the panel is showing; the visibility watcher then runs any rebuild that was put off. A
 * rebuild finds the sample whose percent() equals the selection start and keeps the threads that
 * pass the thread filter. When idle threads are hidden, it also keeps only threads whose timestamp
 * changed since the previous sample, then sorts them by name and passes them to buildTreePanel.
 * Every failed check instead puts a message panel in place of the tree.
 */
package com.alvero.ak.telemetry;

import com.alvero.ui.VisibilityWatcher;
import com.alvero.ui.FilterManager;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fonts;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.ThreadFilter;
import com.alvero.ak.actions.ToolbarButton;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.ad.cache.StackTreeContainer;
import com.alvero.ak.ad.cache.StackTreeView;
import com.alvero.ak.ad.cache.TreeNode;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotIterator;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.settings.BooleanSetting;
import com.alvero.util.Assertions;
import com.alvero.util.LongHolder;
import com.alvero.util.RecordList;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectedStackTracesPanel extends JPanel {
	public SelectedStackTracesPanel(@NotNull SessionComponent context, @NotNull SnapshotDatabase db, @NotNull SelectionModel selection) {
		super(new java.awt.BorderLayout());
		this.context = context;
		this.myDb = db;
		this.selection = selection;
		selection.addListener(createSelectionListener());
		new VisibilityWatcher(this) {
			@Override
			protected void onShown() {
				// Passing false runs only a rebuild requested while the panel was hidden, or the
				// first one, since refreshPending starts true.
				refresh(false);
			}
		};
		changeListener = () -> refresh(true);
		idleThreadsBox = SwingUtils.createCheckBox("Idle threads{I}");
		threadFilter = new ThreadFilter(db, this.context.getSettingsRegistry()) {
			@Override
			public void onChange() {
				refresh(true);
			}
		};
		statusLabel.setFont(Fonts.getSmallFont());
		// createControlPanel adds threadFilter and idleThreadsBox and attaches listeners to them,
		// so both must be assigned above this call.
		add(createControlPanel(), "North");
		traceView = new StackTreeContainer(db);
		add(traceView, "Center");
		ContextUtil.attachBinding(this, ThreadsPanel.HELP_TOPIC);
	}

	private SelectionModel.SelectionListener createSelectionListener() {
		return new SelectionModel.SelectionListener() {
			public void selectionChanged(@NotNull SelectionModel.SelectionEvent e) {
				if (e == null) {
					throw new IllegalArgumentException("Parameter 1 must not be null");
				}
				// Only single-selection events that have an expandable selection trigger a
				// rebuild; other events leave the current tree as it is.
				if (!e.isMultiSelectEnabled()) {
					if (e.getSelectionModel().hasExpandableSelection()) {
						refresh(true);
					}
				}
			}
		};
	}

	public void addNotify() {
		super.addNotify();
		// The data source listener is registered only while the panel is in a displayable
		// hierarchy, and removeNotify unregisters it before detaching, so a removed panel stops
		// refreshing.
		myDb.getSource().addListener(changeListener);
	}

	public void removeNotify() {
		myDb.getSource().removeListener(changeListener);
		super.removeNotify();
	}

	@NotNull
	private final SessionComponent context;

	@NotNull
	private final SnapshotDatabase myDb;

	@NotNull
	private final SelectionModel selection;

	@NotNull
	private final StackTreeContainer traceView;

	@NotNull
	private final ThreadFilter threadFilter;

	@NotNull
	private final FilterManager.FilterListener changeListener;

	@NotNull
	private final JCheckBox idleThreadsBox;

	@NotNull
	private final JCheckBox applyFiltersBox = SwingUtils.createCheckBox("Apply filters{A}");

	@NotNull
	private final TextBuilder statusLabel = new TextBuilder(TextBuilder.LabelKind.COMPONENT);

	/**
	 * Starts true so that the first showing builds content even though onShown passes false.
	 */
	private boolean refreshPending = true;

	/**
	 * Tree from the last build; the next build copies its state into the new tree.
	 */
	@Nullable
	private com.alvero.ak.table.TreeTable<TreeNode> previousView;

	/**
	 * Scans the telemetry iterator in a straight line and returns the first index whose sample's
	 * percent() exactly equals the timestamp, or -1 if none does; there is no nearest match.
	 */
	private int findSampleIndex(long timestamp) {
		RecordList telemetry = myDb.telemetry;
		SnapshotIterator it = myDb.getTelemetryIterator();
		while (it.hasNext()) {
			int index = it.nextIndex();
			ThreadSnapshot sample = (ThreadSnapshot)telemetry.get(index);
			if (sample.percent() == timestamp) {
				return index;
			}
		}
		return -1;
	}

	private void refresh(boolean force) {
		// Forced requests pile up while the panel is hidden and are cleared by one rebuild on the
		// next showing call, so several changes made while hidden cost a single rebuild.
		refreshPending |= force;
		if (!(isShowing())) {
			return;
		}
		if (!(refreshPending)) {
			return;
		}
		refreshPending = false;
		if (!(TimelineUtil.hasSelectedItem(myDb))) {
			String caption;
			// The wording depends only on whether the database has a controller.
			if (myDb.getController() != null) {
				caption = "Stack traces have not been yet recorded";
			} else {
				caption = "This snapshot does not contain stack traces";
			}
			showMessage(caption, 0, 0);
			return;
		}
		HoverResult result = selection.getExpandableSelection();
		if (result == null) {
			showMessage("To get stack traces, click on the graph above", 0, 0);
			return;
		}
		long timestamp = result.start;
		int index = findSampleIndex(timestamp);
		if (index == -1) {
			showMessage("There is no stack trace at " + ValueFormatter.formatSeconds(timestamp), 0, 0);
			return;
		}
		ThreadSnapshot sample = (ThreadSnapshot)myDb.telemetry.get(index);
		if (!(sample.hasCapacity)) {
			showMessage("Stack telemetry was stopped at this point", 0, 0);
			return;
		}
		if (sample.entries.length == 0) {
			showMessage("Stack traces are not available at this point (agent had not fully loaded or JVM was shutting down)", 0, 0);
			return;
		}
		com.alvero.ak.ad.cache.ThreadFilter state = threadFilter.getState();
		ArrayList<CallSite> runningThreads = new ArrayList();
		// createControlPanel selects this box by default, so idle filtering stays off until the
		// user clears it.
		boolean filterIdleThreads = !(idleThreadsBox.isSelected());
		IntLongMap previousTimestamps = new IntLongMap();
		// The previous sample's per-thread timestamps are collected only when idle threads are
		// hidden. At the first retained sample there is no previous sample and the map stays empty.
		if (filterIdleThreads) {
			int prevIndex = previousSampleIndex(index);
			ThreadSnapshot prevSample;
			if (prevIndex != -1) {
				prevSample = (ThreadSnapshot)myDb.telemetry.get(prevIndex);
			} else {
				prevSample = null;
			}
			if (prevSample != null) {
				for (CallSite callSite : prevSample.entries) {
					int threadId = callSite.lineNumber;
					long stamp = callSite.timestamp;
					previousTimestamps.put(threadId, stamp);
				}
			}
		}
		// a thread whose timestamp is unchanged since the previous sample is treated as idle
		for (CallSite callSite : sample.entries) {
			int threadId = callSite.lineNumber;
			// Example: a thread with timestamp 5000 in the previous sample and 5000 now differs by
			// 0 and is dropped as idle; 5000 then 7500 differs by 2500, so it is kept if the
			// thread filter state matches it.
			if (!(filterIdleThreads) || callSite.timestamp - (previousTimestamps.get(threadId)) != 0L) {
				if (!(state.isMatched(threadId))) {
					continue;
				}
				runningThreads.add(callSite);
			}
		}
		if (runningThreads.isEmpty()) {
			// The total passed here is the sample's entry count, so the status reads 0 threads out
			// of that count.
			showMessage("The selected thread was not running at this point", 0, sample.entries.length);
			return;
		}
		runningThreads.sort(new ThreadNameComparator());
		updateStatus(runningThreads.size(), sample.entries.length);
		// The new tree is set before the selection is applied, so setSelection acts on the rebuilt
		// content.
		traceView.setContent(buildTreePanel(index, runningThreads));
		traceView.setSelection(result);
		traceView.setScrollVisible(true);
	}

	/**
	 * Every message path hides the scroll area, and with the zero counts most callers pass, it
	 * also empties the status label.
	 */
	private void showMessage(@NotNull String text, int threads, int dumps) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		traceView.setContent(SwingUtils.createMessagePanel(text));
		traceView.setScrollVisible(false);
		updateStatus(threads, dumps);
	}

	@NotNull
	private JPanel createControlPanel() {
		// updateUI is overridden so the palette background is set again each time the look and
		// feel updates the panel, not only at construction.
		@NotNull var panel = new JPanel(new GridBagLayout()) {
			public void updateUI() {
				super.updateUI();
				setBackground(Theme.palette.background);
			}
		};
		panel.setBorder(new CompoundBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0), BorderFactory.createEmptyBorder(Spacing.scale(0.5), Spacing.scale(0.5), Spacing.scale(0.5), Spacing.scale(1.0))));
		panel.add(new ToolbarButton(new ClearSelectionAction(selection)), new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE));
		panel.add(threadFilter, new GridConstraints(1, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, Spacing.scale(0.5), 0, 0)));
		idleThreadsBox.setSelected(true);
		idleThreadsBox.addActionListener(event -> refresh(true));
		panel.add(idleThreadsBox, new GridConstraints(2, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, Spacing.scale(2.0), 0, 0)));
		// This key differs from the one the HPROF panel uses, so each panel keeps its own Apply
		// filters state.
		@NotNull var applyFiltersSetting = new BooleanSetting(this.context.getSettingsRegistry(), "telemetry.stack-trace.apply-filters", false);
		SwingUtils.bindCheckBox(applyFiltersBox, applyFiltersSetting, b -> refresh(true));
		panel.add(applyFiltersBox, new GridConstraints(3, 0, 1, 1, 0.0, 0.0, Anchor.EAST, Fill.NONE, new Insets(0, Spacing.scale(2.0), 0, 0)));
		// Column 5 is the only cell with horizontal weight, so this empty label takes all spare
		// width and pushes the status label to the far end.
		panel.add(new JLabel(), new GridConstraints(5, 0, 1, 1, 1.0, 0.0, Anchor.CENTER, Fill.NONE));
		panel.add(statusLabel, new GridConstraints(6, 0, 1, 1, 0.0, 0.0, Anchor.CENTER, Fill.NONE));
		return panel;
	}

	private int previousSampleIndex(int index) {
		// Example: with first index 10, index 11 gives 10 and index 10 gives -1, because the first
		// kept sample has no sample before it.
		if (myDb.getFirstIndex() < index) return index - 1;
		return -1;
	}

	/**
	 * Orders by the database's thread names, ignoring case; the null checks throw
	 * IllegalArgumentException instead of comparing.
	 */
	private final class ThreadNameComparator implements Comparator<CallSite> {
		@Override
		public int compare(@NotNull CallSite a, @NotNull CallSite b) {
			if (a == null) {
				throw new IllegalArgumentException("Parameter 1 must not be null");
			}
			if (b == null) {
				throw new IllegalArgumentException("Parameter 2 must not be null");
			}
			return myDb.getThreadName(a.lineNumber).compareToIgnoreCase(myDb.getThreadName(b.lineNumber));
		}
	}

	@Nullable
	private CallSite findThreadSample(@NotNull ThreadSnapshot sample, int threadId) {
		if (sample == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		for (CallSite callSite : sample.entries) {
			if (callSite.lineNumber == threadId) return callSite;
		}
		return null;
	}

	/**
	 * When there is no previous sample, or the thread is not in it, both holders keep the -1 that
	 * buildTreePanel set.
	 */
	private void fillDeltas(int index, @NotNull CallSite callSite, @NotNull LongHolder cpuDeltaMs, @NotNull LongHolder timeDeltaMs) {
		if (cpuDeltaMs == null) {
			throw new IllegalArgumentException("Parameter 3 must not be null");
		}
		if (timeDeltaMs == null) {
			throw new IllegalArgumentException("Parameter 4 must not be null");
		}
		int prevIndex = previousSampleIndex(index);
		if (prevIndex == -1) return;
		@Nullable
		CallSite prevThread;
		@NotNull var threadId = callSite.lineNumber;
		ThreadSnapshot prevSample = myDb.telemetry.get(prevIndex);
		prevThread = findThreadSample(prevSample, threadId);
		if (prevThread == null) return;
		long currCpu = callSite.timestamp;
		long prevCpu = prevThread.timestamp;
		// Integer division truncates, so a timestamp difference of 25,999,999 becomes 25; the
		// second delta is the difference between the two samples' record times.
		cpuDeltaMs.set((currCpu - prevCpu) / 1000000L);
		timeDeltaMs.set((myDb.getRecordTime(index)) - (myDb.getRecordTime(prevIndex)));
	}

	private void updateStatus(int active, int total) {
		// More shown threads than entries breaks the callers' contract and is reported through
		// Assertions.fail.
		if (active > total) {
			Assertions.fail();
		}
		statusLabel.reset();
		// A total of 0 appends nothing, so commit leaves the label empty; active 1 with total 5
		// reads "1 thread out of 5".
		if (total > 0) {
			String threadWord;
			if (active == 1) {
				threadWord = " thread";
			} else {
				threadWord = " threads";
			}
			statusLabel.append(Integer.toString(active), TextStyles.HIGHLIGHT).append(threadWord, TextStyles.PLAIN).append(" out of ", TextStyles.PLAIN).append(Integer.toString(total), TextStyles.HIGHLIGHT);
		}
		statusLabel.commit();
	}

	@NotNull
	private JComponent buildTreePanel(int index, @NotNull ArrayList<CallSite> threads) {
		if (threads == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		// The box is read at build time, so toggling it takes effect only through the refresh
		// bound to it.
		boolean applyFilters = applyFiltersBox.isSelected();
		@NotNull var view = new StackTreeView(context, myDb, applyFilters);
		view.setExtraMatcher(threadFilter.getState().getNameMatcher());
		for (CallSite callSite : threads) {
			// Once the view reaches its thread limit, the remaining threads in sorted order are
			// left out, so the tree can hold fewer threads than the status count shows.
			if (view.isThreadLimitReached()) break;
			@NotNull var cpuDeltaMs = new LongHolder(-1);
			@NotNull var timeDeltaMs = new LongHolder(-1);
			fillDeltas(index, callSite, cpuDeltaMs, timeDeltaMs);
			@NotNull var node = view.addSampleNode(callSite, cpuDeltaMs.get(), timeDeltaMs.get());
			view.addFramesTo(callSite.methodId, node);
		}
		@NotNull var panel = view.createComponent();
		// The rebuilt tree takes over the previous tree's state, and previousView is then replaced
		// so the next build copies from this one.
		if (previousView != null) view.tree.copyStateFrom(previousView);
		previousView = view.tree;
		return panel;
	}
}
