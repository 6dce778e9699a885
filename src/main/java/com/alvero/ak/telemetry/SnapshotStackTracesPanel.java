/*
 * Shows a tree of the stack traces for the threads recorded in an HPROF snapshot at capture time,
 * narrowed by a thread filter and an Apply filters box held in the inner FilterPanel. Every
 * trigger goes through refresh(force), which puts the work off until the panel is showing.
 * buildTrees sorts the thread records with out-of-memory threads first and then by name. It adds a
 * node and frames for each matching thread and writes the shown and total counts to the filter
 * panel's status label.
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
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.ThreadFilter;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.ad.cache.StackTreeContainer;
import com.alvero.ak.ad.cache.StackTreeView;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.OutOfMemoryCheck;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.statistics.UsageStatistics;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.util.MathUtil;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

final class SnapshotStackTracesPanel extends JPanel {
	public SnapshotStackTracesPanel(@NotNull SessionComponent context, @NotNull SnapshotDatabase db) {
		super(new java.awt.BorderLayout());
		UsageStatistics.registerComponent(this);
		this.context = context;
		this.myDb = db;
		new VisibilityWatcher(this) {
			@Override
			protected void onShown() {
				refresh(false);
			}
		};
		changeListener = () -> refresh(true);
		// FilterPanel is an inner class that reads context and myDb and calls refresh, so it must
		// be created only after both fields are assigned.
		filterPanel = new FilterPanel();
		add(filterPanel, "North");
		traceView = new StackTreeContainer(db);
		add(traceView, "Center");
		ContextUtil.attachBinding(this, ThreadsPanel.HELP_TOPIC);
	}

	public void addNotify() {
		super.addNotify();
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
	private final FilterManager.FilterListener changeListener;

	@NotNull
	private final FilterPanel filterPanel;

	@NotNull
	private final StackTreeContainer traceView;

	private boolean refreshPending = true;

	private void refresh(boolean force) {
		refreshPending |= force;
		if (!(isShowing())) {
			return;
		}
		if (!(refreshPending)) {
			return;
		}
		refreshPending = false;
		@NotNull JComponent panel;
		IntKeyedMap statuses = myDb.threadRecords;
		// An empty record map gets a message instead of a tree, and the status label keeps its
		// previous text because only buildTrees writes it.
		if (statuses.isEmpty()) {
			panel = SwingUtils.createMessagePanel("This HPROF snapshot does not contain stack traces");
		} else {
			panel = buildTrees();
		}
		traceView.setContent(panel);
	}

	private JComponent buildTrees() {
		var caption = "Stack traces at the moment of snapshot capture";
		IntKeyedMap statuses = myDb.threadRecords;
		// Records are collected in the order keys() returns them, but the sort below sets the
		// final order.
		ArrayList<OutOfMemoryCheck> info = new ArrayList(statuses.size());
		int[] indices = statuses.keys();
		for (int index : indices) {
			@NotNull var status = (OutOfMemoryCheck)statuses.get(index);
			info.add(status);
		}
		info.sort(new StatusNameComparator());
		traceView.setMessage(caption);
		@NotNull var view = new StackTreeView(context, myDb, filterPanel.applyFiltersBox.isSelected());
		view.setExtraMatcher(filterPanel.threadFilter.getState().getNameMatcher());
		com.alvero.ak.ad.cache.ThreadFilter state = filterPanel.threadFilter.getState();
		int active = 0;
		for (OutOfMemoryCheck callSite : info) {
			long threadId = callSite.getClassIndex();
			// The record's class index serves as the thread id and is narrowed to int for the
			// filter; rejected threads are left out of active but still count in the total.
			if (!(state.isMatched((int)threadId))) {
				continue;
			}
			// The limit check comes after the filter, so only matching threads count toward it,
			// and active ends as the number of threads actually added.
			if (view.isThreadLimitReached()) break;
			active++;
			@NotNull var node = view.addThreadNode(callSite);
			view.addFramesTo(callSite.getObjectIndex(), node);
		}
		String threadWord;
		if (active == 1) {
			threadWord = " thread";
		} else {
			threadWord = " threads";
		}
		TextBuilder statusLabel = filterPanel.statusLabel;
		statusLabel.reset();
		// Example: 12 records of which 4 pass the filter read "4 threads out of 12"; the total is
		// the full record count.
		statusLabel.append(Integer.toString(active), TextStyles.HIGHLIGHT).append(threadWord, TextStyles.PLAIN).append(" out of ", TextStyles.PLAIN).append(Integer.toString(statuses.size()), TextStyles.HIGHLIGHT);
		statusLabel.commit();
		traceView.setScrollVisible(active > 0);
		return view.createComponent();
	}

	private String threadName(@NotNull OutOfMemoryCheck callSite) {
		if (callSite == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		return myDb.getThreadName(callSite.getClassIndex());
	}

	private final class StatusNameComparator implements Comparator<OutOfMemoryCheck> {
		@Override
		public int compare(OutOfMemoryCheck a, OutOfMemoryCheck b) {
			// Out-of-memory threads map to 0 and the rest to 1, so they sort first; ties fall back
			// to case-insensitive thread names.
			int statusA = a.isOutOfMemory(myDb) ? 0 : 1;
			int statusB = b.isOutOfMemory(myDb) ? 0 : 1;
			if (statusA != statusB) return MathUtil.compare(statusA, statusB);
			@NotNull var nameA = threadName(a);
			@NotNull var nameB = threadName(b);
			return nameA.compareToIgnoreCase(nameB);
		}
	}

	private final class FilterPanel extends JPanel {
		public FilterPanel() {
			super(new GridBagLayout());
			setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0));
			SettingsRegistry settings = context.getSettingsRegistry();
			threadFilter = new ThreadFilter(myDb, settings) {
				@Override
				public void onChange() {
					refresh(true);
				}
			};
			@NotNull var gbag = new GridBagPanelBuilder(Integer.MAX_VALUE);
			gbag.add(threadFilter);
			// This key is separate from the telemetry panel's, so the two Apply filters boxes are
			// stored independently.
			@NotNull var setting = new BooleanSetting(settings, "hprof.stack-trace.apply-filters", false);
			SwingUtils.bindCheckBox(applyFiltersBox, setting, b -> refresh(true));
			gbag.add(applyFiltersBox).insets.left = Spacing.scale(2.0);
			gbag.addLabel();
			statusLabel.setFont(Fonts.getSmallFont());
			gbag.add(statusLabel).insets.left = Spacing.scale(2.0);
			@NotNull var bar = gbag.createOpaquePanel();
			bar.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(0.5), Spacing.scale(1.0), Spacing.scale(0.5), Spacing.scale(1.0)));
			add(bar, new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL));
		}

		/**
		 * Sets the palette background again each time the look and feel updates this panel.
		 */
		public void updateUI() {
			super.updateUI();
			setBackground(Theme.palette.background);
		}

		@NotNull
		private final ThreadFilter threadFilter;

		@NotNull
		private final JCheckBox applyFiltersBox = SwingUtils.createCheckBox("Apply filters{A}");

		@NotNull
		private final TextBuilder statusLabel = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
	}
}
