/*
 * Shows a dialog where the user edits a list of named filters and chooses whether filters are
 * applied at all. The constructor copies each filter from the FilterManager into a working list.
 * The table model, the toolbar and popup actions, and editFilter all read and change only that
 * list, and each change ends by clearing the table model and refreshing the table. onOk is the
 * only place that writes back: it compares the working list and the radio choice with the
 * manager's values, stores them if they differ, saves through the SaveScheduler, and notifies
 * listeners only when something changed.
 */
package com.alvero.ui;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.ToolbarLayout;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.TreeCellBase;
import com.alvero.ak.table.EmptyCell;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ak.context.DataContext;
import com.alvero.snapshot2.NamedBlock;
import com.alvero.component.SaveScheduler;
import com.alvero.settings.SettingsRegistry;
import com.alvero.util.StringUtils;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FiltersDialog extends PageDialog {
    @NotNull
    private final FilterManager config;
    @NotNull
    private final SaveScheduler session;
    /**
     * Working copies shown in the table; their order here is the order handed to the manager on
     * OK.
     */
    @NotNull
    private final ArrayList<NamedBlock> filters;
    @NotNull
    private final TreeTable<NamedBlock> filterTable;
    /**
     * Kept as a field because onOk reads the choice from it; the other button in the group is
     * always its complement.
     */
    @NotNull
    private final JRadioButton applyFiltersRadio;

    public FiltersDialog(@NotNull FilterManager config, @NotNull SaveScheduler session, @NotNull SettingsRegistry settings) {
        this.config = config;
        this.session = session;
        this.filters = new ArrayList<>();

        // work on copies so that the changes are applied only on OK
        for (NamedBlock filter : config.getFilters()) {
            this.filters.add(new NamedBlock(filter));
        }

        GridBagPanelBuilder builder = new GridBagPanelBuilder(2);
        builder.addSpanningText("Filters help you focus on your own application code by hiding internals of used libraries and frameworks.\nThe filters' effect in the interface:").setInsetBottom(5);
        this.applyFiltersRadio = SwingUtils.createRadioButton("Apply filters: hide successive calls of filtered methods, collapse stacks in call trees{h}");
        builder.addSpanning(this.applyFiltersRadio).setInsetTop(3).setInsetBottom(3);
        JRadioButton dontApplyFiltersRadio = SwingUtils.createRadioButton("Don't apply filters: show all methods, full stacks in call trees{D}");
        builder.addSpanning(dontApplyFiltersRadio).setInsetBottom(3);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(this.applyFiltersRadio);
        buttonGroup.add(dontApplyFiltersRadio);
        // The initial selection mirrors the manager's collapse flag, and the ButtonGroup keeps
        // exactly one of the two buttons selected.
        if (config.collapse) {
            this.applyFiltersRadio.setSelected(true);
        } else {
            dontApplyFiltersRadio.setSelected(true);
        }

        // Of the two callbacks given to the builder, the first confirms the whole dialog through
        // onOk. The second opens the selected filter for editing and returns false when no row is
        // selected.
        this.filterTable = (new TreeTableBuilder<NamedBlock>()).withProvider(new FiltersDialog.FilterTreeModel()).withName("No filters specified").withSelectableFilter((table) -> {
            this.onOk();
            return true;
        }).withFilter((table) -> {
            NamedBlock filter = (NamedBlock) ((TreeTable<?>) table).getSelectedObject();
            if (filter != null) {
                this.editFilter("Edit Filter", filter);
                return true;
            } else {
                return false;
            }
        }).setAutoSort(false).withSettings(settings, "filters").build();
        LabeledScrollPane scrollPane = new TreeScrollPane(this.filterTable);
        scrollPane.setPreferredSize(new Dimension(600, 300));
        builder.addSpanning(SwingUtils.createLabel("Specify classes to be filtered:{S}", this.filterTable)).setInsetTop(5).setInsetBottom(5).setInsetLeft(10);
        builder.addFill(scrollPane).setInsetLeft(10);
        // The popup menu and the toolbar are given the same ActionGroup instance. SetAllAction
        // appears twice, once to enable every filter and once to disable every filter.
        ActionGroup group = new ActionGroup(new FiltersDialog.AddFilterAction(), new FiltersDialog.EditFilterAction(), new FiltersDialog.CopyFilterAction(), new FiltersDialog.RemoveFilterAction(), new FiltersDialog.SetAllAction("Activate All{t}", true), new FiltersDialog.SetAllAction("Activate None{N}", false));
        PopupMenus.setActionGroup(this.filterTable, group);
        builder.add(new ToolbarLayout(group, 1)).setInsetRight(11);
        this.add(builder.createPanel(), "Center");
        this.setInitialFocus(this.filterTable);
        this.setHelpTopic(HelpTopics.FILTERS);
    }

    /**
     * Collects the names of every working filter that does not equal the given one. With null,
     * every name is returned. Example: with filters A, B and C, passing B gives {A, C}; equal
     * names collapse into one set entry.
     */
    private HashSet<String> otherNames(@Nullable NamedBlock filter) {
        HashSet<String> set = new HashSet<>();

        for (NamedBlock f : this.filters) {
            if (!f.equals(filter)) {
                set.add(f.getName());
            }
        }

        return set;
    }

    @Override
    public void onOk() {
        NamedBlock[] oldFilters = this.config.getFilters();
        boolean oldCollapse = this.config.collapse;
        NamedBlock[] newFilters = this.filters.toArray(new NamedBlock[0]);
        boolean newCollapse = this.applyFiltersRadio.isSelected();
        // Arrays.equals compares element by element with NamedBlock.equals, so untouched copies
        // count as unchanged. Any change in count, order or content counts as a change, as does a
        // flip of the radio choice.
        boolean changed = !Arrays.equals(oldFilters, newFilters) || oldCollapse != newCollapse;
        if (changed) {
            this.config.collapse = newCollapse;
            this.config.setFilters(newFilters);
        }

        // saveAll runs on every OK, including when nothing changed.
        this.session.saveAll();
        if (changed) {
            this.config.fireFiltersChanged();
        }

        super.onOk();
    }

    private void editFilter(@NotNull String title, @NotNull NamedBlock filter) {
        // Add and Copy pass a new NamedBlock and Edit passes the listed object. Identity decides
        // which case applies (a copy equals its original): a new object is appended only if the
        // dialog is confirmed.
        boolean add = this.filters.stream().noneMatch(f -> f == filter);
        // For an add, the names of all existing filters are passed; for an edit, the filter's own
        // name is excluded, so keeping its current name is not treated as a clash with another
        // filter.
        FilterEditDialog dialog = new FilterEditDialog(filter, this.otherNames(add ? null : filter));
        dialog.setInitialFocus(dialog.nameField);
        if (dialog.showDialog(title).isConfirmed()) {
            if (add) {
                this.filters.add(filter);
            }

            // This runs only on confirmation; a cancelled Add or Copy discards the new object and
            // leaves the list unchanged. The table is rebuilt from the list and the affected
            // filter is selected.
            this.filterTable.clearModel();
            this.filterTable.selectObject(filter);
            SwingUtils.refreshTable(this.filterTable);
        }
    }

    /**
     * Sets the enabled flag of every working filter to one value and redraws the table; the action
     * is disabled while the list is empty.
     */
    private final class SetAllAction extends ToolbarAction {
        private final boolean selected;

        public SetAllAction(String text, boolean selected) {
            this.setText2(text);
            this.selected = selected;
        }

        @Override
        public void perform(@NotNull DataContext context) {
            for (NamedBlock filter : FiltersDialog.this.filters) {
                filter.setEnabled(this.selected);
            }

            FiltersDialog.this.filterTable.clearModel();
            SwingUtils.refreshTable(FiltersDialog.this.filterTable);
        }

        @Override
        public void prepare(@NotNull DataContext context) {
            this.setEnabled(!FiltersDialog.this.filters.isEmpty());
        }
    }

    private final class RemoveFilterAction extends ToolbarAction {
        public RemoveFilterAction() {
            this.setText2("Remove{R}");
            this.setAccelerator(KeyStroke.getKeyStroke('\u007f', 0));
        }

        @Override
        public void perform(@NotNull DataContext context) {
            // ArrayList.remove(Object) removes the first element that equals the selected filter.
            NamedBlock filter = FiltersDialog.this.filterTable.requireSelectedObject();
            FiltersDialog.this.filters.remove(filter);
            // The row index is read before the model is cleared, so the same position can be
            // selected again after the rebuild. This moves the selection onto the filter that
            // followed the removed one.
            int selectedRow = FiltersDialog.this.filterTable.getSelectedRow();
            FiltersDialog.this.filterTable.clearModel();
            SwingUtils.selectRow(FiltersDialog.this.filterTable, selectedRow);
            SwingUtils.refreshTable(FiltersDialog.this.filterTable);
        }

        @Override
        public void prepare(@NotNull DataContext context) {
            this.setEnabled(FiltersDialog.this.filterTable.getSelectedObject() != null);
        }
    }

    private final class CopyFilterAction extends ToolbarAction {
        public CopyFilterAction() {
            this.setText2("Copy...{C}");
        }

        @Override
        public void perform(@NotNull DataContext context) {
            // The copy is not in the list by identity, so editFilter treats it as an add. The
            // original's name stays among the names of the other filters.
            FiltersDialog.this.editFilter("Copy Filter", new NamedBlock(FiltersDialog.this.filterTable.requireSelectedObject()));
        }

        @Override
        public void prepare(@NotNull DataContext context) {
            this.setEnabled(FiltersDialog.this.filterTable.getSelectedObject() != null);
        }
    }

    private final class EditFilterAction extends ToolbarAction {
        public EditFilterAction() {
            this.setText2("Edit...{E}");
        }

        @Override
        public void perform(@NotNull DataContext context) {
            // Passes the listed object itself, so editFilter does not append it again, and the
            // filter's own name is left out of the names of the other filters.
            FiltersDialog.this.editFilter("Edit Filter", FiltersDialog.this.filterTable.requireSelectedObject());
        }

        @Override
        public void prepare(@NotNull DataContext context) {
            this.setEnabled(FiltersDialog.this.filterTable.getSelectedObject() != null);
        }
    }

    private final class AddFilterAction extends ToolbarAction {
        public AddFilterAction() {
            this.setText2("Add...{A}");
            this.setAccelerator(KeyStroke.getKeyStroke('\u009b', 0));
        }

        @Override
        public void perform(@NotNull DataContext context) {
            // A new filter starts with an empty name and is appended only if the edit dialog is
            // confirmed.
            FiltersDialog.this.editFilter("Add Filter", new NamedBlock(""));
        }
    }

    private final class FilterTreeModel extends AbstractTreeModel {
        public FilterTreeModel() {
            super(new NamedBlock[0]);
            // The name column sorts case-insensitively by name. Its cells show a check box for the
            // enabled flag next to the filter name.
            ColumnDefinition<NamedBlock> filterColumn = new ColumnDefinition<>("Filter Name", Comparator.comparing(NamedBlock::getName, String::compareToIgnoreCase), new EmptyCell<NamedBlock>() {
                @Override
                protected final void render(@NotNull CellContext<? extends NamedBlock> context) {
                    FilterTreeModel.this.renderCheckBox(context.value, this.checkBox, this.textBuilder, context.selected);
                }
            });
            filterColumn.stretchFlag = 0;
            // This renderer always passes selected as true to renderCheckBox, unlike the column
            // cell above, which passes the row's selection state.
            filterColumn.cellRenderer = new TreeCellBase() {
                protected void renderFilter(@NotNull NamedBlock object) {
                    FilterTreeModel.this.renderCheckBox(object, this.checkBox, this.textBuilder, true);
                }

                @Override
                protected void renderValue(@NotNull Object object) {
                    this.renderFilter((NamedBlock)object);
                }
            };
            this.addColumn(filterColumn);
            // The patterns column sorts by the full text and shows the block's lines joined with
            // commas.
            this.addColumn(new ColumnDefinition<>("Patterns", Comparator.comparing(NamedBlock::getText), new CellRendererBase<NamedBlock>() {
                @Override
                protected void render(@NotNull CellContext<? extends NamedBlock> context) {
                    this.appendText(StringUtils.join(context.value.getLines(), ",", false));
                }
            }));
        }

        private void renderCheckBox(@NotNull NamedBlock filter, @NotNull JCheckBox checkBox, @NotNull TextBuilder textBuilder, boolean selected) {
            checkBox.setSelected(filter.isEnabled());
            textBuilder.append(filter.getName(), TextStyles.PLAIN, selected);
        }

        @NotNull
        protected NamedBlock[] getFilters() {
            return FiltersDialog.this.filters.toArray(new NamedBlock[0]);
        }

        public boolean isSelectable(@NotNull NamedBlock object, int col) {
            // Only the first column, the check box with the name, is selectable and editable.
            return col == 0;
        }

        public void setEnabledAt(@NotNull NamedBlock object, int col, @NotNull Object value) {
            // The value comes from the check box and is cast to Boolean. Only the working copy is
            // changed; nodeChanged makes the table repaint that row.
            if (col == 0) {
                object.setEnabled((Boolean)value);
                FiltersDialog.this.filterTable.getTreeModel().nodeChanged(object);
            }
        }

        @Override
        public void setValue(@NotNull Object object, int col, @NotNull Object value) {
            this.setEnabledAt((NamedBlock)object, col, value);
        }

        @Override
        public boolean isEditable(@NotNull Object object, int col) {
            return this.isSelectable((NamedBlock)object, col);
        }

        @Override
        @NotNull
        protected Object[] getElements() {
            return this.getFilters();
        }
    }
}
