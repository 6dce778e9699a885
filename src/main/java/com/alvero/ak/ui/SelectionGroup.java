/*
 * Keeps at most one of its SelectableItems selected and reports the current choice. addItem
 * attaches a tracker to each item; when an item selects itself on a click the tracker makes it the
 * group's choice, which deselects the previous one, and when the current item is deselected the
 * group clears to null. Group listeners get the newly selected item, or null when cleared.
 */
package com.alvero.ak.ui;

import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectionGroup {

    private @NotNull final ArrayList<SelectionListener> listeners = new ArrayList<>(2);
    private @NotNull final ArrayList<SelectableItem> items = new ArrayList<>();
    private @NotNull final ItemSelectionTracker tracker = new ItemSelectionTracker();
    private @Nullable SelectableItem selected;

    //
    // Getters & setters
    //

    public final int getSelectedIndex() {
        // Gives -1 when nothing is selected, since indexOf finds no match for null.
        return items.indexOf(selected);
    }

    public final @Nullable SelectableItem getSelected() {
        return selected;
    }

    public void setSelected(@Nullable SelectableItem item) {
        final var prevSelected = this.selected;
        if (Objects.equals(prevSelected, item))
            return;

        // An item must be added with addItem before it can be selected.
        if (item != null && !items.contains(item))
            Assertions.fail();

        // Set before touching the items: prevSelected.setSelected(false) makes the tracker compare
        // it with the new choice and do nothing, and item.setSelected(true) re-enters here and
        // returns early because it already equals selected.
        this.selected = item;

        if (prevSelected != null) {
            prevSelected.setSelected(false); // could invoke other handlers
        }
        if (item != null) {
            item.setSelected(true); // could invoke other handlers
        }

        notifyListeners(item);
    }

    /**
     * Returns the live list, not a copy.
     */
    public final @NotNull ArrayList<? extends SelectableItem> getItems() {
        return items;
    }

    public void addItem(@NotNull SelectableItem item) {
        items.add(item);
        // The first pre-selected item added becomes the choice and later ones are deselected; the
        // tracker is not yet attached and no group listener is notified for either.
        if (item.isSelected()) {
            if (selected == null) {
                this.selected = item;
            } else {
                item.setSelected(false);
            }
        }
        item.addListener(tracker);
    }

    //
    // Listeners
    //

    private void notifyListeners(@Nullable SelectableItem item) {
        listeners.forEach(l -> l.onItemSelected(item));
    }

    public final void addListener(@NotNull SelectionListener listener) {
        if (listeners.contains(listener))
            Assertions.fail();
        listeners.add(listener);
    }

    public final void removeListener(@NotNull SelectionListener listener) {
        listeners.remove(listener);
    }

    private final class ItemSelectionTracker implements SelectionListener {
        @Override
        public void onItemSelected(@Nullable SelectableItem item) {
            // True when the reporting item is now selected; a deselect only clears the group when
            // it comes from the current choice.
            final boolean visible = item != null && item.isSelected();
            if (visible) {
                setSelected(item);

            } else {
                if (Objects.equals(selected, item)) {
                    setSelected(null);
                }
            }
        }
    }
}
