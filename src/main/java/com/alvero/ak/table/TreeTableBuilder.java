/*
 * Collects a TreeTable's source, columns, name, sort mode, filters, flags and settings key through
 * chained calls, then build creates the table. build needs at least one column and a source, and
 * copies the flags onto the table under other names: visibleFilter becomes the double-click
 * filter, selectableFilter the action filter, headerSticky multi-selection and autoSort the
 * visibility of root handles. With autoExpand it also installs an AutoExpandListener. Each build
 * hands the same ColumnModel to the new table.
 */
package com.alvero.ak.table;

import com.alvero.export.ReportName;
import com.alvero.util.StringUtils;
import com.alvero.settings.SettingsRegistry;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TreeTableBuilder<ElementType> {
  @Nullable private TreeModel2<ElementType> source;
  /**
   * withColumns and withProvider replace this model, so columns added earlier through addColumn
   * are dropped.
   */
  @NotNull private ColumnModel<ElementType> columns = new ColumnModel<>();
  @Nullable private String tableName;
  @NotNull private ReportName sortMode = ReportName.EMPTY;
  @Nullable private Function<TreeTable<ElementType>, Boolean> visibleFilter;
  @Nullable private Function<TreeTable<ElementType>, Boolean> selectableFilter;
  private boolean headerSticky;
  /**
   * Defaults to true, unlike the other flags.
   */
  private boolean autoSort = true;
  private boolean autoExpand;
  @Nullable private SettingsRegistry settings;
  @Nullable private String settingsKey;

  public TreeTableBuilder() {
  }

  @NotNull
  public final TreeTable<ElementType> build() {
    if (columns.getColumnCount() == 0) {
      throw new IllegalStateException("Columns are not set");
    }

    // Objects.requireNonNull throws NullPointerException if neither withSource nor withProvider
    // was called.
    final TreeTable<ElementType> table = new TreeTable<>(Objects.requireNonNull(source), columns, tableName, sortMode);
    table.setDoubleClickFilter(visibleFilter);
    table.setActionFilter(selectableFilter);
    table.setMultiSelection(headerSticky);
    table.setRootHandlesVisible(autoSort);

    if (autoExpand) {
      new AutoExpandListener<>(table).install();
    }

    // Column settings apply only when withSettings supplied both a registry and a non-empty key.
    if (settings != null && !StringUtils.isEmpty(settingsKey)) {
      table.setColumnSettingsKey(settings, settingsKey);
    }

    return table;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withName(@NotNull String name) {
    this.tableName = name;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withSortMode(@NotNull ReportName sortMode) {
    this.sortMode = sortMode;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withSortModeName(@NotNull String sortModeName) {
    return withSortMode(new ReportName(sortModeName));
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withProvider(@NotNull AbstractTreeModel<ElementType> provider) {
    // The provider serves as the source, and its own column model replaces the builder's.
    return withSource(provider).withColumns(provider.getColumnModel());
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withSource(@NotNull TreeModel2<ElementType> source) {
    this.source = source;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withColumns(@NotNull ColumnModel<ElementType> columns) {
    // The given model is kept, not copied, so later addColumn calls change the caller's model.
    this.columns = columns;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> addColumn(@NotNull ColumnDefinition<ElementType> column) {
    columns.addColumn(column);
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withVisibleFilter(@Nullable Function<TreeTable<ElementType>, Boolean> visibleFilter) {
    this.visibleFilter = visibleFilter;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withSelectableFilter(@Nullable Function<TreeTable<ElementType>, Boolean> selectableFilter) {
    this.selectableFilter = selectableFilter;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withFilter(@Nullable Function<TreeTable<ElementType>, Boolean> filter) {
    // One function serves as both the visible and the selectable filter.
    return withVisibleFilter(filter).withSelectableFilter(filter);
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withHeaderSticky() {
    // The builder has no way to clear this flag again.
    headerSticky = true;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> setAutoSort(boolean autoSort) {
    this.autoSort = autoSort;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withAutoExpand() {
    return setAutoExpand(true);
  }

  @NotNull
  public final TreeTableBuilder<ElementType> setAutoExpand(boolean autoExpand) {
    this.autoExpand = autoExpand;
    return this;
  }

  @NotNull
  public final TreeTableBuilder<ElementType> withSettings(@NotNull SettingsRegistry settings, @NotNull String key) {
    this.settings = settings;
    this.settingsKey = key;
    return this;
  }
}
