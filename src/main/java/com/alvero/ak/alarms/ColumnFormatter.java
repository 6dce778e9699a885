/*
 * Turns the rows of an event table into table cells, sort orders and click actions. Subclasses
 * supply the text, numeric value and warning flag for an item in a column. createRenderer picks a
 * renderer by column kind: styled text for the frame, primary, start, end, hidden, sortable or
 * countable columns; object-id text for LongValueField columns; and plain numbers for range-like
 * or numeric columns. createCellRenderer wraps that renderer in a CellEditorFactory and binds the
 * renderer back to it, so each renderer writes into the factory made for it. createComparator
 * splits columns the same way and compares either formatted strings or numeric values.
 */
package com.alvero.ak.alarms;

import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.telemetry.TimeUnit2;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.FullTextSearchAction;
import com.alvero.ak.table.TreeTable;
import com.alvero.tooltip.TooltipManager;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.TextStyles;
import com.alvero.util.Assertions;
import com.alvero.util.BoolFlag;
import com.alvero.util.MathUtil;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.collections.primitive.IntSet;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.DerivedField;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.LifeTimeField;
import com.alvero.snapshot2.LongValueField;
import com.alvero.snapshot2.NativeRefField;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ColumnFormatter<T> {
	/**
	 * Read once, when the class loads. If the setting equals "mks", values in hidden columns are
	 * divided by 1000 instead of 1000000 before they are formatted.
	 */
	public static final boolean eventTimeMicros = "mks".equals(Settings.getString("yk.event.time", ""));
	protected static final String NOT_CLOSED_TEXT = "<Not closed>";
	/**
	 * getNumericValue results are checked against this to find a missing value: for collections in
	 * numeric cells, and for the frame id in RowSource.
	 */
	protected static final long NO_VALUE = -2;
	protected static final String EMPTY_TEXT = "";
	protected static final String DASH_TEXT = "-";

	@NotNull
	private final SessionComponent context;
	@NotNull
	public final EventTable columns;

	protected ColumnFormatter(@NotNull SessionComponent context, @NotNull EventTable columns) {
		this.context = context;
		this.columns = columns;
	}

	/**
	 * The same string is both displayed and compared by StringComparator, so text columns sort in
	 * the order of this string.
	 */
	@NotNull
	protected abstract String format(@NotNull T item, @NotNull Column column);

	/**
	 * When this returns true, the cell is drawn with TextStyles.WARNING instead of PLAIN.
	 */
	protected abstract boolean isWarning(@NotNull T item, @NotNull Column column);

	/**
	 * Used for numeric cells, for LongComparator, for object ids in LongValueField columns (cast
	 * to int) and for stack trace ids.
	 */
	protected abstract long getNumericValue(@NotNull T item, @NotNull Column column);

	/**
	 * Every hook does nothing by default. createCellRenderer calls bindTarget once, before any
	 * cell is drawn.
	 */
	public interface Renderer<T> {
		default void writeValue(@NotNull CellContext<? extends T> cell, @NotNull T item) {}

		default void writeEvent(@NotNull TreeTable<?> treeTable, @NotNull T item) {}

		default void bindTarget(@NotNull CellEditorFactory<? extends T> target) {}
	}

	public abstract static class ValueRenderer<T> implements Renderer<T> {
		@Nullable
		private CellEditorFactory<? extends T> target;
		@NotNull
		private TextStyles alignment = TextStyles.PLAIN;

		public abstract void renderObject(@NotNull T item);

		/**
		 * A ColumnCalculator receives the raw long. A CellRendererBase receives its decimal text
		 * in the stored style. While no target is bound, both instanceof tests fail and nothing
		 * happens.
		 */
		protected final void setValue(long value) {
			CellEditorFactory<?> target = this.target;
			if (target instanceof ColumnCalculator) {
				((ColumnCalculator) target).setValue(value);
			} else if (target instanceof CellRendererBase) {
				((CellRendererBase) target).append(Long.toString(value), alignment);
			}
		}

		/**
		 * A ColumnCalculator gets the style at once. For a CellRendererBase the style is only
		 * stored until the next setValue, so it must be set before setValue.
		 */
		protected void setAlignment(@NotNull TextStyles c) {
			CellEditorFactory<?> target = this.target;
			if (target instanceof ColumnCalculator) {
				((ColumnCalculator) target).setStyle(c);
			} else if (target instanceof CellRendererBase) {
				this.alignment = c;
			}
		}

		@Override
		public final void writeValue(@NotNull CellContext<? extends T> cell, @NotNull T item) {
			// Resets the style so that a WARNING set for an earlier item does not carry over to
			// this one.
			alignment = TextStyles.PLAIN;
			renderObject(item);
		}

		@Override
		public final void bindTarget(@NotNull CellEditorFactory<? extends T> target) {
			this.target = target;
		}
	}

	/**
	 * Writes styled text fragments and links into a bound CellRendererBase. Each helper calls
	 * Assertions.fail when no target has been bound.
	 */
	public abstract static class CellWriter<T> implements Renderer<T> {
		@Nullable
		private CellRendererBase<? extends T> target;

		@Override
		public abstract void writeValue(@NotNull CellContext<? extends T> cell, @NotNull T item);

		public com.alvero.ui.TextBuilder writeText(@NotNull String text, @NotNull TextStyles style) {
			CellRendererBase<?> target = this.target;
			if (target == null)
				Assertions.fail();
			return target.append(text, style);
		}

		public com.alvero.ui.TextBuilder appendText(@NotNull String text) {
			CellRendererBase<?> target = this.target;
			if (target == null)
				Assertions.fail();
			return target.appendText(text);
		}

		public void addLink(@Nullable String tooltipText) {
			CellRendererBase<?> target = this.target;
			if (target == null)
				Assertions.fail();
			target.addLink(tooltipText);
		}

		@Override
		public final void bindTarget(@NotNull CellEditorFactory<? extends T> target) {
			// Only a CellRendererBase is accepted; any other factory reaches Assertions.fail
			// before the cast.
			if (!(target instanceof CellRendererBase))
				Assertions.fail();
			this.target = (CellRendererBase<? extends T>) target;
		}
	}

	/**
	 * A row item may be a single object reference or a collection of them. The renderers branch on
	 * these types to decide how object, start, end and lifetime columns are shown.
	 */
	public interface HeapItem {}

	public interface ObjectRef extends HeapItem {
		int getId();
	}

	public interface ObjectCollection extends HeapItem {
		@NotNull
		IntSet getIds();
	}

	@NotNull
	public final Renderer<T> createRenderer(@NotNull Column column) {
		// This test runs first, so a column that matches it gets a text writer even if it is also
		// a LongValueField or numeric.
		if (column == columns.frameColumn || column == columns.primaryColumn ||
				column == columns.startColumn || column == columns.endColumn ||
				column.isHidden() || column.isSortable() || column.isCountable()) {
			return new CellWriter<T>() {
				@Override
				public final void writeValue(@NotNull CellContext<? extends T> cell, @NotNull T item) {
					TextStyles style = isWarning(item, column) ? TextStyles.WARNING : TextStyles.PLAIN;
					if (column == columns.frameColumn) {
						String text = format(item, column);
						// Only a real frame text is turned into a link. "-" and the empty string
						// are written in the plain or warning style, with no link.
						if (!DASH_TEXT.equals(text) && !EMPTY_TEXT.equals(text)) {
							writeText(text, TextStyles.LINK);
							if (cell.linkable)
								addLink("Open full stack");
						} else {
							writeText(text, style);
						}
					} else if (column.isSortable()) {
						writeText(format(item, column), TextStyles.LINK);
						if (cell.linkable)
							addLink("Open in IDE");
					} else if (column == columns.primaryColumn || column.isCountable()) {
						String text = format(item, column);
						writeText(StringUtils.toDisplayText(text), style);
						if (cell.searchable)
							cell.searchAction = FullTextSearchAction.fromText(text);
						if (cell.linkable)
							cell.tooltipText = TooltipManager.truncateText(text.length() > 50 ? text : null, 100);
					} else if (column == columns.startColumn || column == columns.endColumn ||
							column.isHidden()) {
						// A single object for which isMatch returns true shows "<Not closed>"
						// instead of a time.
						if (item instanceof ObjectRef && isMatch((ObjectRef) item, column))
							writeText(NOT_CLOSED_TEXT, style);
							// start, end and lifetime are not shown for a collection of objects
						else if (!(item instanceof ObjectCollection
								&& (column == columns.startColumn || column == columns.endColumn ||
								column instanceof LifeTimeField))) {
							// Example: a hidden column with value 2500000 shows 2500 when
							// eventTimeMicros is set and 2 otherwise. A start column with value
							// 3000000000 is formatted as a duration of 3000 milliseconds.
							long value = getNumericValue(item, column);
							String text = column.isHidden()
									? ValueFormatter.format(eventTimeMicros ? value / 1000 : value / 1000000)
									: ValueFormatter.formatDurationFull(value / 1000000, TimeUnit2.MILLIS);
							writeText(text, style);
							if (cell.searchable)
								cell.searchAction = FullTextSearchAction.fromText(text);
						}
					} else {
						// Every column that passes the outer test is handled by one of the
						// branches above, so this is reached only if the two tests stop matching.
						throw new UnexpectedTypeException(column);
					}
				}

				@Override
				public void writeEvent(@NotNull TreeTable<?> treeTable, @NotNull T item) {
					// A click on the frame column opens the stack trace through RowSource. A click
					// on a sortable column asks the IDE to open the formatted text as a class.
					// Clicks on other columns do nothing.
					if (column == columns.frameColumn) {
						new RowSource((TreeTable<T>) treeTable, columns.myDb).showStackTrace();
					} else if (column.isSortable()) {
						String text = format(item, column);
						context.getIdeIntegration().openClass(columns.myDb, text);
					}
				}
			};
		}

		if (column instanceof LongValueField) {
			LongValueField longColumn = (LongValueField) column;
			return new CellWriter<T>() {
				@Override
				public final void writeValue(@NotNull CellContext<? extends T> cell, @NotNull T item) {
					SnapshotDatabase myDb = columns.myDb;
					HeapSnapshot snapshot = myDb.getMemoryPart();
					// Without a memory snapshot, object ids cannot be opened. The tooltip text
					// depends on whether a controller is present.
					if (snapshot == null && cell.linkable) {
						cell.tooltipText = myDb.getController() != null
								? "To see the object detail, you need to capture a memory snapshot"
								: "The object details are available in memory snapshots only";
					}
					if (item instanceof ObjectRef) {
						int id = (int) getNumericValue(item, longColumn);
						// Id 0 stands for a null reference.
						if (id == 0) {
							writeText("null", TextStyles.WARNING);
							return;
						}
						String text = "#" + id;
						if (snapshot == null) {
							appendText(text);
						} else if (snapshot.frameTable.get(id) != 0) {
							writeText(text, TextStyles.LINK);
							if (cell.linkable)
								addLink("Open the object");
						} else {
							appendText(text);
							writeText(" (collected)", TextStyles.WARNING);
						}
						return;
					}
					if (!(item instanceof ObjectCollection)) {
						// cannot format the item, leave the cell empty
						return;
					}
					ObjectCollection collection = (ObjectCollection) item;
					// Without a snapshot, only distinct non-zero ids are counted. For example, ids
					// 5, 5, 0 and 7 give "2 objects".
					if (snapshot == null) {
						IntSet ids = new IntSet();
						collection.getIds().forEachWhile(rec -> {
							int id = (int) longColumn.getValue(rec);
							if (id == 0)
								return true;
							ids.add(id);
							return true;
						});
						int n = ids.size();
						appendText(n + (n == 1 ? " object" : " objects"));
						return;
					}
					// With a snapshot, distinct non-zero ids are split into alive and collected
					// sets. For example, 3 and 2 give "3 live, 2 collected", and only the live
					// part is a link.
					BoolFlag hasNull = new BoolFlag();
					IntSet freeIds = new IntSet();
					IntSet alive = new IntSet();
					collection.getIds().forEachWhile(rec -> {
						int id = (int) longColumn.getValue(rec);
						if (id == 0) {
							hasNull.set(true);
							return true;
						}
						if (snapshot.frameTable.get(id) != 0)
							alive.add(id);
						else
							freeIds.add(id);
						return true;
					});
					int N = alive.size(), N2 = freeIds.size();
					// Every id was zero, so at least one null must have been seen for a non-empty
					// collection.
					if (N + N2 == 0) {
						if (!hasNull.isSet())
							Assertions.fail();
						writeText("null", TextStyles.WARNING);
						return;
					}
					if (N != 0) {
						writeText(N + " live", TextStyles.LINK);
						if (cell.linkable)
							addLink(N == 1 ? "Open the object" : "Open the objects");
					}
					if (N2 != 0) {
						if (N != 0)
							appendText(", ");
						appendText(N2 + " collected");
					}
				}

				@Override
				public void writeEvent(@NotNull TreeTable<?> treeTable, @NotNull T item) {
					// Marks every referenced object in the snapshot and requires at least one. It
					// then saves the focus state and opens a new tab with a MemoryProfilingPanel,
					// whose title depends on the object count.
					ObjectNode objects = createObjectList(columns, longColumn, item);
					objects.assertNotEmpty();
					DataContext ctx = new DataContext(treeTable);
					TabbedPane tabs = ctx.requireValue(DataKeys.TabbedKey);
					SnapshotDatabase myDb = columns.myDb;
					FocusStateStack.saveStateOf(ctx);
					tabs.addTab(
							objects.getCount() == 1 ? "Event Object" : "Event Objects",
							new MemoryProfilingPanel(context, myDb, objects, "Object(s) corresponding to events")
					);
				}
			};
		}
		if (column.isRangeLike() || column.isNumeric()) {
			return new ValueRenderer<T>() {
				@Override
				public void renderObject(@NotNull T item) {
					if (item instanceof ObjectRef && column instanceof DerivedField) {
						// derived values are not shown for a single referenced object
						return;
					}
					long value = getNumericValue(item, column);
					if (item instanceof ObjectCollection && value == NO_VALUE) {
						// the value is not available for this collection
						return;
					}
					// The style must be set before setValue, because a CellRendererBase target
					// reads it when the text is appended.
					if (isWarning(item, column)) {
						setAlignment(TextStyles.WARNING);
					}
					setValue(value);
				}
			};
		} else {
			// Reached for any column that none of the three renderer kinds accepts.
			throw new IllegalArgumentException("Unknown column type: " + column);
		}
	}

	@NotNull
	public final CellEditorFactory<T> createCellRenderer(@NotNull Column column) {
		Renderer<T> renderer = createRenderer(column);
		final CellEditorFactory<T> target;
		if (renderer instanceof ValueRenderer) {
			ValueRenderer valueRenderer = (ValueRenderer) renderer;
			// The calculator calls renderObject directly for each value, without going through
			// writeValue.
			target = new ColumnCalculator<T>() { @Override protected void calculate(@NotNull T value) { valueRenderer.renderObject(value); }};
			// The renderer must be bound after the target is created, so that setValue has
			// somewhere to write.
			valueRenderer.bindTarget(target);
		} else if (renderer instanceof CellWriter) {
			CellWriter cellWriter = (CellWriter) renderer;
			target = new CellRendererBase<T>() {
				@Override
				protected void render(@NotNull CellContext<? extends T> cell) {
					cellWriter.writeValue(cell, cell.value);
				}

				@Override
				protected void performAction(@NotNull TreeTable<?> treeTable, @NotNull T value) {
					cellWriter.writeEvent(treeTable, value);
				}

				@NotNull
				@Override
				public CellEditorFactory.Alignment getAlignment() {
					// Text-like columns are left-aligned. Start, end and hidden columns also go
					// through CellWriter but are right-aligned, like numbers.
					return column == columns.frameColumn || column == columns.primaryColumn
							|| column.isSortable() || column.isCountable() ? CellEditorFactory.Alignment.LEFT : CellEditorFactory.Alignment.RIGHT;
				}
			};
			cellWriter.bindTarget(target);
		} else {
			throw new UnexpectedTypeException(renderer);
		}
		return target;
	}

	/**
	 * Delegates to EventsPanel.isRowHidden, passing the reference's id.
	 */
	protected boolean isMatch(@NotNull ObjectRef ref, @NotNull Column column) {
		return EventsPanel.isRowHidden(ref.getId(), column, columns);
	}

	@NotNull
	public Comparator<T> createComparator(@NotNull Column column) {
		// Start, end and hidden columns are not in the string branch. They sort by number when
		// they are range-like or numeric; otherwise this throws.
		if (column == columns.frameColumn || column == columns.primaryColumn ||
				column.isSortable() || column.isCountable()) {
			return new StringComparator(column);
		} else if (column.isRangeLike() || column.isNumeric()) {
			return new LongComparator(column);
		} else {
			throw new IllegalArgumentException("Unknown type: " + column);
		}
	}

	@NotNull
	private ObjectNode createObjectList(@NotNull EventTable columns, @NotNull LongValueField longColumn, @NotNull T item) {
		// Requires a memory snapshot; writeEvent calls this only when the user clicks a
		// LongValueField cell. Each record's id is mapped through frameTable before it is marked.
		HeapSnapshot snapshot = columns.myDb.getMemoryPartOrFail();
		ObjectNode objects = snapshot.acquireMarker();
		if (item instanceof ObjectRef) {
			int id = (int) getNumericValue(item, longColumn);
			objects.mark(snapshot.frameTable.get(id));
		} else {
			ObjectCollection collection = (ObjectCollection) item;
			collection.getIds().forEachWhile(id -> {
				objects.mark(snapshot.frameTable.get((int) longColumn.getValue(id)));
				return true;
			});
		}
		return objects;
	}

	private final class StringComparator implements Comparator<T> {
		@NotNull
		private final Column column;

		public StringComparator(@NotNull Column column) {
			this.column = column;
		}

		@Override
		public int compare(@NotNull T o1, @NotNull T o2) {
			// Compares the displayed text, so the sort order matches what the cell shows.
			return MathUtil.compareStrings(format(o1, column), format(o2, column));
		}
	}

	private final class LongComparator implements Comparator<T> {
		private final Column column;

		public LongComparator(Column column) {this.column = column;}

		@Override
		public int compare(@NotNull T o1, @NotNull T o2) {
			return MathUtil.compareLongs(getNumericValue(o1, column), getNumericValue(o2, column));
		}
	}

	public ColumnFormatter<T>.RowSource createRowSource(@NotNull TreeTable<T> treeTable, @NotNull SnapshotDatabase database) {
		return new RowSource(treeTable, database);
	}

	/**
	 * Feeds the stack trace panel with frame ids taken from the rows of the tree table.
	 */
	final class RowSource extends StackTracePanelBase<T> {
		public RowSource(@NotNull TreeTable<T> treeTable, @NotNull SnapshotDatabase database) {
			super(context, treeTable, database);
		}

		@Override
		protected int getStackTraceId(@NotNull T item) {
			NativeRefField frameColumn = columns.frameColumn;
			// frameColumn may be null. In that case, or when the value is NO_VALUE, -1 is
			// returned.
			if (frameColumn != null) {
				int id = (int) getNumericValue(item, frameColumn);
				if (id != NO_VALUE)
					return id;
			}
			return -1;
		}
	}
}
